package messaging
typealias Messenger = io.flutter.plugin.common.BinaryMessenger

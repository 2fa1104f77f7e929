package app.streams
typealias StreamSink = io.flutter.plugin.common.EventChannel.EventSink

package app.channels
typealias EventStreamChannel = io.flutter.plugin.common.EventChannel
typealias EventStreamHandler = io.flutter.plugin.common.EventChannel.StreamHandler
typealias EventStreamSink = io.flutter.plugin.common.EventChannel.EventSink

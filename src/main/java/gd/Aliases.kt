package gd
typealias h = io.flutter.plugin.common.EventChannel.EventSink

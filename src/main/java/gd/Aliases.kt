package gd
typealias j_2 = io.flutter.plugin.common.EventChannel
typealias i_2 = io.flutter.plugin.common.EventChannel.StreamHandler
typealias h = io.flutter.plugin.common.EventChannel.EventSink

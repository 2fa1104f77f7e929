package events
typealias EventStream = io.flutter.plugin.common.EventChannel

package app.calls
typealias CallChannel = io.flutter.plugin.common.MethodChannel
typealias MethodInvocation = io.flutter.plugin.common.MethodCall

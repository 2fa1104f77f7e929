package channels
typealias FunctionsCallable = io.flutter.plugin.common.MethodChannel
typealias MethodCallReceiver = io.flutter.plugin.common.MethodChannel.MethodCallHandler

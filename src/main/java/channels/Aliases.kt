package channels
typealias FunctionsCallable = io.flutter.plugin.common.MethodChannel

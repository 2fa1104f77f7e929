package fd
typealias j_2 = io.flutter.plugin.common.MethodChannel.Result

package channel
typealias ResultCallback = io.flutter.plugin.common.MethodChannel.Result

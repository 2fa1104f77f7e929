package results
typealias ChannelResult = io.flutter.plugin.common.MethodChannel.Result

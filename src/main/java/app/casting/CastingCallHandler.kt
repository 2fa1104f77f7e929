package app.casting

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// Handler of "tivi_dude/fire_tv_casting": startReceiver opens the receiver and answers with the pairing
// info, stopReceiver closes it and its network callback.
class CastingCallHandler(val server: ReceiverServer, val kind: Int) : MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startReceiver" -> {
                server.ready = true
                server.startReceiver(result, call.argument<Boolean>("strict") == true)
            }
            "stopReceiver" -> {
                server.stop()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}

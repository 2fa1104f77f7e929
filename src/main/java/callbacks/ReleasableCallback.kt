/*
 * Handler of "com.lorlatra.app/keep_screen_on", bound to the activity's keep-screen-on switch:
 * setEnabled sets the switch and applies (ReleasableAction 0) or clears (1) the flag on the UI
 * thread. MainActivity builds it with its kind and flag.
 */
package callbacks

import android.app.Activity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import services.KeepScreenOnSwitch
import services.ReleasableAction

class ReleasableCallback(val kind: Int, val activity: Activity, val switch: KeepScreenOnSwitch, val flag: Boolean) :
    MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setEnabled" -> {
                switch.enabled = call.argument<Boolean>("enabled") == true
                activity.runOnUiThread(ReleasableAction(switch, if (switch.enabled) 0 else 1))
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}

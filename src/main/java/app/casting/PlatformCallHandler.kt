/*
 * Answers platform method calls: with kind 0 it returns the device identifier in a map under
 * deviceId, with any other kind it returns the activity's active remote. Unrecognised method
 * names, and a call whose name is null, take the result's default branch.
 */
package app.casting

import com.lorlatra.app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PlatformCallHandler(val activity: MainActivity, val kind: Int) :
    MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            0 ->
                when (call.method) {
                    "getDeviceIdentity" -> {
                        val identity = app.identity.DeviceIdentity.deviceId(
                            activity.applicationContext,
                        )
                        result.success(mapOf("deviceId" to identity))
                    }
                    else -> result.notImplemented()
                }
            else ->
                when (call.method) {
                    "getActiveRemote" -> result.success(activity.activeRemote)
                    else -> result.notImplemented()
                }
        }
    }
}

/*
 * Answers platform method calls: with kind 0 it returns the device identifier in a map under
 * deviceId, with any other kind it returns the activity's active remote. Unrecognised method
 * names, and a call whose name is null, take the result's default branch.
 */
package app.casting

import com.lorlatra.app.MainActivity
import gd.o_2

class PlatformCallHandler(val activity: MainActivity, val kind: Int) :
    o_2 {
    override fun onMethodCall(call: android.support.v4.media.session.s_2, result: fd.j_2) {
        when (kind) {
            0 ->
                when (call.method as String?) {
                    "getDeviceIdentity" -> {
                        val identity = app.identity.DeviceIdentity.deviceId(
                            activity.applicationContext,
                        )
                        result.success(mapOf("deviceId" to identity))
                    }
                    else -> result.notImplemented()
                }
            else ->
                when (call.method as String?) {
                    "getActiveRemote" -> result.success(activity.activeRemote)
                    else -> result.notImplemented()
                }
        }
    }
}

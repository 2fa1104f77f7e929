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
    override fun K(call: android.support.v4.media.session.s_2, result: fd.j_2) {
        when (kind) {
            0 ->
                when (call.a_3 as String?) {
                    "getDeviceIdentity" -> {
                        val identity = app.identity.DeviceIdentity.deviceId(
                            activity.applicationContext,
                        )
                        result.a(mapOf("deviceId" to identity))
                    }
                    else -> result.c()
                }
            else ->
                when (call.a_3 as String?) {
                    "getActiveRemote" -> result.a(activity.activeRemote)
                    else -> result.c()
                }
        }
    }
}

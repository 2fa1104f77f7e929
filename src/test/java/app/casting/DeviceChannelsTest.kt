/*
 * Drives the app's main activity under Robolectric and checks three method channels from the
 * native side. One gives a device identity that stays the same across calls, one gives the active
 * remote, which follows the input device of the last key press, and media keys are forwarded to
 * Dart only while enabled. Tests reach the channels through call, which sends on the engine's
 * messenger and idles the main looper for the reply. They send keys through press, which
 * dispatches a key event tagged with a named input device. Calls the app makes toward Dart collect
 * in dartCalls through the handler set in setUp.
 */
package app.casting

import android.os.Looper
import android.view.KeyEvent
import com.lorlatra.app.MainActivity
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowInputDevice
import org.robolectric.shadows.ShadowInputEvent

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DeviceChannelsTest {
    lateinit var activity: MainActivity
    lateinit var messenger: BinaryMessenger
    /**
     * Every call the app sends to Dart on the active_remote or media_session channel, in arrival
     * order, as channel name and call; tests filter it by method name.
     */
    val dartCalls = mutableListOf<Pair<String, MethodCall>>()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        // Plays the Dart side: calls on the two watched channels are recorded and answered with
        // success(null), anything else is answered notImplemented, so no outgoing call from the
        // app is left without a reply.
        messenger.dartSide = { name, call, reply ->
            if (name == "com.lorlatra.app/active_remote" || name == "com.lorlatra.app/media_session") {
                dartCalls += name to call
                reply?.success(null)
            } else {
                reply?.notImplemented()
            }
        }
    }

    fun call(channel: String, method: String, args: Any? = null): Any? {
        // Starts as "no answer" so a reply that never arrives shows up in the assertion instead of
        // as null; an error reply is reduced to its code.
        var answer: Any? = "no answer"
        messenger.send(channel, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
            override fun notImplemented() { answer = "notImplemented" }
        })
        // Runs what was posted to the main thread so the reply is in before answer is read.
        shadowOf(Looper.getMainLooper()).idle()
        return answer
    }

    fun press(device: String, keyCode: Int, action: Int = KeyEvent.ACTION_DOWN, repeat: Int = 0): Boolean {
        // Down and event times are 0; repeat is the repeat count, so repeat = 1 is an auto-repeat
        // of a held key.
        val event = KeyEvent(0, 0, action, keyCode, repeat)
        // The device name attached here is what the app goes by when it sets the active remote.
        Shadow.extract<ShadowInputEvent>(event).setDevice(ShadowInputDevice.makeInputDeviceNamed(device))
        val consumed = activity.dispatchKeyEvent(event)
        shadowOf(Looper.getMainLooper()).idle()
        return consumed
    }

    @Test
    fun deviceIdentityIsStable() {
        val first = call("com.lorlatra.app/device_identity", "getDeviceIdentity") as Map<*, *>
        assertNotNull(first["deviceId"])
        assertEquals(first, call("com.lorlatra.app/device_identity", "getDeviceIdentity"))
        // The identity channel does not know the active-remote method; each channel answers only
        // its own methods.
        assertEquals("notImplemented", call("com.lorlatra.app/device_identity", "getActiveRemote"))
    }

    @Test
    fun activeRemoteFollowsLastRemoteSeen() {
        assertEquals("unknown", call("com.lorlatra.app/active_remote", "getActiveRemote"))
        press("Fire TV Remote", KeyEvent.KEYCODE_DPAD_UP)
        assertEquals("fireTv", call("com.lorlatra.app/active_remote", "getActiveRemote"))
        press("sofa remote", KeyEvent.KEYCODE_DPAD_UP)
        press("Gamepad", KeyEvent.KEYCODE_DPAD_UP)
        // After the presses from sofa remote and Gamepad the answer is u3, and only two changes
        // are recorded in all, so the U3 Remote press below keeps u3 and a press that leaves the
        // value as it was sends no activeRemoteChanged.
        assertEquals("u3", call("com.lorlatra.app/active_remote", "getActiveRemote"))
        press("U3 Remote", KeyEvent.KEYCODE_DPAD_DOWN)
        val changes = dartCalls.filter { it.second.method == "activeRemoteChanged" }.map { it.second.arguments }
        assertEquals(listOf("fireTv", "u3"), changes)
    }

    @Test
    fun mediaKeyIsForwardedOncePerPressOnlyWhenEnabled() {
        press("Fire TV Remote", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        // Before setEnabled nothing is forwarded, though the press still goes through
        // dispatchKeyEvent.
        assertEquals(emptyList<Any?>(), dartCalls.filter { it.second.method == "mediaKeyPressed" })
        assertEquals(null, call("com.lorlatra.app/media_session", "setEnabled", mapOf("enabled" to true)))
        // Once enabled, the first down event of play/pause is consumed by the activity and
        // forwarded as playPause.
        assertEquals(true, press("Fire TV Remote", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE))
        // This repeat and the key-up below add no call, so each press is forwarded once;
        // MEDIA_PAUSE then adds pause.
        press("Fire TV Remote", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, repeat = 1)
        press("Fire TV Remote", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, action = KeyEvent.ACTION_UP)
        press("Fire TV Remote", KeyEvent.KEYCODE_MEDIA_PAUSE)
        val keys = dartCalls.filter { it.second.method == "mediaKeyPressed" }.map { it.second.arguments }
        assertEquals(listOf("playPause", "pause"), keys)
        call("com.lorlatra.app/media_session", "setEnabled", mapOf("enabled" to false))
        press("Fire TV Remote", KeyEvent.KEYCODE_MEDIA_PLAY)
        // After disabling, MEDIA_PLAY adds nothing and the count stays at the two forwards made
        // while enabled.
        assertEquals(2, dartCalls.count { it.second.method == "mediaKeyPressed" })
    }
}

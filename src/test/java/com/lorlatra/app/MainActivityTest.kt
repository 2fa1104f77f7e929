/*
 * Builds MainActivity under Robolectric with a local LiveHlsServer running, and reaches it only
 * through the Flutter engine's binary messenger, as Dart code would. The call helper sends a
 * method call and pumps the main looper until an answer arrives. Between calls, the tests step the
 * ActivityController through pause, resume, stop and destroy to check window flags and the live
 * and VOD player managers.
 */
package com.lorlatra.app

import android.os.Looper
import android.view.WindowManager
import app.audio.LiveHlsServer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The activity as the program starts it: its engine setup wires every channel, and its lifecycle drives the players. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = LiveHlsServer()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var messenger: BinaryMessenger

    @Before
    fun setUp() {
        // Installed before the activity is built, so it is in place when the activity's creation
        // runs.
        keystore.AndroidKeyStoreProvider.install()
        server.start()
        // setup() runs create, start, post-create, resume and visible, so the engine and its
        // channels exist before any test sends a call.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun everyChannelAnswersOnceTheActivityStarts() {
        assertEquals("success", call("com.lorlatra.app/device_identity", "getDeviceIdentity").first)
        assertEquals("success" to "unknown", call("com.lorlatra.app/active_remote", "getActiveRemote"))
        assertTrue(call(LIVE, "createPlayer").second is String)
        assertTrue(call("com.lorlatra.app/vod_media3", "createPlayer").second is String)
        // A session id that was never opened comes back as the error code session_closed, so the
        // network_media channel is reached without opening a session.
        assertEquals("error" to "session_closed", call("com.lorlatra.app/network_media", "list", mapOf("sessionId" to "none", "path" to null)))
        assertEquals("success", call("tivi_dude/fire_tv_casting", "stopReceiver").first)
        assertTrue(call("com.lorlatra.app/recordings", "capabilities").second is Map<*, *>)
        assertEquals("success", call("com.lorlatra.app/media_session", "setEnabled", mapOf("enabled" to false)).first)
        val views = activity.flutterEngine!!.platformViewsController.registry.factories.keys
        assertTrue(views.containsAll(listOf("com.lorlatra.app/live_media3_view", "com.lorlatra.app/vod_media3_view")))
    }

    @Test
    fun keepScreenOnIsAppliedWhileEnabledAndResumed() {
        // Reads the window flags afresh on each call; the flag should be set only while the
        // channel setting is on and the activity is resumed.
        val keptOn = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        assertEquals("success" to null, call("com.lorlatra.app/keep_screen_on", "setEnabled", mapOf("enabled" to true)))
        assertTrue(keptOn())
        controller.pause()
        assertFalse(keptOn())
        controller.resume()
        assertTrue(keptOn())
        call("com.lorlatra.app/keep_screen_on", "setEnabled", mapOf("enabled" to false))
        assertFalse(keptOn())
    }

    @Test
    fun resumeRestartsOnlyTheLiveSessionsThePauseInterrupted() {
        // Both sessions start playing; pausing the second through the channel is what lets resume
        // tell it apart from the one that the lifecycle pause stopped.
        val interrupted = openLive()
        val userPaused = openLive()
        assertEquals("success", call(LIVE, "pause", mapOf("playerId" to userPaused)).first)
        val sessions = activity.media3LivePlaybackManager.players

        controller.pause()
        assertFalse(sessions.getValue(interrupted).player.playWhenReady)
        controller.resume()
        assertTrue(sessions.getValue(interrupted).player.playWhenReady)
        assertFalse(sessions.getValue(userPaused).player.playWhenReady)
        // A second resume without a new pause restarts nothing.
        assertEquals("success", call(LIVE, "pause", mapOf("playerId" to interrupted)).first)
        controller.pause()
        controller.resume()
        assertFalse(sessions.getValue(interrupted).player.playWhenReady)
    }

    @Test
    fun destroyReleasesEverySessionAndDetachesTheChannels() {
        val live = openLive()
        call("com.lorlatra.app/vod_media3", "createPlayer")
        val liveManager = activity.media3LivePlaybackManager
        val vodManager = activity.media3VodPlaybackManager
        // The managers are read before destroy so the assertions check the same objects the
        // activity held; destroy must leave both player maps empty.
        controller.pause().stop().destroy()
        assertTrue(liveManager.players.isEmpty())
        assertTrue(vodManager.players.isEmpty())
        // With the handler detached on destroy, Flutter answers a call to the live channel as
        // notImplemented, even for a player id that existed.
        assertEquals("notImplemented", call(LIVE, "getDiagnostics", mapOf("playerId" to live)).first)
    }

    private fun openLive(): String {
        val id = call(LIVE, "createPlayer").second as String
        assertEquals("success", call(LIVE, "open", mapOf("playerId" to id, "url" to server.url, "play" to true)).first)
        assertTrue(activity.media3LivePlaybackManager.players.getValue(id).player.playWhenReady)
        return id
    }

    /** Calls a channel as the Dart side does and waits for the answer: ("success", value), ("error", code) or ("notImplemented", null). */
    private fun call(channel: String, method: String, args: Map<String, Any?> = emptyMap()): Pair<String, Any?> {
        var answer: Pair<String, Any?>? = null
        // Records one outcome per callback; for errors only the code is kept, which is what the
        // assertions compare.
        messenger.send(channel, MethodCall(method, HashMap(args)), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "success" to result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error" to errorCode }
            override fun notImplemented() { answer = "notImplemented" to null }
        })
        // Polls for up to 20 seconds: each round advances the main looper's clock by 20 ms and
        // sleeps 5 ms of real time, so both posted looper tasks and work finishing on other
        // threads can deliver the answer.
        val deadline = System.currentTimeMillis() + 20_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            Thread.sleep(5)
        }
        // A call that never answers yields ("no answer", null), which fails the callers'
        // assertions.
        return answer ?: ("no answer" to null)
    }

    companion object {
        const val LIVE = "com.lorlatra.app/live_media3"
    }
}

/*
 * Drives VodPlayerManager through its method channel on a test messenger, against a local
 * HttpServer serving a two-segment VOD HLS playlist of MPEG audio. Pushes on the event channel are
 * collected into events and filtered per player. call and runUntil idle the Robolectric main
 * looper in fake time while the server answers on real threads. The tests cover open, seek and
 * pause with published positions and tracks, sink diagnostics after a model change, refusals while
 * a recording runs, pausing network players when recording starts, and how failures are reported.
 */
package app.audio

import android.content.pm.PackageManager
import android.os.Looper
import androidx.media3.common.Player
import app.jobs.RecordingSupport
import com.lorlatra.app.MainActivity
import com.lorlatra.app.recording.RecordingService
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class VodPlaybackTest {
    private lateinit var server: HttpServer
    private lateinit var messenger: BinaryMessenger
    private lateinit var manager: VodPlayerManager
    /**
     * Filled by the event sink registered in setUp; JUnit builds a new test instance per test, so
     * each test starts with an empty list.
     */
    private val events = mutableListOf<Map<*, *>>()

    // A VOD HLS playlist of two 6 s packed-audio segments, each the 120 ms MPEG audio test tone repeated 50 times.
    private val segment = ByteArray(0).let {
        val tone = javaClass.getResourceAsStream("/audio/tone-48k-stereo.mp2")!!.readBytes()
        // Index i takes tone byte i modulo the tone size, laying the whole file end to end 50
        // times.
        ByteArray(tone.size * 50) { i -> tone[i % tone.size] }
    }
    /**
     * Both segment URIs are relative, so they resolve under /vod/ and the server answers each with
     * the same bytes; the two 6.0 entries make a 12 s total.
     */
    private val playlist = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n" +
        "#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:6.0,\nseg0.mp3\n#EXTINF:6.0,\nseg1.mp3\n#EXT-X-ENDLIST\n"

    @Before
    fun setUp() {
        // These recording flags are set on the class itself and so outlive a test instance; each
        // test starts with no recording running.
        RecordingService.running = false
        RecordingService.currentId = null
        // Port 0 asks for a free port; hlsUrl reads the real one from the running server.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The cached pool answers requests off the Robolectric main thread, so loads proceed while
        // a test idles the looper or sleeps.
        server.executor = Executors.newCachedThreadPool()
        // Only paths under /vod/ have a handler: a path ending in .m3u8 gets the playlist and any
        // other gets the segment bytes, while other paths get the server's default 404, which the
        // failure test depends on.
        server.createContext("/vod/") { exchange ->
            val body = if (exchange.requestURI.path.endsWith(".m3u8")) playlist.toByteArray() else segment
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        messenger = BinaryMessenger()
        manager = VodPlayerManager(Robolectric.buildActivity(MainActivity::class.java).setup().get(), messenger)
        messenger.listen(EVENTS, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events.add(event as Map<*, *>) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun endOfStream() {}
        })
    }

    @After
    fun tearDown() {
        // Players are disposed and the manager's stop callback is removed from the shared listener
        // list, so a later test that fires those listeners does not reach this manager;
        // ShadowBuild.reset undoes any model a test set.
        manager.players.values.forEach { it.dispose() }
        manager.players.clear()
        RecordingSupport.listeners.remove(manager.stopCallback)
        RecordingService.running = false
        ShadowBuild.reset()
        server.stop(0)
    }

    private val hlsUrl get() = "http://127.0.0.1:${server.address.port}/vod/index.m3u8"

    private class Reply(val value: Any?, val code: String?, val message: String?)

    private fun call(method: String, args: Map<String, Any?>): Reply {
        var reply: Reply? = null
        messenger.send(CHANNEL, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(result, null, null) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(null, errorCode, errorMessage) }
            override fun notImplemented() { reply = Reply(null, "notImplemented", null) }
        })
        /**
         * Up to 100 steps of 10 ms fake time are idled, stopping once a reply is set; if none ever
         * arrives, reply!! throws and the test fails.
         */
        repeat(100) { if (reply == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }
        return reply!!
    }

    private fun createPlayer(): String = call("createPlayer", emptyMap()).value as String

    /** Lets the player run: fake time for the player's clock, real time for the loads. */
    private fun runUntil(limitMs: Long = 10_000, done: () -> Boolean) {
        // waited counts fake milliseconds, 50 per round, while each round sleeps only 10 ms of
        // real time, so the default 10000 allows 200 rounds, about 2 s of real waiting for the
        // HTTP loads.
        var waited = 0L
        while (!done() && waited < limitMs) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
            waited += 50
        }
        assertTrue("condition not reached in ${limitMs}ms; last events ${events.takeLast(3)}", done())
    }

    /**
     * Keeps only events for this player that carry a state map, in arrival order.
     */
    private fun states(id: String) = events.filter { it["playerId"] == id }.mapNotNull { it["state"] as Map<*, *>? }

    private fun lastState(id: String) = states(id).last()

    @Test
    fun opensHlsAndReportsPositionDurationAndTracks() {
        val id = createPlayer()
        assertNull(call("open", mapOf("playerId" to id, "url" to hlsUrl, "play" to true)).code)
        // 12000 is the two 6 s segments summed; positionMs is cast to Long, so a state lacking it,
        // or holding another type, fails here.
        runUntil { states(id).any { (it["positionMs"] as Long) > 1000 && it["durationMs"] == 12000L } }
        // Early states may carry a tracks map whose audio list is empty, so the last one with
        // audio is taken.
        val tracks = states(id).mapNotNull { it["tracks"] as Map<*, *>? }.last { (it["audio"] as List<*>).isNotEmpty() }
        val audio = (tracks["audio"] as List<*>).first() as Map<*, *>
        assertEquals("audio:0:0", audio["id"])
        // audio/mpeg-L2 is Media3's MIME type for MPEG Layer II audio, which matches the segment
        // content.
        assertEquals("audio/mpeg-L2", audio["decoder"])
        assertTrue(lastState(id)["playing"] as Boolean)

        assertNull(call("seekTo", mapOf("playerId" to id, "positionMs" to 9000)).code)
        // The state published while the seekTo call was being answered already shows at least
        // 9000, before any further looper time.
        assertTrue((lastState(id)["positionMs"] as Long) >= 9000)
        assertNull(call("pause", mapOf("playerId" to id)).code)
        // The seek completes before the clock jumps ahead.
        val player = manager.player(id).player
        runUntil { player.playbackState == Player.STATE_READY }
        val paused = lastState(id)
        assertFalse(paused["playing"] as Boolean)
        // The ticker keeps publishing while paused, with the position held.
        val published = states(id).size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(states(id).size > published)
        assertEquals(paused["positionMs"], lastState(id)["positionMs"])
        // At 0 the player reports no position; a paused player's still holds.
        assertNull(call("seekTo", mapOf("playerId" to id, "positionMs" to -500)).code)
        runUntil { player.playbackState == Player.STATE_READY }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(0L, lastState(id)["positionMs"])
    }

    @Test
    fun diagnosticsCarrySinkFiguresOnlyInCompatibilityMode() {
        val plain = createPlayer()
        // For a player created before the model change, the key is present and its value is null.
        val plainDiagnostics = call("getDiagnostics", mapOf("playerId" to plain)).value as Map<*, *>
        assertTrue(plainDiagnostics.containsKey("audio_sink_lifetime"))
        assertNull(plainDiagnostics["audio_sink_lifetime"])

        // Only the player created after this model is set is expected to report sink figures, here
        // after more than 500 ms of playback, with the sink count read as a Long 1.
        ShadowBuild.setModel("AFTKRT")
        val compat = createPlayer()
        assertNull(call("open", mapOf("playerId" to compat, "url" to hlsUrl, "play" to true)).code)
        runUntil { states(compat).any { (it["positionMs"] as Long) > 500 } }
        val diagnostics = call("getDiagnostics", mapOf("playerId" to compat)).value as Map<*, *>
        assertEquals(1L, diagnostics["audio_sink_lifetime"])
        assertNotNull(diagnostics["audio_sink_play_calls"])
        assertNotNull(diagnostics["audio_output_generation"])
    }

    @Test
    fun recordingBlocksNetworkOpenAndResumeOfNetworkPlayers() {
        val network = createPlayer()
        assertNull(call("open", mapOf("playerId" to network, "url" to hlsUrl, "play" to false)).code)
        val local = createPlayer()
        // The file holds the same playlist, so its relative segment URIs resolve against the
        // file's location, not the server.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "rec.m3u8").apply { writeText(playlist) }

        // With the leanback feature declared and a recording flagged as running, network open,
        // play and seek are refused with recording_in_progress, while a file URL opens and plays.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        RecordingService.running = true
        assertEquals("recording_in_progress", call("open", mapOf("playerId" to local, "url" to hlsUrl)).code)
        assertEquals("recording_in_progress", call("play", mapOf("playerId" to network)).code)
        assertEquals("recording_in_progress", call("seekTo", mapOf("playerId" to network, "positionMs" to 1000)).code)
        assertNull(call("open", mapOf("playerId" to local, "url" to "file://${file.path}")).code)
        assertNull(call("play", mapOf("playerId" to local)).code)
        // Other methods of a network player still work.
        assertNull(call("pause", mapOf("playerId" to network)).code)

        RecordingService.running = false
        // Clearing the flag lets the same network player play again, so the refusal follows the
        // flag's current value.
        assertNull(call("play", mapOf("playerId" to network)).code)
    }

    @Test
    fun recordingStartStopsNetworkPlayersOnly() {
        val network = createPlayer()
        call("open", mapOf("playerId" to network, "url" to hlsUrl, "play" to true))
        // A local playlist whose segments come from the server is not a network source.
        val local = createPlayer()
        val base = "http://127.0.0.1:${server.address.port}/vod/"
        val file = File(RuntimeEnvironment.getApplication().filesDir, "local.m3u8")
        // replace turns seg0.mp3 and seg1.mp3 into absolute server URLs; the only other "seg" text
        // would be in MEDIA-SEQUENCE, which is uppercase, so nothing else changes.
        file.writeText(playlist.replace("seg", base + "seg"))
        call("open", mapOf("playerId" to local, "url" to "file://${file.path}", "play" to true))
        runUntil { states(network).any { it["playing"] == true } && states(local).any { it["playing"] == true } }

        // Invoking every registered recording listener directly must pause the network player and
        // mark it user_paused, while the player opened from a file keeps playing even though its
        // segments come over HTTP.
        RecordingSupport.listeners.forEach { it() }
        assertFalse(lastState(network)["playing"] as Boolean)
        assertEquals(true, (call("getDiagnostics", mapOf("playerId" to network)).value as Map<*, *>)["user_paused"])
        assertTrue(lastState(local)["playing"] as Boolean)
    }

    @Test
    fun failuresReachTheCallerAndTheEventStream() {
        val id = createPlayer()
        val missing = "http://127.0.0.1:${server.address.port}/missing/index.m3u8"
        // open replies without error at once; the 404 surfaces later, as an error event, in
        // lastError and in the http_status diagnostic.
        assertNull(call("open", mapOf("playerId" to id, "url" to missing, "play" to true)).code)
        runUntil { events.any { it["playerId"] == id && it["error"] != null } }
        assertTrue((lastState(id)["lastError"] as String).startsWith("ERROR_CODE_IO_BAD_HTTP_STATUS"))
        assertEquals(404, (call("getDiagnostics", mapOf("playerId" to id)).value as Map<*, *>)["http_status"])

        // An unknown playerId and a missing one both come back as errors through the Result, with
        // their messages compared exactly.
        val unknown = call("play", mapOf("playerId" to "nope"))
        assertEquals("media3_vod_error", unknown.code)
        assertEquals("Unknown Media3 playerId=nope", unknown.message)
        assertEquals("Missing playerId", call("open", mapOf("url" to hlsUrl)).message)
    }

    /**
     * These names must match the ones the manager uses on the messenger for its method and event
     * channels.
     */
    companion object {
        const val CHANNEL = "com.lorlatra.app/vod_media3"
        const val EVENTS = "com.lorlatra.app/vod_media3/events"
    }
}

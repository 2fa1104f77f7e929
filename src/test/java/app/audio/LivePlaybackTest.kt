/*
 * Exercises LiveMediaManager end to end under Robolectric. Tests drive the live method channel
 * through call(), which waits for a Result, and collect event-channel maps into events, which
 * pumpUntil polls. LiveHlsServer serves a real sliding HLS playlist with MPEG-TS segments; its
 * answering, status and stop controls let tests hold, fail or refuse requests to reach the
 * watchdog, reconnect and error paths.
 */
package app.audio

import android.content.pm.PackageManager
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.exoplayer.Renderer
import androidx.media3.ui.PlayerView
import com.lorlatra.app.MainActivity
import com.lorlatra.app.recording.RecordingService
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side of the live channel against a live HLS stream of MP2-in-TS segments served from 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class LivePlaybackTest {
    private val messenger = BinaryMessenger()
    /**
     * This list is written by the event sink and polled in pumpUntil, so it uses a copy-on-write
     * list that can be read while events are added.
     */
    private val events = CopyOnWriteArrayList<Map<*, *>>()
    private val server = LiveHlsServer()
    private lateinit var manager: LiveMediaManager

    @Before
    fun setUp() {
        server.start()
        // The manager is built on an activity that is created but not driven through its
        // lifecycle.
        manager = LiveMediaManager(Robolectric.buildActivity(MainActivity::class.java).get(), messenger)
        // The activity is in front, as after its onResume.
        manager.foreground = false
        // Every event map the manager publishes is appended to events. Error and end-of-stream
        // callbacks are ignored.
        messenger.listen(EVENTS, null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                events.add(event as Map<*, *>)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}

            override fun endOfStream() {}
        })
    }

    @After
    fun tearDown() {
        // Players are released so their threads and loaders do not carry into the next test.
        manager.players.values.forEach { it.release() }
        server.stop()
        // RecordingService.running is static state and the gate test sets it, so it is reset after
        // every test.
        RecordingService.running = false
    }

    @Test
    fun opensLiveHlsAndPublishesStateEvents() {
        val id = call("createPlayer").value as String
        assertEquals(Reply("success", null), call("open", mapOf("playerId" to id, "url" to server.url, "play" to true)))

        // Readiness is judged only from published events, which must show READY and playing for
        // this player.
        pumpUntil("a READY playing state event") { events.any { it["playerId"] == id && it["state"] == "READY" && it["playing"] == true } }
        // A missing counter counts as 0, so the wait continues until the audio decoder has
        // processed at least one buffer.
        pumpUntil("decoded MP2 audio") { ((diagnostics(id)["audioDecoderCounters"] as Int?) ?: 0) > 0 }
        assertEquals("audio/mpeg-L2", diagnostics(id)["audioFormat"])
        // The audio is decoded by the app's MP2 renderer; the host has no MP2 codec.
        val player = manager.getPlayer(id).player
        // The test only passes if the renderer is both present and started.
        assertTrue((0 until player.rendererCount).any {
            player.getRenderer(it) is FireTvMp2AudioRenderer && player.getRenderer(it).state == Renderer.STATE_STARTED
        })
        // A muted preview handed off to fullscreen gets its audio track back, as setVolume gives it.
        val audioDisabled = { C.TRACK_TYPE_AUDIO in manager.getPlayer(id).trackSelector.parameters.disabledTrackTypes }
        // A volume of 0 disables the audio track type in the track selector rather than only
        // lowering the gain.
        call("setVolume", mapOf("playerId" to id, "volume" to 0))
        assertTrue(audioDisabled())
        call("prepareFullscreenHandoff", mapOf("playerId" to id, "volume" to 80))
        assertFalse(audioDisabled())
    }

    @Test
    fun watchdogReconnectsWhenTheSourceStopsAnswering() {
        // The starting source epoch is recorded so the reconnect can be shown to create a newer
        // one.
        val id = call("createPlayer").value as String
        call("open", mapOf("playerId" to id, "url" to server.url, "play" to true))
        pumpUntil("playback") { events.any { it["playerId"] == id && it["playing"] == true } }
        val epoch = diagnostics(id)["sourceEpoch"] as Int

        // Held requests leave the player stalled without any error, so only the watchdog can
        // notice.
        server.answering = false
        pumpUntil("a watchdog reconnect") { (diagnostics(id)["reconnectCount"] as Int) > 0 }
        server.answering = true
        // Playback has to resume on a newer epoch, which shows the reconnect rebuilt the source.
        pumpUntil("playback on a new source epoch") {
            val now = diagnostics(id)
            (now["sourceEpoch"] as Int) > epoch && now["isPlaying"] == true
        }
        // No player error was involved: the requests were only held.
        assertTrue(events.none { it["playerId"] == id && it.containsKey("dartUrlFallbackEligible") })
        // A watchdog reconnect must not count as a terminal stop.
        assertEquals(false, diagnostics(id)["terminalStopIssued"])
    }

    @Test
    fun playerErrorsReconnectUntilTheAttemptsRunOutThenStop() {
        val id = call("createPlayer").value as String
        call("open", mapOf("playerId" to id, "url" to server.url, "play" to true))
        pumpUntil("playback") { events.any { it["playerId"] == id && it["playing"] == true } }

        // Connections are refused from now on.
        server.stop()
        // The terminal stop event is the one carrying both terminalStop and a log entry.
        pumpUntil("a terminal stop event") { events.any { it["playerId"] == id && it["terminalStop"] == true && it.containsKey("log") } }
        val stop = events.first { it["playerId"] == id && it["terminalStop"] == true && it.containsKey("log") }
        assertEquals("RECONNECT_EXHAUSTED", stop["errorCodeName"])
        // Each error reaches Dart and is reconnected here; the watchdog may also reconnect while the loader retries.
        val errors = events.filter { it["playerId"] == id && it.containsKey("dartUrlFallbackEligible") }
        // Connection failures after playback started are retried natively and never offered to
        // Dart for a URL fallback.
        assertTrue(errors.isNotEmpty() && errors.all { it["errorCodeName"] == "ERROR_CODE_IO_NETWORK_CONNECTION_FAILED" && it["dartUrlFallbackEligible"] == false })
        // Exactly 5 reconnects happen before the stop, and playWhenReady is then cleared.
        assertEquals(5, diagnostics(id)["reconnectCount"])
        assertEquals(false, diagnostics(id)["playWhenReady"])
    }

    @Test
    fun badHttpStatusBeforeTheFirstFrameIsLeftToDart() {
        // Every request gets a 404 from the first one on, so the failure happens before any frame.
        server.status = 404
        val id = call("createPlayer").value as String
        call("open", mapOf("playerId" to id, "url" to server.url, "play" to true))

        pumpUntil("an error event") { events.any { it["playerId"] == id && it.containsKey("dartUrlFallbackEligible") } }
        val error = events.first { it["playerId"] == id && it.containsKey("dartUrlFallbackEligible") }
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", error["errorCodeName"])
        assertEquals(404, error["httpStatus"])
        // An HTTP error before the first frame is left to Dart for a URL fallback.
        assertEquals(true, error["dartUrlFallbackEligible"])
        // The request count is taken once the error arrives. After 10 seconds of main-looper time,
        // both reconnectCount and the request count must be unchanged, showing nothing retried
        // natively.
        val requests = server.requests.size
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10))
        assertEquals(0, diagnostics(id)["reconnectCount"])
        assertEquals(requests, server.requests.size)
    }

    @Test
    fun liveViewBindsItsSessionUntilDisposedUnlessANewerViewTookOver() {
        val id = call("createPlayer").value as String
        val session = manager.getPlayer(id)
        // Creating a view binds the player to it at once, and the "preview" role sets
        // SurfaceRole.PREVIEW.
        val first = manager.viewFactory.create(RuntimeEnvironment.getApplication(), 7, mapOf("playerId" to id, "surfaceRole" to "preview"))
        assertTrue(session.surfaceAttached)
        assertEquals(SurfaceRole.PREVIEW, session.surfaceRole)
        assertSame(session.player, (first.getView() as PlayerView).player)

        // The second view has no surfaceRole and takes over the session. Disposing the first view
        // then only detaches that view's own PlayerView.
        val second = manager.viewFactory.create(RuntimeEnvironment.getApplication(), 8, mapOf("playerId" to id))
        first.dispose()
        assertSame(second.getView(), session.playerView)
        assertTrue(session.surfaceAttached)
        assertNull((first.getView() as PlayerView).player)

        // Disposing the view that currently holds the session unbinds it completely.
        second.dispose()
        assertNull(session.playerView)
        assertFalse(session.surfaceAttached)
        assertNull((second.getView() as PlayerView).player)
    }

    @Test
    fun recordingGateRefusesOnlyCommandsThatStartPlayback() {
        val id = call("createPlayer").value as String
        // The gate is tested with the leanback feature present and a recording running.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        RecordingService.running = true

        for (method in listOf("open", "switchChannel", "play", "prepareFullscreenHandoff")) {
            // Reply equality also compares message, so each refusal must come with a null error
            // message.
            assertEquals(method, Reply("error", "recording_in_progress"), call(method, mapOf("playerId" to id, "url" to server.url)))
        }
        assertEquals(Reply("success", null), call("stop", mapOf("playerId" to id)))
        assertEquals(Reply("success", null), call("pause", mapOf("playerId" to id)))
        // The refused commands must not touch the network at all.
        assertTrue(server.requests.isEmpty())

        RecordingService.running = false
        // The gate is checked per call, so play succeeds as soon as the recording flag is cleared.
        assertEquals(Reply("success", null), call("play", mapOf("playerId" to id)))
    }

    @Test
    fun unknownMethodsAndPlayersAreAnswered() {
        assertEquals(Reply("notImplemented", null), call("selectSubtitleTrack", mapOf("playerId" to "x")))
        // A missing playerId and an unknown playerId both give media3_live_error, each with its
        // own message.
        assertEquals(Reply("error", "media3_live_error", "Missing playerId"), call("play"))
        assertEquals(Reply("error", "media3_live_error", "Unknown Media3 playerId=nope"), call("stop", mapOf("playerId" to "nope")))
        // Disposing an unknown player still succeeds.
        assertEquals(Reply("success", null), call("disposePlayer", mapOf("playerId" to "nope")))
    }

    /**
     * message defaults to null, so a Reply built without it only equals a reply whose message is
     * null.
     */
    private data class Reply(val kind: String, val value: Any?, val message: String? = null)

    /**
     * Replies may arrive later on the main looper, so the looper is pumped until one of the three
     * Result callbacks has stored a reply.
     */
    private fun call(method: String, args: Map<String, Any?> = emptyMap()): Reply {
        var reply: Reply? = null
        messenger.send(CHANNEL, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = Reply("success", result)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", errorCode, errorMessage)
            }

            override fun notImplemented() {
                reply = Reply("notImplemented", null)
            }
        })
        pumpUntil("a reply to $method") { reply != null }
        return reply!!
    }

    /**
     * A non-map reply, such as an error for an unknown player, would fail the cast.
     */
    @Suppress("UNCHECKED_CAST")
    private fun diagnostics(id: String) = call("getDiagnostics", mapOf("playerId" to id)).value as Map<String, Any?>

    /** Runs the main looper while real time passes, so the loaders and the player thread make progress. */
    private fun pumpUntil(what: String, condition: () -> Boolean) {
        // The limit is 60 seconds of wall-clock time, not looper time, because the loaders run on
        // real threads.
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out waiting for $what; events=${events.takeLast(3)}", System.currentTimeMillis() < deadline)
            // Each round advances the paused main looper by 50 ms and sleeps 10 ms, so both the
            // main-thread work and the player and loader threads make progress.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    companion object {
        const val CHANNEL = "com.lorlatra.app/live_media3"
        const val EVENTS = "com.lorlatra.app/live_media3/events"
    }
}

/**
 * A live HLS stream on 127.0.0.1: a sliding media playlist of 1-second MPEG-TS segments carrying the test's MP2 frames.
 * While [answering] is false, requests are held without an answer.
 */
class LiveHlsServer {
    /**
     * Read by the HTTP worker threads while the test sets it, hence volatile.
     */
    @Volatile var answering = true
    @Volatile var status = 200
    private var stopped = false
    /**
     * Every request path is recorded before any hold or status check, so held and failed requests
     * are counted too.
     */
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which url reads back after the server binds.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val startedAt = System.nanoTime()
    /**
     * The resource is cut into FRAME_SIZE-byte frames. A trailing partial frame is dropped.
     */
    private val frames = javaClass.getResourceAsStream("/audio/tone-48k-stereo.mp2")!!.readBytes().let { bytes ->
        (0 until bytes.size / FRAME_SIZE).map { bytes.copyOfRange(it * FRAME_SIZE, (it + 1) * FRAME_SIZE) }
    }
    /**
     * Segments are cached by index, so every request for the same segment returns identical bytes.
     */
    private val segments = HashMap<Int, ByteArray>()
    val url get() = "http://127.0.0.1:${http.address.port}/live/stream.m3u8"

    fun start() {
        // A cached pool lets held requests block their own threads while later requests still run.
        http.executor = java.util.concurrent.Executors.newCachedThreadPool()
        http.createContext("/live/") { exchange ->
            val path = exchange.requestURI.path
            requests.add(path)
            // Each held request sleeps in its own handler thread until answering is true again.
            while (!answering) Thread.sleep(20)
            val body: ByteArray? = when {
                // A non-200 status answers every path with that status and no body.
                status != 200 -> null
                path.endsWith(".m3u8") -> playlist().toByteArray()
                // "/live/seg17.ts" gives segment 17. A name that does not parse gives null and a
                // 404.
                path.endsWith(".ts") -> path.substringAfterLast("/seg").removeSuffix(".ts").toIntOrNull()?.let { segment(it) }
                else -> null
            }
            if (body == null) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(if (status != 200) status else 404, -1)
            } else {
                exchange.responseHeaders.add("Content-Type", if (path.endsWith(".ts")) "video/mp2t" else "application/vnd.apple.mpegurl")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            exchange.close()
        }
        http.start()
    }

    fun stop() {
        // answering is set first so handler threads that are still holding return before the stop.
        // The stopped flag lets tearDown stop again after a test has already stopped the server.
        answering = true
        if (!stopped) http.stop(0)
        stopped = true
    }

    private fun playlist(): String {
        // The window slides by one segment per second: at start it lists segments 0 to 5, and
        // after 12.3 s it lists 12 to 17. The missing end tag keeps the playlist live.
        val last = 5 + ((System.nanoTime() - startedAt) / 1_000_000_000L).toInt()
        val first = maxOf(0, last - 5)
        return buildString {
            append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:$first\n")
            // Each segment lasts 42 × 1152 / 48 / 1000 = 1.008 s, which matches the target
            // duration of 1.
            for (i in first..last) append("#EXTINF:${FRAMES_PER_SEGMENT * 1152 / 48.0 / 1000},\nseg$i.ts\n")
        }
    }

    /**
     * HttpServer handlers run on several threads at once, and the HashMap is only touched inside
     * this synchronized method.
     */
    @Synchronized
    private fun segment(index: Int): ByteArray = segments.getOrPut(index) {
        // Counters start at index times the packets each PID sends per segment (1 for each table,
        // 168 for audio) and are masked to 4 bits. Segment n therefore continues exactly where
        // segment n-1 ended.
        val out = ByteArrayOutputStream()
        // Each segment holds PAT, PMT and the audio packets; continuity counters run on from the previous segment.
        val counter = IntArray(3) { index * packetsPerPid(it) }
        out.write(packet(0, true, counter[0]++ and 0xF, psi(0x00, byteArrayOf(0, 1, 0xF0.toByte(), 0x00))))
        val stream = byteArrayOf(0x03, 0xE1.toByte(), 0x00, 0xF0.toByte(), 0x00)
        out.write(packet(0x1000, true, counter[1]++ and 0xF, psi(0x02, byteArrayOf(0xE1.toByte(), 0x00, 0xF0.toByte(), 0x00) + stream)))
        for (j in 0 until FRAMES_PER_SEGMENT) {
            // Each frame adds 2160 ticks of the 90 kHz clock (1152 samples at 48 kHz), starting
            // from 900000, and the count runs on across segments.
            val pts = 900_000L + (index.toLong() * FRAMES_PER_SEGMENT + j) * 2160L
            // Frames repeat in a cycle once the index passes the number of frames.
            val pes = pesHeader(pts, FRAME_SIZE) + frames[(index * FRAMES_PER_SEGMENT + j) % frames.size]
            var offset = 0
            // The PES is cut into 184-byte payloads, and only the first packet sets the start
            // flag. A 590-byte PES becomes three full packets and one of 38 bytes.
            while (offset < pes.size) {
                val chunk = pes.copyOfRange(offset, minOf(pes.size, offset + 184))
                out.write(packet(0x100, offset == 0, counter[2]++ and 0xF, chunk))
                offset += chunk.size
            }
        }
        out.toByteArray()
    }

    /**
     * For audio, (14 + 576 + 183) / 184 = 4 packets per frame, so 42 frames give 168 packets.
     */
    private fun packetsPerPid(pid: Int) = if (pid < 2) 1 else FRAMES_PER_SEGMENT * ((PES_HEADER + FRAME_SIZE + 183) / 184)

    /** One 188-byte packet; a short payload is preceded by adaptation-field stuffing. */
    private fun packet(pid: Int, start: Boolean, counter: Int, payload: ByteArray): ByteArray {
        // Unused bytes stay 0xFF, which serves as the stuffing bytes of the adaptation field.
        val p = ByteArray(188) { 0xFF.toByte() }
        p[0] = 0x47
        // The PID must fit in 13 bits. Its upper bits share the byte with the payload-start flag.
        p[1] = ((if (start) 0x40 else 0) or (pid shr 8)).toByte()
        p[2] = pid.toByte()
        val stuffing = 184 - payload.size
        if (stuffing == 0) {
            p[3] = (0x10 or counter).toByte()
        } else {
            // When there is an adaptation field, its length byte is stuffing - 1. With a stuffing
            // of 1, only that length byte (0) is written; a larger stuffing also writes a zero
            // flags byte. The 38-byte chunk, for example, gets a length of 145.
            p[3] = (0x30 or counter).toByte()
            p[4] = (stuffing - 1).toByte()
            if (stuffing > 1) p[5] = 0
        }
        // The payload always ends exactly at byte 188.
        payload.copyInto(p, 4 + stuffing)
        return p
    }

    /** A PSI section (pointer field, header, [body], CRC-32) for table [tableId]. */
    private fun psi(tableId: Int, body: ByteArray): ByteArray {
        // The section length covers the five header bytes after it, the body and the 4-byte CRC.
        val length = 5 + body.size + 4
        val section = byteArrayOf(tableId.toByte(), (0xB0 or (length shr 8)).toByte(), length.toByte(), 0, 1, 0xC1.toByte(), 0, 0) + body
        // The CRC covers the section from the table id on, not the leading pointer byte.
        val crc = crc32(section)
        return byteArrayOf(0) + section + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
    }

    private fun crc32(data: ByteArray): Int {
        // This is the MSB-first CRC-32 of MPEG-2 PSI sections, starting from all ones with no
        // final inversion.
        var crc = -1
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }

    private fun pesHeader(pts: Long, payloadSize: Int): ByteArray {
        // The PES length counts the 3 flag and length bytes plus the 5 PTS bytes and the payload,
        // which makes the whole header PES_HEADER (14) bytes.
        val length = 8 + payloadSize
        // The 33-bit PTS is spread over 5 bytes, with marker bits set in the first, third and
        // fifth.
        return byteArrayOf(
            0, 0, 1, 0xC0.toByte(), (length shr 8).toByte(), length.toByte(), 0x80.toByte(), 0x80.toByte(), 5,
            (0x21 or ((pts shr 29).toInt() and 0x0E)).toByte(), (pts shr 22).toByte(), ((pts shr 14).toInt() or 1).toByte(),
            (pts shr 7).toByte(), ((pts shl 1).toInt() or 1).toByte(),
        )
    }

    private companion object {
        const val FRAME_SIZE = 576
        const val FRAMES_PER_SEGMENT = 42
        const val PES_HEADER = 14
    }
}

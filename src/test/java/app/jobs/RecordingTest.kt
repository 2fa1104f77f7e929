/*
 * Runs whole recordings end to end. A local HTTP server serves live HLS, raw MPEG-TS or frozen
 * playlists, the Dart side is played by calls sent on the recording channel, and the
 * RecordingService the program asks to start is run by hand with Robolectric. A test schedules a
 * job through call, runs the started service, and polls the jobs database with waitFor until the
 * job leaves the active statuses. It then checks the job's status, byte count and the files in its
 * folder under recordings. setUp clears the RecordingJobs singleton and grants an authorization
 * matching what schedule sends; storage must still be selected with useAppStorage before a job is
 * accepted.
 */
package app.jobs

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import com.lorlatra.app.recording.RecordingChannels
import com.lorlatra.app.recording.RecordingService
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private lateinit var app: Application
    private lateinit var server: HttpServer
    private lateinit var recordings: File
    private lateinit var messenger: BinaryMessenger
    private lateinit var jobs: RecordingJobs
    private lateinit var host: RecordingChannels
    /**
     * Every service this class ran, destroyed in tearDown so no recording keeps running into the
     * next test.
     */
    private var services = mutableListOf<ServiceController<RecordingService>>()
    /**
     * Set once per test instance; the live playlist counts its segments from here and the lease
     * lasts 24 hours from it.
     */
    private val startedAt = System.currentTimeMillis()

    @Before
    fun setUp() {
        // Clearing the kept instance makes getInstance below build a fresh one for this test's
        // application.
        RecordingJobs.instance = null
        keystore.AndroidKeyStoreProvider.install()
        app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        // Lets the program use exact alarms, which the alarm test checks for.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The app's one external files directory is on a removable, mounted volume with room to spare.
        val files = app.getExternalFilesDirs(null).filterNotNull().single()
        ShadowEnvironment.setExternalStorageRemovable(files, true)
        ShadowEnvironment.setExternalStorageState(files, Environment.MEDIA_MOUNTED)
        recordings = File(files, "recordings").canonicalFile
        // Registers free space for the recordings path so storage checks see room.
        ShadowStatFs.registerStats(recordings.path, 1_000_000, 1_000_000, 1_000_000)
        // Port 0 picks a free port; base reads the real one back.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A thread pool lets the raw stream, which keeps writing for about eight seconds, run
        // beside other requests.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
        messenger = BinaryMessenger()
        // The channels are bound to this messenger, so call and listen below reach them.
        host = RecordingChannels(Robolectric.buildActivity(Activity::class.java).setup().get(), messenger)
        jobs = RecordingJobs.getInstance(app)
        // Account, profile and playlist match what schedule sends; the lease ends a day after
        // startedAt.
        jobs.updateAuthorization(mapOf("accountId" to "acc", "profileId" to "pro", "playlistIds" to listOf("pl"),
            "leaseUntilMs" to startedAt + 86_400_000))
    }

    @After
    fun tearDown() {
        services.forEach { it.destroy() }
        server.stop(0)
    }

    private val base get() = "http://127.0.0.1:${server.address.port}"

    /**
     * HttpServer matches contexts by path prefix, so /live/seg serves every seg<n>.m4s; a failure
     * in the body, such as the client leaving early, is swallowed and the exchange is always
     * closed.
     */
    private fun serve(path: String, body: (HttpExchange) -> Unit) = server.createContext(path) { exchange ->
        try { body(exchange) } catch (ignored: Exception) {} finally { exchange.close() }
    }

    private fun reply(exchange: HttpExchange, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        // The length is sent before the body, so exactly bytes.size bytes must follow.
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** A Dart-side call on the recording channel, answered on the main thread. */
    private fun call(method: String, arguments: Map<String, Any?>): Pair<String, Any?> {
        // Stays null until one of the three callbacks runs; waitFor keeps idling the main looper
        // so a reply posted there is delivered.
        var answer: Pair<String, Any?>? = null
        messenger.send(RecordingChannels.CHANNEL, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "ok" to result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = "error" to errorCode }
            override fun notImplemented() { answer = "missing" to null }
        })
        waitFor { answer != null }
        return answer!!
    }

    /**
     * Polls done and runs main-looper tasks between 20 ms sleeps, so replies and events the
     * program posts get through; the test fails once the time is up.
     */
    private fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Each job gets a random id; keys in extra replace the defaults, because the right-hand map
     * wins in +.
     */
    private fun schedule(url: String, startAt: Long, endAt: Long, extra: Map<String, Any?> = emptyMap()) =
        call("scheduleRecording", mapOf("id" to UUID.randomUUID().toString(), "accountId" to "acc", "profileId" to "pro",
            "playlistId" to "pl", "channelId" to "c1", "title" to "News", "sourceUrl" to url, "startAtMs" to startAt,
            "endAtMs" to endAt) + extra)

    /** Runs the service the program asked to start, as the system would. */
    private fun runStartedService(): RecordingService {
        // Taking the intent consumes it, so a later run needs a later start.
        val intent = shadowOf(app).nextStartedService
        assertNotNull("no service start", intent)
        // Flags 0 and start id 1 as for a first start; the controller is kept for tearDown.
        return Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1)
            .also { services += it }.get()
    }

    private fun job(id: String) = jobs.database.findJob(id)

    private fun finished(id: String) = job(id).optString("status") !in HlsParser.ACTIVE_STATUSES

    /**
     * selectStorage with no arguments picks the app's own storage; until it has run, schedule is
     * refused with storage_required.
     */
    private fun useAppStorage() = assertEquals("ok", call("selectStorage", emptyMap()).first)

    /** A live fMP4 HLS source behind a master playlist: one 1 s segment per second, a sliding window of three. */
    private fun liveHls() {
        serve("/live/master.m3u8") {
            reply(it, "application/vnd.apple.mpegurl", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nmedia.m3u8\n".toByteArray())
        }
        serve("/live/media.m3u8") {
            // The newest sequence is the whole seconds since startedAt plus 3, and the window
            // lists it and the two before it; at 2.5 s that is seg3 to seg5 with MEDIA-SEQUENCE 3.
            val last = (System.currentTimeMillis() - startedAt) / 1000 + 3
            val text = StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:${last - 2}\n")
                .append("#EXT-X-MAP:URI=\"init.mp4\"\n")
            for (n in last - 2..last) text.append("#EXTINF:1.0,\nseg$n.m4s\n")
            reply(it, "application/vnd.apple.mpegurl", text.toString().toByteArray())
        }
        // The init body is 64 bytes and each segment 1000, so stored sizes tell them apart.
        serve("/live/init.mp4") { reply(it, "video/mp4", ByteArray(64) { 1 }) }
        serve("/live/seg") { reply(it, "video/mp4", ByteArray(1000) { 2 }) }
    }

    @Test
    fun hlsRecordingStartingNowIsStoredAndPlaysBack() {
        liveHls()
        useAppStorage()
        var changes = 0
        // Counts every change event the channel sends while the job runs.
        messenger.listen(RecordingChannels.EVENT_CHANNEL, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { changes++ }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
            override fun endOfStream() = Unit
        })
        // The window starts now and lasts 4 s, so the program asks for the service at once.
        val (outcome, scheduled) = schedule("$base/live/master.m3u8", System.currentTimeMillis(), System.currentTimeMillis() + 4_000)
        assertEquals("ok", outcome)
        val id = (scheduled as Map<*, *>)["id"] as String
        val service = runStartedService()
        waitFor { finished(id) }
        val job = job(id)
        assertEquals(job.toString(), "completed", job.getString("status"))
        // At least 2 s of the 4 s window must have been recorded.
        assertTrue(job.getLong("durationMs") >= 2_000)
        val directory = File(recordings, "tivi-$id")
        val segments = directory.listFiles()!!.filter { it.name.startsWith("segment-") }
        // A download cut off by the end may keep its marker (its file is deleted); a stored segment never does.
        val pending = job.optJSONObject("_pending")?.optString("uri")?.substringAfterLast('/')
        assertTrue("the stored segments are no longer pending", segments.none { it.name == pending })
        // Bytes count only the segment files; the init file is not part of the sum.
        assertEquals(job.getLong("bytes"), segments.sumOf { it.length() })
        // A single init file is kept though every playlist fetch repeats the same MAP.
        assertEquals(1, directory.listFiles()!!.count { it.name.startsWith("init-") })
        // The service stops itself after the job ends.
        waitFor { shadowOf(service).isStoppedBySelf }
        assertTrue("change events reach the Dart side", changes > 3)

        val (played, playback) = call("getPlayback", mapOf("id" to id))
        assertEquals("ok", played)
        // getPlayback answers with a file URL to a playlist written for the stored files.
        val playlist = File(java.net.URI((playback as Map<*, *>)["url"] as String)).readText()
        assertTrue(playlist.contains("#EXT-X-MAP:URI=\"file:"))
        // One EXTINF per stored segment, and each segment file is named in it.
        assertEquals(segments.size, Regex("#EXTINF").findAll(playlist).count())
        segments.forEach { assertTrue(playlist.contains(it.name)) }
        assertTrue(playlist.trimEnd().endsWith("#EXT-X-ENDLIST"))
        // A cancel that comes after the end leaves the final status as it was.
        assertEquals("ok", call("cancel", mapOf("id" to id)).first)
        assertEquals("completed", job(id).getString("status"))
    }

    /** One 188-byte packet: pid, payload_unit_start, payload, optional adaptation field with a PCR. */
    private fun packet(pid: Int, start: Boolean, payload: ByteArray = ByteArray(0), pcr: Long? = null): ByteArray {
        // Bytes not set below stay 0xFF, which fills the packet after the payload.
        val packet = ByteArray(188) { 0xFF.toByte() }
        packet[0] = 0x47
        // The start flag is 0x40 in the second byte with the pid's high bits below it, and the
        // third byte holds the pid's low 8 bits; pid 0x100 gives 0x01 and 0x00.
        packet[1] = ((if (start) 0x40 else 0) or (pid shr 8)).toByte()
        packet[2] = pid.toByte()
        var offset = 4
        if (pcr != null) {
            // 0x30 marks an adaptation field followed by payload, 0x10 payload only; the field
            // here is 7 bytes long and its 0x10 sets the PCR flag.
            packet[3] = 0x30
            packet[4] = 7
            packet[5] = 0x10
            // The PCR base goes in from its top bit: bytes 6 to 9 take bits 32 to 1 and the top
            // bit of byte 10 takes bit 0; 3600 gives 0, 0, 7, 8 and 0, and the payload then starts
            // at byte 12.
            for (i in 0..3) packet[6 + i] = (pcr shr (25 - 8 * i)).toByte()
            packet[10] = ((pcr and 1) shl 7).toByte()
            offset = 12
        } else {
            packet[3] = 0x10
        }
        // copyInto throws if the payload does not fit after offset.
        payload.copyInto(packet, offset)
        return packet
    }

    /**
     * Takes ints so values above 127 can be written without casts.
     */
    private fun section(vararg bytes: Int) = ByteArray(bytes.size) { bytes[it].toByte() }

    /** Raw MPEG-TS: PAT, PMT (PCR on pid 0x100), then PCR packets 40 ms apart with one 20 s jump. */
    private fun rawTs() = serve("/raw/stream.ts") { exchange ->
        exchange.responseHeaders.add("Content-Type", "video/mp2t")
        // A length of 0 sends the body chunked, so it can be written while the recording reads it.
        exchange.sendResponseHeaders(200, 0)
        val out = exchange.responseBody
        val pat = packet(0, true, section(0, 0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xE0, 0x20, 0, 0, 0, 0))
        val pmt = packet(0x20, true, section(0, 0x02, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0, 0, 0, 0, 0))
        out.write(pat); out.write(pmt)
        var clock = 0L
        for (n in 0 until 200) {
            // 3,600 ticks at 90 kHz is 40 ms; at packet 30 the clock jumps by 1,800,000 ticks, 20
            // s. The 200 packets take about 8 s, past the 3 s recording.
            clock += if (n == 30) 20 * 90_000 else 3_600
            out.write(packet(0x100, false, pcr = clock)); out.flush()
            Thread.sleep(40)
        }
    }

    @Test
    fun rawTsRecordingIsSplitIntoFilesThatEachStartWithTheTables() {
        rawTs()
        useAppStorage()
        val (_, scheduled) = schedule("$base/raw/stream.ts", System.currentTimeMillis(), System.currentTimeMillis() + 3_000)
        val id = (scheduled as Map<*, *>)["id"] as String
        runStartedService()
        waitFor { finished(id) }
        val job = job(id)
        assertTrue(job.getLong("bytes") > 0)
        assertTrue("a clock jump marks a gap", job.getBoolean("hasGaps"))
        val files = File(recordings, "tivi-$id").listFiles()!!.sortedBy { it.name }
        // The clock jump splits the output, so there are at least two files.
        assertTrue(files.size >= 2)
        assertEquals(job.getLong("bytes"), files.sumOf { it.length() })
        // Each file holds whole 188-byte packets.
        files.forEach { assertEquals(0, it.length() % 188) }
        // Every file after the first starts with the PAT and PMT packets seen so far.
        files.drop(1).forEach { file ->
            val bytes = file.readBytes()
            // Byte 2 of a packet is its pid's low byte, so the first two packets must be pid 0 and
            // pid 0x20.
            assertEquals(listOf(0, 0x20), listOf(bytes[2].toInt(), bytes[188 + 2].toInt()))
        }
    }

    @Test
    fun futureJobGetsAnExactAlarmWhoseBroadcastStartsTheService() {
        useAppStorage()
        val now = System.currentTimeMillis()
        val (_, scheduled) = schedule("$base/live/master.m3u8", now + 60_000, now + 120_000)
        val id = (scheduled as Map<*, *>)["id"] as String
        // A job starting a minute from now starts no service yet.
        assertEquals(null, shadowOf(app).nextStartedService)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // The one alarm fires exactly at the start time.
        assertEquals(now + 60_000, alarm.triggerAtTime)
        val fired = shadowOf(alarm.operation).savedIntent
        assertEquals("com.lorlatra.RECORD", fired.action)
        // Sending the saved intent does what the alarm does when it fires.
        app.sendBroadcast(fired)
        // peek leaves the intent in place, so the next line can still take it.
        waitFor { shadowOf(app).peekNextStartedService() != null }
        assertEquals(id, shadowOf(app).nextStartedService.getStringExtra("id"))
    }

    @Test
    fun requestsThatCannotBeRecordedAreRefusedWithTheirCodes() {
        val now = System.currentTimeMillis()
        // Refused until storage is selected.
        assertEquals("error" to "storage_required", schedule("$base/live/a.m3u8", now + 60_000, now + 120_000))
        useAppStorage()
        assertEquals("error" to "unsupported_source", schedule("ftp://127.0.0.1/a.m3u8", now + 60_000, now + 120_000))
        assertEquals("ok", schedule("$base/live/a.m3u8", now + 60_000, now + 120_000).first)
        // 90 to 150 s overlaps the first job's 60 to 120 s.
        assertEquals("error" to "recording_conflict", schedule("$base/live/b.m3u8", now + 90_000, now + 150_000))
        assertEquals("the touching interval passes", "ok", schedule("$base/live/b.m3u8", now + 120_000, now + 150_000).first)
        // Storage cannot change while jobs exist, scheduled ones included.
        assertEquals("error" to "job_active", call("selectStorage", emptyMap()))
    }

    @Test
    fun pickedFolderOnInternalStorageIsRefused() {
        // The tree is on the primary volume.
        val tree = android.net.Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ARecordings")
        var answer: String? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) { answer = "ok" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
            override fun notImplemented() = Unit
        }
        // The picker task runs directly on the picked tree, as if the folder picker had returned
        // it.
        picker.RecordingHostTask(Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or
            Intent.FLAG_GRANT_WRITE_URI_PERMISSION), host, tree, result, 4).run()
        waitFor { answer != null }
        assertEquals("usb_storage_required", answer)
        assertEquals("", jobs.storage.storageId())
    }

    /** A minute of live HLS recorded from now, run until its first bytes are stored. */
    private fun runningRecording(): Pair<String, RecordingService> {
        liveHls()
        useAppStorage()
        // Records the media playlist directly, without the master, for a minute, so the job is
        // still running during the checks made on it.
        val (_, scheduled) = schedule("$base/live/media.m3u8", System.currentTimeMillis(), System.currentTimeMillis() + 60_000)
        val id = (scheduled as Map<*, *>)["id"] as String
        val service = runStartedService()
        // Returns once the first bytes are stored, so the job is mid-recording.
        waitFor { job(id).optLong("bytes") > 0 }
        return id to service
    }

    @Test
    fun aLivePlaylistThatStopsGrowingFailsWithNetworkErrorAfterTwoMinutes() {
        serve("/frozen/media.m3u8") {
            // The playlist never changes and has no ENDLIST, so after seg7 and seg8 no new segment
            // appears.
            reply(it, "application/vnd.apple.mpegurl", ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:7\n" +
                "#EXTINF:1.0,\nseg7.ts\n#EXTINF:1.0,\nseg8.ts\n").toByteArray())
        }
        // Each segment is 4 packets, 752 bytes.
        serve("/frozen/seg") { reply(it, "video/mp2t", ByteArray(188 * 4) { 0x47 }) }
        useAppStorage()
        val (_, scheduled) = schedule("$base/frozen/media.m3u8", System.currentTimeMillis(), System.currentTimeMillis() + 180_000)
        val id = (scheduled as Map<*, *>)["id"] as String
        runStartedService()
        // Two minutes without a new segment, then five failed passes (1 + 2 + 3 + 4 s apart).
        waitFor(165_000) { finished(id) }
        assertEquals("network_error", job(id).getString("errorCode"))
        // Both segments were stored before the failure: 2 × 4 × 188 bytes.
        assertEquals(188L * 8, job(id).getLong("bytes"))
    }

    @Test
    fun cancelStopsARunningRecording() {
        val (id, service) = runningRecording()
        // The support check sees the running job.
        assertTrue(RecordingSupport.isRecordingInProgress(app))
        assertEquals("ok", call("cancel", mapOf("id" to id)).first)
        waitFor(5_000) { finished(id) }
        // A cancelled running job ends as partial and drops its _source field.
        assertEquals("partial", job(id).getString("status"))
        assertFalse(job(id).has("_source"))
        waitFor { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun revokingARunningRecordingEndsItWithSourceRevoked() {
        val id = runningRecording().first
        // Revoking the playlist the job belongs to ends it.
        assertEquals("ok", call("revokeAuthorization", mapOf("playlistId" to "pl")).first)
        waitFor(5_000) { finished(id) }
        assertEquals("source_revoked", job(id).getString("errorCode"))
    }

    @Test
    fun bootRecoveryEndsAnExpiredRecordingAndReschedulesARunningOne() {
        useAppStorage()
        val now = System.currentTimeMillis()
        val ids = listOf(now + 60_000 to now + 120_000, now + 200_000 to now + 260_000).map { (start, end) ->
            ((schedule("$base/live/a.m3u8", start, end).second as Map<*, *>)["id"] as String)
        }
        // As a killed process leaves them: both recording, the first with its end passed and a half-written TS file.
        val directory = File(recordings, "tivi-${ids[0]}").apply { mkdirs() }
        val pending = File(directory, "segment-0.ts").apply { writeBytes(ByteArray(188 * 3)) }
        // The first job now reads as still recording, with its end a second ago and a pending
        // 564-byte file.
        jobs.database.saveJob(job(ids[0]).put("status", "recording").put("endAtMs", now - 1_000)
            .put("_pending", JSONObject().put("uri", android.net.Uri.fromFile(pending).toString()).put("transport", "ts").put("duration", 2.0)))
        // The second keeps its future start and end.
        jobs.database.saveJob(job(ids[1]).put("status", "recording"))

        // The boot broadcast is aimed at this package.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        waitFor { finished(ids[0]) && job(ids[1]).getString("status") == "scheduled" }
        assertEquals("partial", job(ids[0]).getString("status"))
        assertEquals("interrupted", job(ids[0]).getString("errorCode"))
        // The pending file's 3 packets are counted in bytes.
        assertEquals(188L * 3, job(ids[0]).getLong("bytes"))
        // Returning to scheduled marks the second job as having gaps.
        assertTrue(job(ids[1]).getBoolean("hasGaps"))
        // Only the second job's alarm remains, set at its start.
        assertEquals(now + 200_000, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().triggerAtTime)
    }
}

/*
 * Records one job's stream into a storage directory as numbered segment files and registers each
 * finished file with the runtime. start resolves the directory, decrypts the stored source
 * settings and tries each candidate URL through fetchSource. fetchSource hands the source either
 * to recordHls, which polls a playlist and fetches new segments through downloadSegment, or to
 * recordTs, which cuts a raw transport stream into files. Every request goes through
 * openConnection, and every loop checks isRecording, which re-reads the job record and throws when
 * authorization or storage no longer match. cancel may run on another thread: it sets cancelled
 * and disconnects whatever connection the worker holds at that moment.
 */
package app.jobs

import android.net.Uri
import android.util.Base64
import org.json.JSONObject
import sources.SourceUrls
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SegmentRecorder(val runtime: RecordingJobs, val recordingId: String) {
    /**
     * Written by the worker thread and read by cancel on another thread, so it is volatile; it
     * holds the connection in flight, or null between requests.
     */
    @Volatile
    var connection: HttpURLConnection? = null
    /**
     * Next number for a segment file name; start seeds it from the stored segment count so a
     * resumed job keeps counting upward.
     */
    var segmentIndex = 0
    var lastCheckMs = 0L
    var directoryUri: Uri? = null
    val cancelled = AtomicBoolean(false)
    /**
     * Cached answer of isRecording between job reads. Only isRecording ever clears it.
     */
    var active = true

    // The job state is re-read at most every 250 ms; in between the last answer is reused.
    fun isRecording(): Boolean {
        if (cancelled.get()) return false
        val currentTimeMs = System.currentTimeMillis()
        // Within the window the cached answer is returned, so a stop can go unnoticed for up to
        // 250 ms.
        if (currentTimeMs - lastCheckMs < 250L) return active
        lastCheckMs = currentTimeMs
        val job = runtime.database.findJob(recordingId)
        if (job.optBoolean("_stopRequested") || job.optString("status") != "recording" ||
            System.currentTimeMillis() >= job.getLong("endAtMs")) {
            active = false
            return false
        }
        // These checks throw instead of returning false so the codes reach the callers, whose
        // rethrow sets both list authorization_expired and storage_changed.
        if (!runtime.isJobAuthorized(job)) throw IllegalArgumentException("authorization_expired")
        if (job.getString("storageId") != runtime.storage.storageId()) {
            throw IllegalArgumentException("storage_changed")
        }
        return true
    }
    // Follows up to six redirects by hand; credentials are not sent to another origin.
    fun openConnection(url: String, headers: JSONObject): HttpURLConnection {
        HlsParser.validateSourceUrl(url)
        var target = URL(url)
        repeat(6) { attempt ->
            if (!isRecording()) throw IllegalArgumentException("interrupted")
            val next = target.openConnection() as HttpURLConnection
            // Published before connecting so cancel can break off this request while it is still
            // blocked.
            connection = next
            next.connectTimeout = 12_000
            next.readTimeout = 12_000
            next.instanceFollowRedirects = false
            // Asking for uncompressed bodies keeps Content-Length comparable with the byte count
            // that downloadSegment reads.
            next.setRequestProperty("Accept-Encoding", "identity")
            val original = URL(url)
            val keys = headers.keys()
            while (keys.hasNext()) { val key = keys.next()
                // Origin is compared with the first URL, not the previous hop. A chain such as
                // a.example to b.example and back to a.example sends the credentials again on the
                // last hop.
                val sameOrigin = original.protocol == target.protocol && original.host == target.host &&
                    original.port == target.port
                if (!(attempt > 0 && !sameOrigin && key.lowercase(Locale.ROOT) in setOf(
                        "authorization", "cookie", "proxy-authorization"))) next.setRequestProperty(key, headers.getString(key))
            }
            val status = next.responseCode
            // Any status other than the five redirect codes ends the loop: 2xx returns the open
            // connection, and everything else fails with http_error.
            if (status !in listOf(301, 302, 303, 307, 308)) {
                if (status !in 200..299) { next.disconnect(); throw IllegalArgumentException("http_error") }
                return next
            }
            val location = next.getHeaderField("Location")
            // The redirect response is closed once its Location is read, before any check on it and
            // before the next hop opens its own connection.
            next.disconnect()
            val redirect = URL(target, location ?: throw IllegalStateException("http_error"))
            // An https source may not be redirected down to http.
            if (target.protocol == "https" && redirect.protocol == "http") throw IllegalArgumentException("unsupported_source")
            target = redirect
            HlsParser.validateSourceUrl(target.toString())
        }
        // Reached only when the sixth request still answers with a redirect.
        throw IllegalStateException("http_error")
    }
    /**
     * Sleeps in slices of at most 200 ms and returns early once recording stops. Because it calls
     * isRecording, it can also throw that method's errors.
     */
    fun sleepWhileRecording(milliseconds: Long) {
        var remaining = milliseconds
        while (remaining > 0 && isRecording()) {
            val sleepTime = minOf(remaining, 200L)
            Thread.sleep(sleepTime)
            remaining -= sleepTime
        }
    }
    // Downloads one file into the given document; the document is deleted again when anything fails.
    fun downloadSegment(url: String, headers: JSONObject, uri: Uri): Long {
        // Returns the number of bytes written, and only after the length checks below pass.
        var bytes = 0L
        var lastProgress = 0L
        var complete = false
        try {
            runtime.reportProgress(id = recordingId)
            val next = openConnection(url, headers)
            try {
                // A declared length over 134,217,728 bytes is refused before any data is read. The
                // same cap is checked again in the loop for responses with no declared length.
                if (next.contentLengthLong > 134_217_728L) throw IllegalArgumentException("invalid_source")
                val input = next.inputStream
                input.use {
                    val output = runtime.storage.openOutput(uri)
                    output.use {
                        val buffer = ByteArray(65_536)
                        // If recording stops, the loop exits without setting complete, and the
                        // checks below turn that into an error.
                        while (isRecording()) {
                            val size = input.read(buffer)
                            if (size < 0) { complete = true; break }
                            bytes += size
                            if (bytes > 134_217_728L) throw IllegalArgumentException("invalid_source")
                            output.write(buffer, 0, size)
                            // Progress is reported at most about once per 4 MiB of body.
                            if (bytes - lastProgress > 4L * 1024L * 1024L) {
                                runtime.reportProgress(id = recordingId)
                                lastProgress = bytes
                            }
                        }
                        // With no declared length, contentLengthLong is -1, so a loop that stopped
                        // early always fails here as interrupted.
                        if (!complete && next.contentLengthLong != bytes) throw IllegalArgumentException("interrupted")
                        val expected = next.contentLengthLong
                        // A known length must match exactly: for example, Content-Length 1000 with
                        // end of stream at 800 bytes gives network_error. An unknown length needs
                        // end of stream to have been reached.
                        if (if (expected >= 0L) bytes != expected else !complete) throw IllegalArgumentException("network_error")
                    }
                }
                return bytes
            } finally { next.disconnect(); connection = null }
        } catch (error: Exception) {
            // A failed deletion is swallowed so that the original error is the one rethrown.
            try { runtime.storage.delete(uri) } catch (ignored: Exception) {}
            throw error
        }
    }
    fun recordHls(url: String, headers: JSONObject) {
        var lastProgress = System.currentTimeMillis()
        var currentUrl = url
        var previousSequence: Long? = null
        // When earlier segments exist, the first new segment is flagged as a discontinuity.
        var needsDiscontinuity = segmentIndex > 0
        var initSource: String? = null
        var initUri: String? = null
        var consecutiveManifestFailures = 0
        var variantHops = 0
        while (isRecording()) {
            try {
                val playlist = fetchPlaylist(currentUrl, headers)
                val parsed = HlsParser.parsePlaylist(playlist.first, playlist.second)
                // A master playlist is recognized by its variants. The variant with the largest
                // first value is chosen and fetched on the next pass.
                val variant = parsed.variants.maxByOrNull { it.first }
                if (variant != null) {
                    variantHops += 1
                    // This counter is never reset, so the whole recording allows at most four
                    // variant hops.
                    if (variantHops > 4) throw IllegalArgumentException("invalid_playlist")
                    currentUrl = variant.second
                    continue
                }
                // A newest sequence number below the last stored one means the source restarted.
                val newestSegment = parsed.segments.lastOrNull()
                if (previousSequence != null && newestSegment != null && newestSegment.sequence < previousSequence) {
                    runtime.markHasGaps(recordingId); needsDiscontinuity = true; previousSequence = null
                }
                // Snapshot of the threshold so this pass filters against the value at its start,
                // keeping only segments newer than the last stored one.
                val lastSequence = previousSequence
                for (segment in parsed.segments.filter { lastSequence == null || it.sequence > lastSequence }) {
                    if (!isRecording()) break
                    // A jump in sequence, for example from 41 to 43, marks the job as having gaps.
                    if (previousSequence != null && segment.sequence > previousSequence + 1) runtime.markHasGaps(recordingId)
                    val segmentInit = segment.initUrl
                    // An init segment is downloaded only when its URL changes. The random part of
                    // its file name keeps it from clashing with init files from earlier runs.
                    if (segmentInit != null && segmentInit != initSource) {
                        val initFile = runtime.storage.createDocument(
                            directoryUri!!,
                            "video/mp4",
                            "init-$segmentIndex-${UUID.randomUUID()}.mp4",
                        )
                        downloadSegment(segmentInit, headers, initFile)
                        initUri = initFile.toString()
                        initSource = segmentInit
                    }
                    val extension = if (segment.initUrl == null) "ts" else "m4s"
                    val file = runtime.storage.createDocument(
                        directoryUri!!,
                        if (segment.initUrl == null) "video/mp2t" else "video/mp4",
                        "segment-${segmentIndex++}.$extension",
                    )
                    // The file is registered as pending before the download, so the job record
                    // knows about it while it is being written.
                    runtime.setPendingSegment(recordingId, file, "hls", segment.duration)
                    val bytes = downloadSegment(segment.url, headers, file)
                    if (bytes <= 0L) throw IllegalArgumentException("invalid_source")
                    val descriptor = JSONObject().put("uri", file.toString()).put("duration", segment.duration)
                        .put("discontinuity", needsDiscontinuity || segment.discontinuity || previousSequence != null && segment.sequence != previousSequence + 1)
                    if (segment.initUrl != null) descriptor.put("initUri", initUri)
                    runtime.addSegment(recordingId, descriptor, bytes, (segment.duration * 1000).toLong())
                    // lastProgress moves only when a segment is actually stored, and this feeds
                    // the 120-second stall check below.
                    previousSequence = segment.sequence; lastProgress = System.currentTimeMillis(); needsDiscontinuity = false
                }
                // Once the playlist ends, throwing source_ended while still recording makes the
                // catch rethrow it, because it is in the fatal set.
                if (parsed.endList) { if (isRecording()) throw IllegalStateException("source_ended"); return }
                // A stall of two minutes with no new segment becomes network_error. That error is
                // retried below and counts toward the five consecutive failures.
                if (System.currentTimeMillis() - lastProgress >= 120_000) throw IllegalArgumentException("network_error")
                consecutiveManifestFailures = 0
                // Polls at half the target duration, clamped to 0.5 to 5 s. For example, 6 s gives
                // 3000 ms and 20 s gives 5000 ms.
                sleepWhileRecording((parsed.targetDuration * 500).toLong().coerceIn(500L, 5000L))
            } catch (error: Exception) {
                // A stop that arrives during a failure ends recording without an error.
                if (!isRecording()) break
                val failure = ErrorCodes.fromException("recording_failed", error)
                if (failure in setOf("encrypted_source", "unsupported_hls_layout", "separate_audio_unsupported", "invalid_playlist",
                        "source_ended", "storage_full", "storage_space_unknown", "storage_permission_lost",
                        "storage_unavailable", "storage_changed", "authorization_expired")) throw error
                // The delay grows as 1, 2, 3 and then 4 seconds. The fifth consecutive failure
                // gives up with network_error.
                runtime.markHasGaps(recordingId); consecutiveManifestFailures += 1; if (consecutiveManifestFailures >= 5) throw IllegalStateException("network_error")
                // The next stored segment is flagged as a discontinuity because playlist entries
                // may have been missed.
                sleepWhileRecording(1_000L * consecutiveManifestFailures); needsDiscontinuity = true
            }
        }
    }
    fun recordTs(stream: BufferedInputStream) {
        // packet holds exactly one 188-byte transport packet at a time.
        val parser = TsPacketParser(); var packet = ByteArray(188)
        var output: OutputStream? = null; var currentUri: Uri? = null; var bytes = 0L; var started = System.currentTimeMillis()
        var firstPts: Long? = null; var lastPts: Long? = null; var nextDiscontinuity = true
        // Closes the open segment and records it. PTS values run on a 90 kHz clock and wrap at 2^33.
        fun finish() { output?.close(); output = null
            if (bytes > 0 && currentUri != null) { var duration = if (firstPts != null && lastPts != null) ((lastPts!! - firstPts!! + 8_589_934_592L)
                % 8_589_934_592L) / 90_000.0 else 0.0
                // When the PTS span is 0.1 s or less, wall-clock time since the file was opened is
                // used instead, with a floor of 0.1 s. For example, firstPts 8,589,934,500 and
                // lastPts 100 span only 192 ticks.
                if (!(duration > .1)) { duration = (System.currentTimeMillis() - started) / 1000.0; if (duration < .1) duration = .1 }
                runtime.addSegment(recordingId, JSONObject().put("uri", currentUri.toString()).put("duration", duration)
                    .put("discontinuity", nextDiscontinuity), bytes, (1000 * duration).toLong()); nextDiscontinuity = false }
            // The counters are reset even when no file was open, so the next file starts from
            // zero.
            bytes = 0; firstPts = null; lastPts = null }
        try {
            while (isRecording()) {
                var offset = 0
                while (offset < 188) { val size = stream.read(packet, offset, 188 - offset)
                    // End of stream in the middle of a packet drops that partial packet, closes
                    // the current file and returns.
                    if (size < 0) { finish(); return }; offset += size }
                parser.parsePacket(packet)
                val pts = parser.pts
                if (output != null) {
                    if (parser.discontinuity) {
                        finish(); nextDiscontinuity = true; runtime.markHasGaps(recordingId)
                    } else {
                        pts?.let { position ->
                            lastPts?.let { last -> if ((position - last + 8_589_934_592L) % 8_589_934_592L > 10 * 90_000) {
                                finish(); nextDiscontinuity = true; runtime.markHasGaps(recordingId)
                            } }
                        }
                    }
                }
                if (output == null) {
                    runtime.reportProgress(id = recordingId); val file = runtime.storage.createDocument(directoryUri!!, "video/mp2t", "segment-${segmentIndex++}.ts")
                    currentUri = file; runtime.setPendingSegment(recordingId, file, "ts", 0.0)
                    output = BufferedOutputStream(runtime.storage.openOutput(currentUri!!), 47 * 1024)
                    // Each new file starts with the parser's PAT and PMT packets, which count
                    // toward its byte total.
                    for (setup in parser.patPackets + parser.pmtPackets) {
                        output!!.write(setup)
                        bytes += setup.size
                    }
                    // The wall-clock start is taken after the setup packets are written.
                    started = System.currentTimeMillis()
                }
                // The packet that caused a split has its PTS recorded only now, so it becomes the
                // first PTS of the new file.
                parser.pts?.let { position -> if (firstPts == null) firstPts = position; lastPts = position }
                output!!.write(packet); bytes += 188
                val duration = if (firstPts != null && lastPts != null) ((lastPts!! - firstPts!! + 8_589_934_592L) % 8_589_934_592L) / 90_000.0
                    else (System.currentTimeMillis() - started) / 1000.0
                // A file is closed at 67,108,864 bytes or 15 s, whichever comes first.
                if (bytes >= 67_108_864L || duration >= 15) finish()
                else if (bytes % 770_048 == 0L) { runtime.reportProgress(id = recordingId); runtime.setPendingSegment(recordingId, currentUri!!, "ts", if (duration < .1) .1 else duration) }
            }
        } catch (error: Throwable) { finish(); throw error }
        // Reached when recording stops; the open file is closed and registered.
        finish()
    }
    /**
     * Reads at most 2,097,152 bytes of playlist text. It returns the text together with the URL of
     * the connection that answered, which is the last redirect target, and both go to the parser.
     */
    fun fetchPlaylist(url: String, headers: JSONObject): Pair<String, String> = openConnection(url, headers).let { next ->
        try { val text = next.inputStream.use { input -> val output = ByteArrayOutputStream(); val buffer = ByteArray(8 * 1024)
                while (true) { val size = input.read(buffer); if (size < 0) break
                    if (output.size() + size > 2_097_152) throw IllegalArgumentException("invalid_playlist")
                    output.write(buffer, 0, size) }; String(output.toByteArray(), Charsets.UTF_8) }; Pair(text, next.url.toString()) }
        finally { next.disconnect(); connection = null }
    }
    /**
     * Setting the flag makes isRecording return false at once on any thread. Disconnecting breaks
     * off the request in flight.
     */
    fun cancel() { cancelled.set(true); try { connection?.disconnect() } catch (ignored: RuntimeException) {} }
    fun start() {
        val recording = runtime.database.findJob(recordingId)
        // A directory stored by an earlier run is reused. Otherwise a new one is created and its
        // URI is saved in the job.
        directoryUri = recording.optString("_directory").takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
            ?: runtime.storage.run { createDocument(storageRootUri(), "vnd.android.document/directory", "tivi-$recordingId") }
                .also {
                    // The job is re-read under the runtime lock so that saving the directory does
                    // not overwrite fields changed since recording was read.
                    synchronized(runtime) {
                        val locked = runtime.database.findJob(recordingId)
                        locked.put("_directory", it.toString()); runtime.database.saveJob(locked)
                    }
                }
        if (!runtime.storage.exists(directoryUri!!)) throw IllegalArgumentException("storage_unavailable")
        // Numbering continues after the segments already stored.
        segmentIndex = runtime.database.segmentCount(recordingId)
        // The source settings are stored as base64 of a 12-byte IV followed by AES-GCM ciphertext.
        val encrypted = Base64.decode(recording.getString("_source"), Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val key: SecretKey = JobDatabase.sourceKey()
        // The 128-bit tag is checked by doFinal, which throws if the ciphertext or key does not
        // match.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, encrypted.copyOfRange(0, 12)))
        val sensitive = JSONObject(String(cipher.doFinal(encrypted.copyOfRange(12, encrypted.size)), Charsets.UTF_8))
        val candidates = sensitive.optJSONArray("candidates")
        // URLs derived from the main URL come first, then the stored candidates. LinkedHashSet
        // drops duplicates and keeps that order.
        val candidateUrls = SourceUrls.sourceCandidateUrls(sensitive.getString("url")) +
            (if (candidates != null) (0 until candidates.length()).map { candidates.getString(it) } else emptyList())
        var lastError: Exception? = null
        for (candidateUrl in LinkedHashSet(candidateUrls)) try {
            fetchSource(candidateUrl, sensitive); return
        } catch (error: Exception) {
            lastError = error
            // Falling through to the next candidate requires that recording is still on, that no
            // bytes were stored yet, and that the error is one of the four source-level codes.
            if (!isRecording() || runtime.database.findJob(recordingId).optLong("bytes") > 0L ||
                ErrorCodes.fromException("recording_failed", error) !in setOf("http_error", "network_error", "invalid_source", "unsupported_source")) throw error
        }
        // With no candidates at all, the result is invalid_source.
        throw lastError ?: IllegalStateException("invalid_source")
    }
    fun fetchSource(url: String, sensitive: JSONObject) {
        val headers = sensitive.getJSONObject("headers")
        // HLS is used when it is configured, or when the path ends in .m3u8 in any letter case.
        if (sensitive.optString("transport", "auto") == "hls" || URL(url).path.lowercase(Locale.ROOT).endsWith(".m3u8")) {
            recordHls(url, headers); return
        }
        var failures = 0
        while (isRecording()) try {
            val next = openConnection(url, headers)
            // A content type containing mpegurl switches to HLS, which opens its own connection
            // for the same URL.
            if ("mpegurl" in next.contentType.orEmpty().lowercase(Locale.ROOT)) {
                next.disconnect(); recordHls(url, headers); return
            }
            // Wrapping guarantees mark and reset support for the probe below.
            val input = next.inputStream.let { it as? BufferedInputStream ?: BufferedInputStream(it, 47 * 1024) }
            // A plain HTTP response may still carry a playlist; peek at its first bytes.
            val playlistFound = input.use { stream ->
                stream.mark(32)
                val probe = ByteArray(7)
                val hls = stream.read(probe) == 7 && String(probe, Charsets.US_ASCII) == "#EXTM3U"
                // The stream is rewound so that recordTs also receives the probed bytes.
                stream.reset()
                if (hls) { next.disconnect(); recordHls(url, headers) }
                else recordTs(stream)
                hls
            }
            if (playlistFound) return
            // A transport stream that ended while still recording counts as source_ended. That
            // code is not in the fatal set below, so it is retried.
            if (isRecording()) throw IllegalStateException("source_ended")
        } catch (error: Exception) {
            // A stop during a failure ends the method quietly.
            if (!isRecording()) return
            if (ErrorCodes.fromException("recording_failed", error) in setOf(
                    "invalid_source", "encrypted_source",
                    "storage_full", "storage_space_unknown", "storage_permission_lost",
                    "storage_unavailable", "storage_changed", "authorization_expired")) throw error
            runtime.markHasGaps(recordingId)
            failures += 1
            // The delay grows as 1 to 4 seconds between attempts. The fifth failure gives up with
            // network_error.
            if (failures >= 5) throw IllegalStateException("network_error")
            sleepWhileRecording(1_000L * failures)
        } finally { connection?.disconnect(); connection = null }
    }
}

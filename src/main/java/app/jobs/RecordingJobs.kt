/*
 * Keeps recording jobs for one authorized account as JSON objects in a JobDatabase, and signals
 * every change to Flutter event sinks. Requests from the platform side are checked against the
 * stored "authorization" setting and the job table, then saved. Each job is then either started at
 * once through RecordingService or given an exact AlarmManager alarm aimed at
 * RecordingAlarmReceiver. setPendingSegment, addSegment, markHasGaps and failJob record progress
 * and the final status. reconcileJobs re-checks every active job after authorization changes and
 * during recovery. buildPlayback turns the stored segments into a local VOD playlist.
 */
package app.jobs

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import app.storage.StorageHelper
import com.lorlatra.app.recording.RecordingAlarmReceiver
import com.lorlatra.app.recording.RecordingService
import io.flutter.plugin.common.EventChannel
import java.io.File
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class RecordingJobs(val context: Context) {
  companion object {
    /**
     * Failure codes used by this class. require passes its message string as an
     * IllegalArgumentException message, and the explicit throws raise IllegalStateException with
     * the code as the message.
     */
    val errorCodes = setOf(
      "job_missing",
      "storage_required",
      "storage_ambiguous",
      "storage_unavailable",
      "storage_read_only",
      "storage_permission_lost",
      "usb_storage_required",
      "storage_delete_failed",
      "storage_space_unknown",
      "storage_full",
      "authorization_expired",
      "recording_conflict",
      "connection_conflict",
      "invalid_schedule",
      "invalid_source",
      "unsupported_source",
      "invalid_playlist",
      "encrypted_source",
      "unsupported_hls_layout",
      "separate_audio_unsupported",
      "network_error",
      "http_error",
      "source_ended",
      "exact_alarm_unavailable",
      "background_start_denied",
      "interrupted",
      "source_revoked",
      "job_active",
      "unsupported_platform",
      "picker_unavailable",
      "picker_cancelled",
      "storage_changed",
      "nothing_recorded"
    )
    /**
     * Volatile, so a reference set on one thread is seen by all others.
     */
    @Volatile var instance: RecordingJobs? = null

    /**
     * The one instance of the process, on the application context, so the service's notifyChanged
     * reaches the sinks the activity registered.
     */
    @JvmStatic fun getInstance(context: Context): RecordingJobs =
      instance ?: synchronized(this) { instance ?: RecordingJobs(context.applicationContext).also { instance = it } }
  }

  val database = JobDatabase(context, "recordings.db", null, 1)
  val storage = StorageHelper(context, database)
  /**
   * A copy-on-write set, so notifyChanged can iterate over it while sinks are added or removed on
   * other threads.
   */
  val listeners = CopyOnWriteArraySet<EventChannel.EventSink>()
  /**
   * EventSink calls are posted here because Flutter platform messages must be sent on the main
   * thread.
   */
  val handler = Handler(Looper.getMainLooper())
  /**
   * Seeded from the wall clock, so a new process hands out revisions above earlier ones as long as
   * the clock has not gone back.
   */
  val revision = AtomicLong(System.currentTimeMillis())
  @Synchronized fun snapshot(): Map<String, Any?> {
    // optString gives "" when no account is stored. Every saved job passed isJobAuthorized and so
    // has a non-blank account, which means an empty authorization lists no jobs.
    val accountId = database.setting("authorization").optString("accountId")
    return mapOf("revision" to revision.incrementAndGet(), "jobs" to database.loadJobs()
      .filter { it.optString("accountId") == accountId }.map(database::toMap),
      "storage" to storage.status(false), "capabilities" to capabilities())
  }

  fun capabilities(): Map<String, Any?> {
    // Before Android 12 (S), exact alarms need no permission. From S on, AlarmManager reports
    // whether the app may set them.
    val exactAlarm = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
    // A folder picker counts as available if any activity handles ACTION_OPEN_DOCUMENT_TREE, or
    // failing that if the storage helper already sees a volume.
    val pickerAvailable = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).resolveActivity(context.packageManager) !== null ||
      this.storage.removableStorageDirs().isNotEmpty()
    val supported = isSupported()
    return mapOf("supported" to supported, "storagePickerAvailable" to pickerAvailable, "exactAlarmAllowed" to exactAlarm,
      "canSchedule" to (supported && exactAlarm), "backgroundRecordingSupported" to supported,
      "reasonCode" to when {
        !supported -> "unsupported_platform"
        !pickerAvailable -> "picker_unavailable"
        else -> null
      })
  }

  @Synchronized fun updateAuthorization(arguments: Map<*, *>) {
    val now = System.currentTimeMillis()
    val old = database.setting("authorization")
    val accountId = arguments["accountId"]?.toString().orEmpty()
    // leaseUntilMs is preferred, with validUntilUtcMs as fallback, and a missing lease becomes 0.
    // The stored lease is capped at seven days ahead. For example, with now = 1,000,000 a lease of
    // 10^12 is stored as 605,800,000.
    val lease = ((arguments["leaseUntilMs"] ?: arguments["validUntilUtcMs"]) as? Number)?.toLong() ?: 0L
    val authorization = JSONObject().put("accountId", accountId)
      .put("profileId", arguments["profileId"]?.toString().orEmpty()).put("leaseUntilMs", min(lease, now + 604_800_000))
      .put("playlistIds", JSONArray(arguments["playlistIds"] as? List<*> ?: emptyList<String>()))
    // A notification text that is missing or not a string keeps its previous value. Every text is
    // cut to 120 characters.
    listOf("notificationTitle", "notificationText", "notificationChannelName").forEach {
      authorization.put(it, (arguments[it] as? String ?: old.optString(it)).take(120))
    }
    // A zero lease makes isJobAuthorized false for every job, so all active jobs are revoked
    // below.
    if (arguments["authorized"] == false || accountId.isBlank()) authorization.put("leaseUntilMs", 0)
    database.putSetting("authorization", authorization)
    // An active job that the new authorization no longer covers fails with source_revoked. If it
    // is recording in the service right now, it only gets a stop request.
    database.loadJobs().filter { it.optString("status") in HlsParser.ACTIVE_STATUSES && !isJobAuthorized(it) }
      .forEach { failJob(it, "source_revoked", false) }
    reconcileJobs(false)
    notifyChanged()
  }

  @Synchronized fun revokeAuthorization(arguments: Map<*, *>) {
    val accountId = arguments["accountId"] as? String
    val playlistId = arguments["playlistId"] as? String
    val profileId = arguments["profileId"] as? String
    // A null accountId means the current account. A request for another account leaves the setting
    // alone but still revokes that account's jobs below.
    if (accountId == null || accountId == database.setting("authorization").optString("accountId")) {
      // With no playlist or profile, the whole authorization is cleared. With only a playlist,
      // that id is removed from playlistIds. When a profile is given, the setting is left
      // unchanged.
      if (playlistId == null && profileId == null) {
        database.putSetting("authorization", JSONObject())
      } else if (playlistId != null && profileId == null) {
        val authorization = database.setting("authorization")
        val playlistIds = authorization.optJSONArray("playlistIds") ?: JSONArray()
        authorization.put("playlistIds", JSONArray((0 until playlistIds.length()).map { playlistIds.optString(it) }.filter { it != playlistId }))
        database.putSetting("authorization", authorization)
      }
    }
    database.loadJobs().filter {
      (accountId == null || it.optString("accountId") == accountId) &&
        (playlistId == null || it.optString("playlistId") == playlistId) &&
        (profileId == null || it.optString("profileId") == profileId)
    }.forEach {
      // Every matching job loses its encrypted source, finished ones too, so no match can be
      // recorded again. The job is re-read after failJob so the new status is not overwritten.
      if (it.optString("status") in HlsParser.ACTIVE_STATUSES) failJob(it, "source_revoked", false)
      database.saveJob(database.findJob(it.getString("id")).apply { remove("_source") })
    }
    reconcileJobs(false)
    notifyChanged()
  }

  fun isJobAuthorized(job: JSONObject): Boolean {
    val authorization = database.setting("authorization")
    val playlists = authorization.optJSONArray("playlistIds") ?: JSONArray()
    val playlist = (0 until playlists.length()).map { playlists.optString(it) }
    // optString never returns null, so the first test only rejects a blank account. The lease must
    // still lie in the future.
    return !authorization.optString("accountId").isNullOrBlank() &&
      authorization.optString("accountId") == job.optString("accountId") &&
      job.optString("playlistId") in playlist &&
      authorization.optLong("leaseUntilMs") > System.currentTimeMillis()
  }

  @Synchronized fun scheduleRecording(arguments: Map<*, *>): Map<String, Any?> {
    require(isSupported()) { "unsupported_platform" }
    val now = System.currentTimeMillis()
    val startAt = (arguments["startAtMs"] as? Number)?.toLong() ?: now
    val endAt = (arguments["endAtMs"] as? Number)?.toLong() ?: 0
    // Both ends must be valid. The end must be in the future and after the start, the span at most
    // 24 hours, and the start within seven days. A missing endAtMs becomes 0 and always fails.
    require(endAt > now && endAt > startAt && endAt - startAt <= 86_400_000 && startAt < now + 604_800_000) { "invalid_schedule" }
    // A start up to one second ahead counts as now, and only later starts need an exact alarm.
    val immediate = startAt <= now + 1_000
    require(immediate || capabilities()["canSchedule"] == true) { "exact_alarm_unavailable" }
    val id = arguments["id"] as? String ?: UUID.randomUUID().toString()
    // Ids are 32 lowercase hex digits or a lowercase UUID. Generated ids use UUID.toString(),
    // which is lowercase, so they always pass.
    require(Regex("(?:[0-9a-f]{32}|[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})").matches(id)) { "invalid_schedule" }
    // A repeated request for an existing id must carry the same fingerprint.
    val fingerprint = listOf("accountId", "profileId", "playlistId", "channelId", "title", "startAtMs", "endAtMs", "sourceUrl")
      .joinToString("", transform = { arguments[it]?.toString().orEmpty() }) +
      (arguments["headers"] as? Map<*, *>)?.entries?.sortedBy { it.key.toString() }
        ?.joinToString { "${it.key}=${it.value}" }.orEmpty()
    // SHA-256 of the fingerprint as 64 lowercase hex characters, kept with the job as
    // _requestFingerprint.
    val digest = java.security.MessageDigest.getInstance("SHA-256").digest(fingerprint.toByteArray())
      .joinToString("", transform = { "%02x".format(it) })
    // A repeated id returns the stored job unchanged and arms or starts nothing again. The call
    // fails instead if the digest or the current account differs.
    database.loadJobs().firstOrNull { it.getString("id") == id }?.let {
      require(it.optString("_requestFingerprint") == digest &&
        it.optString("accountId") == database.setting("authorization").optString("accountId")) { "invalid_schedule" }
      return database.toMap(it)
    }
    database.loadJobs().forEach {
      // Active intervals are half-open, so a job may start exactly when another ends. For example,
      // 10:00–11:00 and 11:00–12:00 pass.
      require(it.optString("status") !in HlsParser.ACTIVE_STATUSES ||
        startAt >= it.getLong("endAtMs") || endAt <= it.getLong("startAtMs")) { "recording_conflict" }
    }
    val connections = (arguments["maxConnections"] as? Number)?.toInt()
    val live = (arguments["liveConnections"] as? Number)?.toInt() ?: 0
    // A missing or non-positive limit means no limit. With maxConnections 2 and liveConnections 2,
    // the request fails.
    require(connections == null || connections <= 0 || live < connections) { "connection_conflict" }
    val source = arguments["sourceUrl"] as? String ?: throw IllegalStateException("invalid_source")
    HlsParser.validateSourceUrl(source)
    // Only the first four candidates are used. Each must be a string that passes the same URL
    // check as the main source.
    val candidates = (arguments["sourceCandidates"] as? List<*>)?.take(4)?.map {
      val value = it as? String ?: throw IllegalStateException("invalid_source")
      HlsParser.validateSourceUrl(value)
      value
    } ?: emptyList()
    val storageStatus = storage.status(true)
    // The storage status supplies its own error code, with storage_unavailable as fallback.
    require(storageStatus["writable"] == true) { storageStatus["errorCode"] as? String ?: "storage_unavailable" }
    // A missing bitrate counts as 10 Mbit/s. Any value is clamped to 128 kbit/s through 100
    // Mbit/s.
    val bitrate = ((arguments["estimatedBitrate"] as? Number)?.toLong() ?: 10_000_000).coerceIn(128_000, 100_000_000)
    // Space is reserved only for the time still to come, from the later of now and the start.
    checkStorageSpace(reserveBytes = HlsParser.estimateSizeBytes(if (startAt < now) now else startAt, endAt, bitrate))
    val job = JSONObject().put("id", id).put("startAtMs", startAt).put("endAtMs", endAt).put("createdAtMs", now)
      .put("status", "scheduled").put("bytes", 0).put("durationMs", 0).put("positionMs", 0).put("hasGaps", false)
      .put("errorCode", JSONObject.NULL).put("storageId", this.storage.storageId()).put("_bitrate", bitrate)
      .put("_requestFingerprint", digest)
    listOf("accountId", "profileId", "playlistId", "channelId", "title", "channelName").forEach {
      job.put(it, arguments[it]?.toString().orEmpty().take(500))
    }
    listOf("epgProgramId", "scheduledStartAtMs", "scheduledEndAtMs", "preRollMs", "postRollMs", "sourceExpiresAtMs").forEach {
      if (arguments[it] is Number || arguments[it] is String) job.put(it, arguments[it])
    }
    // The lease and any sourceExpiresAtMs must both reach the end of the recording. Nothing has
    // been saved yet, so a failure here leaves no job behind.
    require(endAt <= database.setting("authorization").optLong("leaseUntilMs")) { "authorization_expired" }
    require(job.optLong("sourceExpiresAtMs", Long.MAX_VALUE) >= endAt) { "authorization_expired" }
    require(!job.optString("profileId").isNullOrBlank() && !job.optString("playlistId").isNullOrBlank() &&
      isJobAuthorized(job)) { "authorization_expired" }
    val headers = JSONObject()
    (arguments["headers"] as? Map<*, *>)?.forEach { entry ->
      val header = entry.key.toString()
      val value = entry.value.toString()
      // A CR or LF would let one header value add more header lines to the request, so such
      // headers are rejected.
      require(!header.contains('\n') && !header.contains('\r') && !value.contains('\n') && !value.contains('\r')) { "invalid_source" }
      headers.put(header, value)
    }
    val payload = JSONObject().put("url", source).put("candidates", JSONArray(candidates)).put("headers", headers)
      .put("transport", arguments["transport"]?.toString() ?: "auto")
    // The URL, candidates, headers and transport are stored only in encrypted form. _source is
    // removed when the job is cancelled or finished.
    job.put("_source", database.encryptPayload(payload))
    database.saveJob(job)
    // The job is saved before the service starts or the alarm is set, because both work from the
    // stored row by id.
    if (immediate) startRecordingService(id) else scheduleExactStart(job)
    notifyChanged()
    return database.toMap(database.findJob(id))
  }

  @Synchronized fun handleCommand(arguments: Map<*, *>, method: String): Any? {
    val id = arguments["id"] as? String ?: throw IllegalStateException("job_missing")
    val job = database.findJob(id)
    val authorization = database.setting("authorization")
    // Jobs of another account or profile are reported as job_missing, the same as unknown ids.
    require(job.optString("accountId") == authorization.optString("accountId") &&
      job.optString("profileId") == authorization.optString("profileId")) { "job_missing" }
    when (method) {
      "reschedule" -> {
        // Only a scheduled job whose authorization still holds may be moved.
        require(job.optString("status") == "scheduled" && isJobAuthorized(job)) { "invalid_schedule" }
        val now = System.currentTimeMillis()
        // A missing startAtMs becomes 0, which makes the span far longer than a day, so the range
        // check rejects it.
        val startAt = (arguments["startAtMs"] as? Number)?.toLong() ?: 0
        val endAt = (arguments["endAtMs"] as? Number)?.toLong() ?: 0
        require(endAt <= database.setting("authorization").optLong("leaseUntilMs")) { "authorization_expired" }
        require(endAt <= job.optLong("sourceExpiresAtMs", Long.MAX_VALUE)) { "authorization_expired" }
        require(endAt > now && endAt > startAt && endAt - startAt <= 86_400_000 && startAt < now + 604_800_000) { "invalid_schedule" }
        require(startAt <= now + 1_000 || capabilities()["canSchedule"] == true) { "exact_alarm_unavailable" }
        database.loadJobs().forEach {
          // The job is left out of its own conflict check.
          require(it.getString("id") == id || it.optString("status") !in HlsParser.ACTIVE_STATUSES ||
            startAt >= it.getLong("endAtMs") || endAt <= it.getLong("startAtMs")) { "recording_conflict" }
        }
        // The storage must be the one the job was created on.
        require(job.getString("storageId") == storage.storageId()) { "storage_changed" }
        // Passing the id leaves this job's old reservation out, so its space is not counted twice.
        checkStorageSpace(id, HlsParser.estimateSizeBytes(if (startAt < now) now else startAt, endAt, job.optLong("_bitrate")))
        job.put("startAtMs", startAt).put("endAtMs", endAt)
        listOf("scheduledStartAtMs", "scheduledEndAtMs").forEach { key -> (arguments[key] as? Number)?.let { job.put(key, it.toLong()) } }
        database.saveJob(job)
        // The old alarm is cancelled first, so a job that now starts at once is not started again
        // by the earlier alarm.
        cancelAlarm(id)
        if (startAt <= now + 1_000) startRecordingService(id) else scheduleExactStart(job)
      }
      "extend" -> {
        require(job.optString("status") in HlsParser.ACTIVE_STATUSES) { "invalid_schedule" }
        val endAt = (arguments["endAtMs"] as? Number)?.toLong() ?: 0
        require(endAt <= database.setting("authorization").optLong("leaseUntilMs")) { "authorization_expired" }
        require(endAt <= job.optLong("sourceExpiresAtMs", Long.MAX_VALUE)) { "authorization_expired" }
        // The end may only move later. The full span from the original start is still limited to
        // 24 hours.
        require(endAt > job.getLong("endAtMs") && endAt - job.getLong("startAtMs") <= 86_400_000) { "invalid_schedule" }
        // Unlike the checks at scheduling, these overlap tests are strict, so touching intervals
        // also pass here.
        require(database.loadJobs().none { it.getString("id") != id && it.optString("status") in HlsParser.ACTIVE_STATUSES &&
          job.getLong("startAtMs") < it.getLong("endAtMs") && endAt > it.getLong("startAtMs") }) { "recording_conflict" }
        // The reservation covers the remaining time up to the new end, and this job's old
        // reservation is left out.
        checkStorageSpace(id, HlsParser.estimateSizeBytes(max(System.currentTimeMillis(), job.getLong("startAtMs")), endAt, job.optLong("_bitrate")))
        job.put("endAtMs", endAt)
        database.saveJob(job)
      }
      "getPlayback", "playback" -> return buildPlayback(job)
      "setProgress", "updateProgress" -> {
        // The position is clamped to the recorded length. For example, 90,000 with durationMs
        // 60,000 is stored as 60,000.
        job.put("positionMs", ((arguments["positionMs"] as? Number)?.toLong() ?: 0L).coerceIn(0L, job.optLong("durationMs")))
        database.saveJob(job)
      }
      "cancel", "stop" -> {
        // A running recording is asked to stop; the service finishes the job itself.
        if (job.optString("status") == "recording" && RecordingService.currentId == id) {
          // The flag is left for the recording service to act on. The status stays unchanged until
          // it finishes.
          job.put("_stopRequested", true)
        } else if (job.optString("status") in HlsParser.ACTIVE_STATUSES) {
          // A job that is not being recorded ends as partial if it has any bytes, and as cancelled
          // otherwise. A job that already ended keeps its final status.
          job.put("status", if (job.optLong("bytes") > 0) "partial" else "cancelled")
        }
        // Removing _source means a cancelled job can never be started again.
        database.saveJob(job.apply { remove("_source") })
        cancelAlarm(id)
      }
      "delete" -> {
        require(job.optString("status") !in HlsParser.ACTIVE_STATUSES) { "job_active" }
        require(job.getString("storageId") == storage.storageId()) { "storage_changed" }
        // The recording folder is deleted only when a directory was recorded for the job.
        job.optString("_directory").takeIf { it.isNotEmpty() }?.let {
          storage.storageRootUri()
          storage.delete(Uri.parse(it))
        }
        // Segment rows and the job row are deleted while holding the database lock. The cached
        // playlist file is removed afterwards.
        synchronized(database) {
          database.writableDatabase.delete("segments", "job_id=?", arrayOf(id))
          database.writableDatabase.delete("jobs", "id=?", arrayOf(id))
        }
        File(context.filesDir, "recording-playlists/$id.m3u8").delete()
      }
      else -> Unit
    }
    notifyChanged()
    // After delete the row is gone, so nothing is read back.
    return if (method == "delete") null else database.toMap(database.findJob(id))
  }

  fun buildPlayback(job: JSONObject): Map<String, Any?> {
    require(job.optString("status") !in HlsParser.ACTIVE_STATUSES) { "job_active" }
    val id = job.getString("id")
    // The checks run in order: not active, has segments, same storage, folder still present. Each
    // one gives its own code.
    require(database.segmentCount(id) > 0) { "nothing_recorded" }
    require(job.getString("storageId") == storage.storageId()) { "storage_changed" }
    storage.storageRootUri()
    require(storage.exists(Uri.parse(job.getString("_directory")))) { "storage_unavailable" }
    val playlist = File(context.filesDir, "recording-playlists").apply { mkdirs() }.resolve("$id.m3u8")
    // The target duration is the longest segment rounded up, at least 1. For example, a longest
    // segment of 5.2 s gives 6.
    var duration = 1.0
    synchronized(database) {
      database.readableDatabase.rawQuery("SELECT MAX(duration) FROM segments WHERE job_id=?", arrayOf(id)).use { if (it.moveToFirst() && !it.isNull(0)) duration = it.getDouble(0) }
    }
    playlist.bufferedWriter().use { writer ->
      writer.write("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:${max(1, ceil(duration).toInt())}\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n")
      // Segments are written in ordinal order. Discontinuity and key tags come before the EXTINF
      // of the segment they belong to.
      var map = ""
      database.readableDatabase.rawQuery("SELECT payload FROM segments WHERE job_id=? ORDER BY ordinal", arrayOf(id)).use { cursor ->
        while (cursor.moveToNext()) {
          val segment = JSONObject(cursor.getString(0))
          if (segment.optBoolean("discontinuity")) writer.write("#EXT-X-DISCONTINUITY\n")
          // fMP4 segments name their init segment; the map tag is repeated only when it changes.
          segment.optString("initUri").takeIf { it.isNotEmpty() && it != map }?.let { map = it; writer.write("#EXT-X-MAP:URI=\"$it\"\n") }
          if (segment.optBoolean("key")) writer.write("#EXT-X-KEY:METHOD=${segment.optString("keyMethod")}," +
            "URI=\"${segment.optString("keyUri")}\"\n")
          // Durations below 0.1 s are written as 0.1.
          writer.write("#EXTINF:${segment.optDouble("duration").coerceAtLeast(0.1)},\n${segment.optString("uri")}\n")
        }
      }
      // ENDLIST marks the playlist as complete, so players treat it as VOD and not as live.
      writer.write("#EXT-X-ENDLIST\n")
    }
    return mapOf("url" to Uri.fromFile(playlist).toString(), "mimeType" to "application/x-mpegURL",
      "positionMs" to job.optLong("positionMs"))
  }

  /**
   * Records the segment file that is being written, with its start time. recoverPending uses this
   * to keep or discard the file after an interruption.
   */
  @Synchronized fun setPendingSegment(id: String, uri: Uri, transport: String, duration: Double) {
    val job = database.findJob(id)
    job.put("_pending", JSONObject().put("uri", uri.toString()).put("transport", transport)
      .put("duration", duration).put("beganAtMs", System.currentTimeMillis()))
    database.saveJob(job)
  }

  @Synchronized fun addSegment(id: String, segment: JSONObject, bytes: Long, durationMs: Long) {
    database.addSegment(id, segment, bytes, durationMs)
    notifyChanged()
  }

  @Synchronized fun markHasGaps(id: String) {
    val job = database.findJob(id)
    database.saveJob(job.put("hasGaps", true))
    notifyChanged()
  }

  /**
   * The job is re-read, and the call does nothing unless the job is still active. A job being
   * recorded in the service right now only gets a stop request with the code (unless
   * ignoreRunning; an earlier stop code stays), and the service ends it later.
   */
  @Synchronized fun failJob(job: JSONObject, code: String?, ignoreRunning: Boolean) {
    val current = database.findJob(job.getString("id"))
    if (current.optString("status") !in HlsParser.ACTIVE_STATUSES) return
    // optString turns a stored JSONObject.NULL into the text "null", so that text counts as no
    // code. An earlier stop code takes priority over the one passed in.
    val pendingCode = current.optString("_stopError").takeIf { it.isNotEmpty() && it != "null" }
    if (!ignoreRunning && current.optString("status") == "recording" && RecordingService.currentId == current.getString("id")) {
      database.saveJob(current.put("_stopRequested", true).put("_stopError", pendingCode ?: code ?: JSONObject.NULL).apply { remove("_source") })
      cancelAlarm(current.getString("id"))
      notifyChanged()
      return
    }
    val normalizedCode = pendingCode ?: code
    val bytes = current.optLong("bytes")
    val gaps = current.optBoolean("hasGaps")
    val cancelled = current.optBoolean("_stopRequested")
    // Stopped with 0 bytes gives cancelled, and 0 bytes otherwise gives failed. No code, no gaps
    // and no stop gives completed. Anything else is partial, for example 5,000 bytes with a stop
    // request.
    current.put("status", when {
      cancelled && bytes == 0L -> "cancelled"
      bytes == 0L -> "failed"
      normalizedCode == null && !gaps && !cancelled -> "completed"
      else -> "partial"
    })
    // A job with no bytes and no code gets nothing_recorded. A job with bytes and no code gets a
    // null error.
    current.put("errorCode", normalizedCode ?: if (bytes == 0L) "nothing_recorded" else JSONObject.NULL)
    database.saveJob(current.apply { remove("_source") })
    cancelAlarm(current.getString("id"))
    notifyChanged()
  }

  @Synchronized fun reconcileJobs(recovering: Boolean) {
    if (!isSupported()) return
    database.loadJobs().filter { it.optString("status") in HlsParser.ACTIVE_STATUSES }.forEach { job ->
      if (recovering && job.optString("status") == "recording") recoverPending(job)
      val current = database.findJob(job.getString("id"))
      when {
        !isJobAuthorized(current) -> failJob(current, "authorization_expired", false)
        // Outside recovery, a recording job belongs to the running service and is left alone.
        current.optString("status") == "recording" && !recovering -> Unit
        current.getLong("endAtMs") <= System.currentTimeMillis() -> failJob(current, "interrupted", false)
        else -> {
          if (recovering && current.optString("status") == "recording") {
            // After an interruption, a recording job goes back to scheduled with gaps marked, so
            // its alarm starts it again.
            database.saveJob(database.findJob(current.getString("id")).put("status", "scheduled").put("hasGaps", true))
          }
          // The alarm time is at least one second ahead, so a start time already past fires almost
          // at once.
          scheduleExactStart(current)
        }
      }
    }
  }

  fun recoverPending(job: JSONObject) {
    val pending = job.optJSONObject("_pending") ?: return
    val uri = Uri.parse(pending.getString("uri"))
    try {
      val size = storage.sizeOf(uri)
      // A transport stream cut at a packet boundary is kept as a segment.
      if (pending.optString("transport") == "ts" && size >= 188 && size % 188 == 0L) {
        // A duration that is missing or not positive is stored as 0.1 s, which is 100 ms. The
        // segment is marked as a discontinuity.
        addSegment(job.getString("id"), JSONObject().put("uri", uri.toString())
          .put("duration", pending.optDouble("duration").takeIf { it > 0 } ?: 0.1)
          .put("discontinuity", true), size, ((pending.optDouble("duration").takeIf { it > 0 } ?: 0.1) * 1000).toLong())
      } else if (storage.exists(uri)) {
        storage.delete(uri)
      }
      // Whether or not the file was kept, the pending marker is cleared and the job is marked as
      // having gaps.
      database.saveJob(database.findJob(job.getString("id")).apply { remove("_pending"); put("hasGaps", true) })
    } catch (exception: Exception) {
      // Recovery is best effort; the job is left as it was.
    }
  }

  fun checkStorageSpace(excludeId: String? = null, reserveBytes: Long = 0) {
    // Unknown free space is an error, never treated as enough.
    val free = storage.freeBytes() ?: throw IllegalStateException("storage_space_unknown")
    val active = database.loadJobs().filter { it.getString("id") != excludeId && it.optString("status") in HlsParser.ACTIVE_STATUSES }
    val reservations = active.sumOf { HlsParser.estimateSizeBytes(max(System.currentTimeMillis(), it.getLong("startAtMs")),
      it.getLong("endAtMs"), it.optLong("_bitrate", 10_000_000)) }
    // Free space must exceed 512 MiB plus every other active reservation plus the new one. For
    // example, with 2 GiB reserved and 1 GiB requested, more than 3.5 GiB must be free.
    require(free > 512L * 1_048_576 + reservations + reserveBytes) { "storage_full" }
  }

  fun scheduleExactStart(job: JSONObject) {
    try {
      val alarms = context.getSystemService(AlarmManager::class.java)
      // The alarm is never set less than one second ahead. A SecurityException here means exact
      // alarms are not allowed, and the job fails.
      val startAt = max(System.currentTimeMillis() + 1_000, job.getLong("startAtMs"))
      alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, startAt, createAlarmIntent(job.getString("id")))
    } catch (exception: SecurityException) { failJob(job, "exact_alarm_unavailable", false) }
  }

  /**
   * Cancelling matches the alarm built by createAlarmIntent for the same id.
   */
  fun cancelAlarm(id: String) =
    context.getSystemService(AlarmManager::class.java).cancel(createAlarmIntent(id))

  fun startRecordingService(id: String) {
    try {
      val intent = Intent(context, RecordingService::class.java).putExtra("id", id)
      // From Android O (API 26) on, a foreground start is required. Any error when starting fails
      // the job with background_start_denied.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
    } catch (exception: Exception) {
      failJob(database.findJob(id), "background_start_denied", false)
    }
  }

  /**
   * PendingIntent matching ignores extras but compares the data URI. The per-job tivi-recording
   * URI therefore keeps one alarm per job apart from another's, even though every alarm uses
   * request code 0.
   */
  fun createAlarmIntent(id: String) =
    PendingIntent.getBroadcast(context, 0, Intent(context, RecordingAlarmReceiver::class.java)
      .setAction("com.lorlatra.RECORD").setData(Uri.parse("tivi-recording:$id")).putExtra("id", id),
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

  /**
   * Arms the job's alarm for its end, so a process killed while recording is started again then
   * and the service ends the job; a finished job's alarm is cancelled by failJob.
   */
  fun scheduleWatchdog(jobId: String) {
    try {
      val end = database.findJob(jobId).getLong("endAtMs")
      context.getSystemService(AlarmManager::class.java)
        ?.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, max(System.currentTimeMillis() + 1_000, end), createAlarmIntent(jobId))
    } catch (exception: SecurityException) {
      // Without exact alarms the recording runs on; only the restart after a kill is lost.
    }
  }

  /**
   * Called by the recorder before each new file and every few MiB: free space must still cover
   * the reserve and the other jobs' reservations (storage_full), and the sinks hear of the progress.
   */
  fun reportProgress(id: String) {
    checkStorageSpace(excludeId = id)
    notifyChanged()
  }

  /**
   * Each sink receives null, which carries no data. Receivers must read the new state elsewhere,
   * for example through snapshot.
   */
  fun notifyChanged() { handler.post { listeners.forEach { it.success(null) } } }

  /**
   * Recording is supported only on devices that report the leanback feature.
   */
  fun isSupported(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

}

/*
 * Runs one of two jobs on a recording service. Mode 0 fails the intent's job and stops the
 * service. Mode 1 selects a job, checks it and marks it recording while holding the runtime's
 * lock, then waits for a connection probe on the main thread. It then takes a wake lock, checks
 * storage and starts a segment recorder. A chain of finally blocks always reports the outcome,
 * clears service state, reconciles jobs and stops the service.
 */
package app.jobs

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import com.lorlatra.app.recording.RecordingService
import picker.RecordingHostTask
import kotlin.jvm.internal.Ref
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class StartRecordingTask : Runnable {
  private val service: RecordingService
  private val intent: Intent?
  private val mode: Int

  /**
   * Putting the intent first selects mode 0, and putting the service first selects mode 1.
   */
  constructor(intent: Intent?, service: RecordingService) {
    mode = 0
    this.intent = intent
    this.service = service
  }

  constructor(service: RecordingService, intent: Intent?) {
    mode = 1
    this.service = service
    this.intent = intent
  }

  override fun run() {
    if (mode == 0) {
      try {
        intent?.getStringExtra("id")?.let {
          service.runtime.failJob(service.runtime.database.findJob(it), "background_start_denied", false)
        }
      } finally {
        service.stopSelf()
      }
      return
    }
    val id = intent?.getStringExtra("id")
    var active: String? = null
    var error: String? = null
    // Resets every piece of service state this run may set, so a later start sees no leftover
    // task, token, current id or wake lock.
    fun cleanup() {
      service.task?.cancel()
      service.task = null
      service.token = null
      RecordingService.currentId = null
      service.releaseWakeLock()
    }
    try {
      try {
        synchronized(service.runtime) {
          // A job that is already recording wins over the intent's id, so the intent's id is used
          // only when no job is recording.
          active = service.runtime.database.loadJobs().firstNotNullOfOrNull {
            if (it.optString("status") == "recording") it.getString("id") else null
          } ?: id
          active?.let { current ->
            val job = service.runtime.database.findJob(current)
            // The run ends with interrupted unless this is a leanback device, the job's status is
            // in ACTIVE_STATUSES and its end time is still ahead.
            if (!service.runtime.isSupported() || job.optString("status") !in HlsParser.ACTIVE_STATUSES || job.getLong("endAtMs") <= System.currentTimeMillis()) {
              throw IllegalArgumentException("interrupted")
            }
            if (!service.runtime.isJobAuthorized(job)) throw IllegalArgumentException("authorization_expired")
            if (service.runtime.database.loadJobs().any { it.getString("id") != current && it.optString("status") == "recording" }) {
              throw IllegalArgumentException("recording_conflict")
            }
            // Resuming a job, or starting more than 30 seconds late, marks gaps: with startAtMs
            // 1,000,000 and a current time of 1,040,000, hasGaps is set.
            if (job.optString("status") == "recording" || System.currentTimeMillis() > job.getLong("startAtMs") + 30_000) job.put("hasGaps", true)
            job.put("status", "recording")
            service.runtime.database.saveJob(job)
            service.token = current
            RecordingService.currentId = current
          }
        }
        active?.let { current ->
          // Check on the main thread for a conflicting connection, waiting at most five seconds.
          val latch = CountDownLatch(1)
          val cancelled = AtomicBoolean(false)
          val failure = Ref.ObjectRef<Any?>()
          Handler(Looper.getMainLooper()).post(RecordingHostTask(cancelled, service, failure, latch, 6))
          // On timeout, the flag shared with the probe is set before the run fails.
          if (!latch.await(5L, TimeUnit.SECONDS)) {
            cancelled.set(true)
            throw IllegalStateException("connection_conflict")
          }
          if (failure.element != null || service.destroyed) throw IllegalArgumentException("connection_conflict")
          // The timeout of 90,000,000 ms is 25 hours, so the lock lapses even if cleanup never
          // runs.
          service.wakeLock = service.getSystemService(PowerManager::class.java).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tivi:recording").apply { acquire(90_000_000L) }
          service.runtime.notifyChanged()
          val job = service.runtime.database.findJob(current)
          if (job.getString("storageId") != service.runtime.storage.storageId()) throw IllegalArgumentException("storage_changed")
          service.runtime.storage.ensureWritable()
          service.runtime.scheduleWatchdog(jobId = current)
          service.runtime.recoverPending(job)
          SegmentRecorder(service.runtime, current).also { service.task = it }.start()
          error = if (!service.runtime.isJobAuthorized(service.runtime.database.findJob(current))) "authorization_expired" else null
        }
      } catch (exception: Exception) {
        error = ErrorCodes.fromException("recording_failed", exception)
      }
    } finally {
      try {
        // A destroyed service always reports interrupted, overriding any collected error, and a
        // run that selected no job skips this step.
        active?.let { service.runtime.failJob(service.runtime.database.findJob(it), if (service.destroyed) "interrupted" else error, true) }
      } finally {
        cleanup()
        try {
          // Passes true only when no job was selected, and each later step sits in its own finally
          // block so that stopSelf always runs.
          service.runtime.reconcileJobs(active == null)
        } finally {
          try {
            service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
          } finally {
            service.stopSelf()
          }
        }
      }
    }
  }
}

/*
 * In mode 0 it reconciles all jobs. In mode 1 it cancels the running task if the token's job was
 * asked to stop, is no longer recording, has ended, has lost authorization or cannot be read.
 */
package app.jobs

import com.lorlatra.app.recording.RecordingService

class RecordingWatchdog(
  private val service: RecordingService,
  private val mode: Int,
) : Runnable {
  override fun run() {
    if (mode == 0) {
      service.runtime.reconcileJobs(false)
      return
    }
    // Without a token there is no job to check.
    service.token?.let { id ->
      try {
        val job = service.runtime.database.findJob(id)
        val valid =
          !job.optBoolean("_stopRequested") &&
            job.optString("status") == "recording" &&
            job.getLong("endAtMs") > System.currentTimeMillis() &&
            service.runtime.isJobAuthorized(job)
        if (!valid) {
          service.task?.cancel()
        }
      } catch (e: Exception) {
        service.task?.cancel()
      }
    }
  }
}

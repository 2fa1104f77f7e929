/*
 * Runs one recording channel call on the host's executor (kind 5) against RecordingJobs and
 * replies on the main thread. A failure replies with its error code.
 */
package workers

import android.os.Handler
import android.os.Looper
import app.jobs.ErrorCodes
import app.jobs.RecordingJobs
import com.lorlatra.app.recording.RecordingChannels
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The call's method name picks the controller action, but its payload comes from arguments, not
 * from call.arguments.
 */
class MethodCallTask(
  private val call: MethodCall,
  private val host: RecordingChannels,
  private val arguments: Map<*, *>,
  private val result: MethodChannel.Result,
  @Suppress("UNUSED_PARAMETER") kind: Int,
) : Runnable {
  override fun run() {
    val controller = host.jobs as RecordingJobs
    val main = Handler(Looper.getMainLooper())
    try {
      // The playback and lifecycle commands all go to handleCommand together with their method
      // name. An unknown method replies notImplemented and returns before any success is sent.
      val reply: Any? = when (val method = call.method) {
        "snapshot" -> controller.snapshot()
        "capabilities" -> controller.capabilities()
        "scheduleRecording" -> controller.scheduleRecording(arguments)
        "updateAuthorization" -> controller.updateAuthorization(arguments)
        "revokeAuthorization" -> controller.revokeAuthorization(arguments)
        "reschedule", "extend", "getPlayback", "playback", "setProgress", "updateProgress", "cancel", "stop", "delete" ->
          controller.handleCommand(arguments, method)
        else -> { main.post { result.notImplemented() }; return }
      }
      // Controller methods that return Unit reply null. Replies are posted to the main looper
      // because this runs on the executor thread.
      main.post { result.success(if (reply == Unit) null else reply) }
    } catch (exception: Exception) {
      // The error code comes from ErrorCodes.fromException given "recording_failed" and the
      // exception, and the message is the exception's own.
      main.post { result.error(ErrorCodes.fromException("recording_failed", exception), exception.message, null) }
    }
  }
}

/*
 * Replies of the recording host that run on its executor, chosen by kind: 0 uses the app-owned
 * folder on the removable volume when no storage picker can be shown and replies with its status;
 * 1 replies with the capabilities once the exact-alarm settings screen was opened.
 */
package storage

import android.os.Handler
import android.os.Looper
import app.jobs.ErrorCodes
import app.jobs.RecordingJobs
import com.lorlatra.app.recording.RecordingChannels
import io.flutter.plugin.common.MethodChannel

class StorageTask(private val host: RecordingChannels, private val result: MethodChannel.Result, private val kind: Int) : Runnable {
  override fun run() {
    val controller = host.jobs as RecordingJobs
    val main = Handler(Looper.getMainLooper())
    try {
      val reply = if (kind == 0) controller.storage.useAppOwnedStorage().also { controller.notifyChanged() } else controller.capabilities()
      main.post { result.success(reply) }
    } catch (exception: Exception) {
      main.post { result.error(ErrorCodes.fromException(if (kind == 0) "picker_unavailable" else "exact_alarm_unavailable", exception), null, null) }
    }
  }
}

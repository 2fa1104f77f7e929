/*
 * Two small jobs of the recording host, chosen by kind.
 * 4 (Intent, RecordingChannels, Uri, result) on the host's executor: the tree picked for storage keeps its
 *   read/write grant across restarts and becomes the recording storage; replies with the storage
 *   status or the error code.
 * 6 (AtomicBoolean cancelled, RecordingService, Ref.ObjectRef failure, CountDownLatch) on the main
 *   thread before a recording starts: unless the waiting side gave up, the recording listeners run
 *   (live sessions and network-source VOD sessions stop); a listener failure is the conflict.
 *   The latch is always released.
 */
package picker

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import app.jobs.ErrorCodes
import app.jobs.RecordingJobs
import app.jobs.RecordingSupport
import app.runner.TaskRunnable
import com.lorlatra.app.recording.RecordingChannels
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class RecordingHostTask(
  private val first: Any?,
  private val second: Any?,
  private val third: Any?,
  private val fourth: Any?,
  private val kind: Int,
) : Runnable {
  override fun run() {
    if (kind == 4) {
      val data = first as Intent
      val host = second as RecordingChannels
      val uri = third as Uri
      val result = fourth as MethodChannel.Result
      val main = Handler(Looper.getMainLooper())
      try {
        val controller = host.jobs as RecordingJobs
        controller.context.contentResolver.takePersistableUriPermission(uri,
          data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
        controller.storage.useExternalTree(uri)
        val status = controller.storage.status(true)
        controller.notifyChanged()
        main.post { result.success(status) }
      } catch (exception: Exception) {
        main.post { result.error(ErrorCodes.fromException("storage_unavailable", exception), null, null) }
      }
      return
    }
    val cancelled = first as AtomicBoolean
    @Suppress("UNCHECKED_CAST")
    val failure = third as Ref.ObjectRef<Any?>
    val latch = fourth as CountDownLatch
    try {
      if (!cancelled.get()) TaskRunnable(RecordingSupport, 7).run()
    } catch (exception: Exception) {
      failure.element = exception
    } finally {
      latch.countDown()
    }
  }
}

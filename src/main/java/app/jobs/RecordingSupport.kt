/*
 * Holds process-wide recording listeners and tells whether a recording is in progress.
 */
package app.jobs

import android.content.Context
import android.content.pm.PackageManager
import com.lorlatra.app.recording.RecordingService
import java.util.concurrent.CopyOnWriteArraySet

object RecordingSupport {
    /**
     * A copy-on-write set can be iterated while listeners are added or removed from other threads.
     */
    val listeners: CopyOnWriteArraySet<() -> Unit> = CopyOnWriteArraySet()

    /**
     * True only on leanback devices when RecordingService is running or has a current job id.
     */
    fun isRecordingInProgress(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
            (RecordingService.running || RecordingService.currentId != null)
}

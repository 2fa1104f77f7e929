/*
 * Posted by the VOD frame-metadata listener: marks the rendered video format visible on the main
 * thread.
 */
package app.audio.tasks

import androidx.media3.common.Format
import app.audio.VodSession

class VideoFrameRunnable(
    private val kind: Int,
    private val session: VodSession,
    private val format: Format,
) : Runnable {
    override fun run() {
        session.markVideoVisible(format, "videoFrameMetadata")
    }
}

/*
 * Hides a PlayerView's video surface while a new source starts, so the last frame of the old one
 * is not shown, and shows it again once the new video is visible.
 */
package app.ui

import android.view.View
import androidx.media3.ui.PlayerView

object ErrorReporter {
    fun hideVideo(view: PlayerView) {
        view.videoSurfaceView?.alpha = 0f
    }

    fun showVideo(view: PlayerView) {
        view.videoSurfaceView?.let {
            it.visibility = View.VISIBLE
            it.alpha = 1f
        }
    }
}

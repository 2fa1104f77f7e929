/*
 * True on devices that release players on background: there onStop stops every live session, so
 * onResume has nothing to restart and only republishes.
 */
package playback

import app.audio.DeviceCapabilities

object PlaybackPolicy {
    fun isBackgroundPlaybackEnabled(): Boolean = DeviceCapabilities.releasesOnBackground()
}

/*
 * Whether players keep their state across the activity going to the background: on devices that
 * release players on background, onStop stops every live session, so onResume only republishes.
 */
package playback

import app.audio.DeviceCapabilities

object PlaybackPolicy {
    fun isBackgroundPlaybackEnabled(): Boolean = DeviceCapabilities.releasesOnBackground()
}

/*
 * Log text for player states and formats.
 */
package app.text

import androidx.media3.common.Format

object PlayerText {
    /**
     * The values 1 to 4 match media3's Player.STATE_IDLE, STATE_BUFFERING, STATE_READY and
     * STATE_ENDED. Any other value prints as unknown(n).
     */
    fun playbackStateName(state: Int): String = when (state) {
        1 -> "idle"
        2 -> "buffering"
        3 -> "playbackReady"
        4 -> "ended"
        else -> "unknown($state)"
    }

    fun describeFormat(format: Format?): String = Format.toLogString(format)
}

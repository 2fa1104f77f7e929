// Stand-in for a merged static utility of library helpers (emoji2 metadata list read, player log text); the emoji2 reader is package-private.
package f8

import java.nio.ByteBuffer

object t1_2 {
    @JvmStatic fun V(buffer: ByteBuffer): Any? = buffer
    // Log text of the players: the state name and the format description.
    @JvmStatic fun T(playbackState: Int): String = app.text.PlayerText.playbackStateName(playbackState)
    @JvmStatic fun w(format: androidx.media3.common.Format?): String = androidx.media3.common.Format.toLogString(format)
}

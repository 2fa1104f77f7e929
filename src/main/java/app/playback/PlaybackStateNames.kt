package app.playback

object PlaybackStateNames {
    /** Name of a player playback state (1 IDLE, 2 BUFFERING, 3 READY, 4 ENDED) for logs. */
    @JvmStatic
    fun describe(state: Int): String = when (state) {
        1 -> "IDLE"
        2 -> "BUFFERING"
        3 -> "READY"
        4 -> "ENDED"
        else -> "UNKNOWN($state)"
    }
}

package app.audio

/** How a player or view is used; parsed from the "playbackProfile" argument, STANDARD when absent or unknown. */
enum class PlaybackProfile {
    STANDARD,
    HEADER_PREVIEW,
    LIVE,
    VOD;

    companion object {
        @JvmStatic
        fun parse(value: String?): PlaybackProfile {
            val key = value?.filter { it.isLetter() }?.uppercase() ?: return STANDARD
            return entries.firstOrNull { it.name.replace("_", "") == key } ?: STANDARD
        }
    }
}

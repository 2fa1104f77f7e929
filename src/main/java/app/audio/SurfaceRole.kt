package app.audio

/** Which surface a live player renders to; parsed from the "surfaceRole" argument, STANDARD when absent or unknown. */
enum class SurfaceRole {
    STANDARD,
    PREVIEW;

    companion object {
        @JvmStatic
        fun parse(value: String?): SurfaceRole {
            val key = value?.filter { it.isLetter() }?.uppercase() ?: return STANDARD
            return entries.firstOrNull { it.name == key } ?: STANDARD
        }
    }
}

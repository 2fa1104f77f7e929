package app.audio

/** Byte-transfer statistics captured at one point in time. */
internal data class Snapshot(
    val bytesTotal: Long,
    val bytesDelta: Long?,
    val intervalMs: Long?,
    val lastNonzeroAgeMs: Long?,
    val epochStableMs: Long,
    val epochReset: Boolean
)

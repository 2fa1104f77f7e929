package app.audio

/** Byte-transfer statistics captured at one point in time. */
internal data class Snapshot(
    val totalBytes: Long,
    val deltaBytes: Long?,
    val intervalMs: Long?,
    val lastNonzeroAgeMs: Long?,
    val epochStableMs: Long,
    val samplingReset: Boolean
)

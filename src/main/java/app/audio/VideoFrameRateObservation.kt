/*
 * Immutable record of one observed frame rate, with its source, priority and generation.
 */
package app.audio

internal data class VideoFrameRateObservation(
    val frameRate: Double,
    val source: String,
    val sourcePriority: Int,
    val generation: Long
)

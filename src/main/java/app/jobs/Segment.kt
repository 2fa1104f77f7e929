/*
 * Holds one parsed playlist segment and the context it inherits.
 */
package app.jobs

data class Segment(
    val sequence: Long,
    val url: String,
    val duration: Double,
    val initUrl: String?,
    val discontinuity: Boolean,
)

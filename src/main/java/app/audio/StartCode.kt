/*
 * One Annex-B start code found by StreamScanner: where it starts, where its header byte sits, the
 * NAL unit type of that header and whether its forbidden-zero bit is clear.
 */
package app.audio

data class StartCode(
    val position: Long,
    val endPosition: Long,
    val nalType: Int,
    val complete: Boolean,
)

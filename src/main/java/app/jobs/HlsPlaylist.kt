/*
 * One parsed HLS playlist: media segments, variant streams as (bandwidth, url), whether the
 * playlist is complete (#EXT-X-ENDLIST) and its target duration in seconds.
 */
package app.jobs

data class HlsPlaylist(
    val segments: List<Segment>,
    val variants: List<Pair<Long, String>>,
    val endList: Boolean,
    val targetDuration: Double,
)

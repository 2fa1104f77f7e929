/*
 * Parses an HLS playlist text into media segments and variant streams, rejecting encrypted,
 * byte-range, gap and separate-audio layouts with IllegalArgumentException. Every segment, variant
 * and init URL is resolved against the playlist URL through resolveUrl, which also rejects
 * non-HTTP sources. Per-segment tags set state that the next URI line consumes and then resets.
 */
package app.jobs

import java.net.URI

object HlsParser {
    val ACTIVE_STATUSES: Set<String> = setOf("scheduled", "recording")

    /**
     * Reads lines in order, so tags must precede the URI they describe.
     */
    fun parsePlaylist(text: String, baseUrl: String): HlsPlaylist {
        // Text without the #EXTM3U header is rejected before any line is parsed.
        if (!text.trimStart().startsWith("#EXTM3U")) throw IllegalArgumentException("invalid_playlist")
        val segments = mutableListOf<Segment>()
        var duration: Double? = null
        // Used as the target duration when the playlist gives none.
        var targetDuration = 6.0
        var discontinuity = false
        var sequence = 0L
        var init: String? = null
        val variants = mutableListOf<Pair<Long, String>>()
        var pendingVariant: Long? = null
        text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
            when {
                // A key line with no METHOD attribute yields null, which is not "NONE", so it is
                // also rejected.
                line.startsWith("#EXT-X-KEY:") && findAttribute(line, "METHOD") != "NONE" -> throw IllegalArgumentException("encrypted_source")
                line.startsWith("#EXT-X-SESSION-KEY:") -> throw IllegalArgumentException("encrypted_source")
                line.startsWith("#EXT-X-BYTERANGE:") || line.startsWith("#EXT-X-GAP") -> throw IllegalArgumentException("unsupported_hls_layout")
                line.startsWith("#EXT-X-MEDIA:") && findAttribute(line, "TYPE") == "AUDIO" && findAttribute(line, "URI") != null -> throw IllegalArgumentException("separate_audio_unsupported")
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> sequence = line.substringAfter(':').toLong()
                // Clamped to 1 to 60 seconds: 0.5 becomes 1.0 and 90 becomes 60.0.
                line.startsWith("#EXT-X-TARGETDURATION:") -> targetDuration = line.substringAfter(':').toDouble().coerceIn(1.0, 60.0)
                line.startsWith("#EXTINF:") -> {
                    // "#EXTINF:4.5,title" gives 4.5; a duration outside 0 to 600 seconds is
                    // rejected.
                    duration = line.substringAfter(':').substringBefore(',').toDouble()
                    if (!(duration!! > 0.0) || !(duration!! <= 600.0)) throw IllegalArgumentException("invalid_playlist")
                }
                // A missing or unparseable BANDWIDTH becomes 0, and the next URI line is recorded
                // as a variant instead of a segment.
                line.startsWith("#EXT-X-STREAM-INF:") -> pendingVariant = findAttribute(line, "BANDWIDTH")?.toLongOrNull() ?: 0
                line.startsWith("#EXT-X-MAP:") -> {
                    if (findAttribute(line, "BYTERANGE") != null) throw IllegalArgumentException("unsupported_hls_layout")
                    val mapUri = findAttribute(line, "URI") ?: throw IllegalArgumentException("invalid_playlist")
                    // Applies to every later segment until another map tag replaces it.
                    init = resolveUrl(baseUrl, mapUri)
                }
                // Marks only the next segment; the segment branch clears it.
                line == "#EXT-X-DISCONTINUITY" -> discontinuity = true
                line.startsWith("#") -> Unit
                pendingVariant != null -> {
                    variants += Pair(pendingVariant!!, resolveUrl(baseUrl, line))
                    pendingVariant = null
                }
                else -> {
                    // A segment URI without its own preceding #EXTINF is rejected, because
                    // duration is cleared after each segment.
                    val segmentDuration = duration ?: throw IllegalArgumentException("invalid_playlist")
                    segments += Segment(sequence, resolveUrl(baseUrl, line), segmentDuration, init, discontinuity)
                    sequence += 1
                    discontinuity = false
                    duration = null
                }
            }
        }
        // Checked only after all lines are read, so an oversized playlist is fully parsed first.
        if (segments.size > 10_000) throw IllegalArgumentException("invalid_playlist")
        return HlsPlaylist(segments, variants, text.lineSequence().any { it.trim() == "#EXT-X-ENDLIST" }, targetDuration)
    }

    fun findAttribute(line: String, name: String): String? {
        // Matches the name at the line start or after a colon or comma. A quoted value may contain
        // commas: URI="a,b" yields a,b.
        val match = Regex("""(?:^|[:,])$name=(?:"([^"]*)"|([^,]*))""").find(line)
        return match?.groups?.get(1)?.value ?: match?.groups?.get(2)?.value
    }

    fun resolveUrl(baseUrl: String, reference: String): String {
        val resolved = URI(baseUrl).resolve(reference).toString()
        validateSourceUrl(resolved)
        return resolved
    }

    fun validateSourceUrl(value: String) {
        val uri = URI(value)
        // Accepts only http or https with a non-empty host and no fragment.
        if (uri.scheme !in setOf("http", "https") || uri.host.isNullOrEmpty() || uri.fragment != null) throw IllegalArgumentException("unsupported_source")
    }

    /**
     * Remaining milliseconds times bitrate clamped to 128 kbit/s to 100 Mbit/s, in bytes. For
     * example, 30000 ms left at 8000000 gives 30000000. A bitrate of 0 counts as 128000, and a
     * duration past the maximum gives 0.
     */
    fun estimateSizeBytes(durationMs: Long, maxDurationMs: Long, bitrate: Long): Long =
        (maxOf(0L, maxDurationMs - durationMs) / 1000.0 * bitrate.coerceIn(128_000L, 100_000_000L) / 8).toLong()
}

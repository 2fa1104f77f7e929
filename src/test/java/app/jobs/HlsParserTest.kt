/*
 * Checks HlsParser on inline playlist text resolved against a fixed base URL. A media playlist
 * becomes numbered segments with init and discontinuity data, a master playlist becomes bandwidth
 * and URL pairs, each refused playlist fails with a message naming its reason, and a size estimate
 * is computed from a span and a rate. Each case is one static call, so the tests share no state
 * and need no setup.
 */
package app.jobs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class HlsParserTest {
    private val base = "http://127.0.0.1:8080/live/index.m3u8"

    @Test
    fun mediaPlaylistCarriesInitSegmentAndDiscontinuity() {
        val playlist = HlsParser.parsePlaylist(
            """
            #EXTM3U
            #EXT-X-TARGETDURATION:90
            #EXT-X-MEDIA-SEQUENCE:41
            #EXTINF:4.5,first
            a.ts
            #EXT-X-MAP:URI="init.mp4"
            #EXT-X-DISCONTINUITY
            #EXTINF:4.0,
            /other/b.m4s
            #EXTINF:4.0,
            c.m4s
            #EXT-X-ENDLIST
            """.trimIndent(),
            base,
        )
        // The playlist states 90 but the parsed value is 60, so the target duration is capped; the
        // master playlist below, which has no such tag, gets 6.
        assertEquals(60.0, playlist.targetDuration, 0.0)
        assertTrue(playlist.endList)
        // Numbers start at the MEDIA-SEQUENCE value 41 and go up by one per segment.
        assertEquals(listOf(41L, 42L, 43L), playlist.segments.map { it.sequence })
        assertEquals("http://127.0.0.1:8080/live/a.ts", playlist.segments[0].url)
        assertNull(playlist.segments[0].initUrl)
        assertEquals("http://127.0.0.1:8080/other/b.m4s", playlist.segments[1].url)
        // The MAP line comes after a.ts, so the first segment has no init URL while the last one
        // has it.
        assertEquals("http://127.0.0.1:8080/live/init.mp4", playlist.segments[2].initUrl)
        // DISCONTINUITY marks only the segment that follows it.
        assertEquals(listOf(false, true, false), playlist.segments.map { it.discontinuity })
        assertEquals(4.5, playlist.segments[0].duration, 0.0)
    }

    @Test
    fun masterPlaylistListsVariantsWithBandwidth() {
        val playlist = HlsParser.parsePlaylist(
            """
            #EXTM3U
            #EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS="avc1.4d401f,mp4a.40.2"
            low/index.m3u8
            #EXT-X-STREAM-INF:RESOLUTION=1920x1080
            high/index.m3u8
            """.trimIndent(),
            base,
        )
        // Variants keep playlist order; the one without BANDWIDTH gets 0, and the quoted comma
        // inside CODECS does not disturb the BANDWIDTH value.
        assertEquals(
            listOf(800000L to "http://127.0.0.1:8080/live/low/index.m3u8", 0L to "http://127.0.0.1:8080/live/high/index.m3u8"),
            playlist.variants,
        )
        assertTrue(playlist.segments.isEmpty())
        assertFalse(playlist.endList)
        assertEquals(6.0, playlist.targetDuration, 0.0)
    }

    @Test
    fun rejectedLayoutsNameTheirReason() {
        // A KEY without METHOD=NONE and a SESSION-KEY of any method count as encrypted; byte
        // ranges, gaps and byte-ranged maps are refused layouts; an audio rendition with its own
        // URI is refused; a missing #EXTM3U, a URI with no EXTINF or a 601 s segment make the
        // playlist invalid; a non-HTTP scheme is an unsupported source.
        val cases = mapOf(
            "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k\"\n" to "encrypted_source",
            "#EXTM3U\n#EXT-X-KEY:URI=\"k\"\n" to "encrypted_source",
            "#EXTM3U\n#EXT-X-SESSION-KEY:METHOD=NONE\n" to "encrypted_source",
            "#EXTM3U\n#EXTINF:4,\n#EXT-X-BYTERANGE:100@0\na.ts\n" to "unsupported_hls_layout",
            "#EXTM3U\n#EXT-X-GAP\n" to "unsupported_hls_layout",
            "#EXTM3U\n#EXT-X-MAP:URI=\"i.mp4\",BYTERANGE=\"10@0\"\n" to "unsupported_hls_layout",
            "#EXTM3U\n#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",URI=\"audio.m3u8\"\n" to "separate_audio_unsupported",
            "#EXTINF:4,\na.ts\n" to "invalid_playlist",
            "#EXTM3U\na.ts\n" to "invalid_playlist",
            "#EXTM3U\n#EXTINF:601,\na.ts\n" to "invalid_playlist",
            "#EXTM3U\n#EXTINF:4,\nftp://host/a.ts\n" to "unsupported_source",
        )
        for ((text, reason) in cases) {
            try {
                HlsParser.parsePlaylist(text, base)
                // fail throws an AssertionError, which the catch below does not take, so an
                // accepted case ends the test; the text is the assertion message so a wrong reason
                // names its case.
                fail("accepted: $text")
            } catch (e: IllegalArgumentException) {
                assertEquals(text, reason, e.message)
            }
        }
        // A key line with METHOD=NONE is allowed.
        assertEquals(1, HlsParser.parsePlaylist("#EXTM3U\n#EXT-X-KEY:METHOD=NONE\n#EXTINF:4,\na.ts\n", base).segments.size)
    }

    @Test
    fun sizeEstimateClampsBitrateAndElapsedTime() {
        // 30 s at 8,000,000 bit/s divided by 8 gives 30,000,000 bytes.
        assertEquals(30_000_000L, HlsParser.estimateSizeBytes(0, 30_000, 8_000_000))
        // With a rate of 0 the expected 480,000 bytes equal 30 s at 128,000 bit/s, so a zero rate
        // is raised to that.
        assertEquals(480_000L, HlsParser.estimateSizeBytes(0, 30_000, 0))
        // When the first value is past the second the span is negative and the estimate is clamped
        // to 0.
        assertEquals(0L, HlsParser.estimateSizeBytes(40_000, 30_000, 8_000_000))
    }
}

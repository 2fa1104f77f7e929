/*
 * Wraps an ExtractorOutput so that each video track's output is wrapped in an AvcSampleTrimmingOutput, while
 * other track types are returned straight from the wrapped object. The wrappers are cached per
 * track id in a map owned by owner, and which owner type and trimming flag apply depends on kind.
 */
package app.audio

import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.TrackOutput

class TrimmingExtractorOutput(
    p: ExtractorOutput,
    val owner: Any,
    val kind: Int,
) : androidx.media3.extractor.ForwardingExtractorOutput(p) {
    private val wrapped: Any = p

    // Video tracks (type 2) get one trimming output per track id; all other
    // tracks pass through to the wrapped output.
    override fun track(
        id: Int,
        type: Int,
    ): TrackOutput {
        // wrapped is cast to ExtractorOutput so that requests can be forwarded to it.
        val real = wrapped as ExtractorOutput
        if (type != 2) {
            return real.track(id, type)
        }
        return if (kind == 0) {
            val states = (owner as SeekResetExtractor).trackStates
            // Because of getOrPut, real.track is called only for the first request of an id, and later
            // requests for that id return the same wrapper with its state.
            states.getOrPut(id) {
                AvcSampleTrimmingOutput(
                    real.track(id, type),
                    false,
                )
            }
        } else {
            // Any kind other than 0 expects owner to be a TrimmingHlsChunkExtractor whose trackOutputs is the map, and passes true
            // as the wrapper flag.
            val states = (owner as TrimmingHlsChunkExtractor).trackOutputs
            states.getOrPut(id) {
                AvcSampleTrimmingOutput(
                    real.track(id, type),
                    true,
                )
            }
        }
    }
}

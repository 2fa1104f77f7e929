/*
 * Makes HLS chunk extraction route video samples through AvcSampleTrimmingOutput. Factory wraps
 * each extractor that DefaultHlsExtractorFactory creates. Each wrapped extractor hands its
 * delegate a TrimmingExtractorOutput of kind 1, which fills trackOutputs lazily with one wrapper
 * per video track id. All other calls go straight to the delegate. ScanningDataReader passes every
 * byte it reads to its owner's scanner.
 */
package app.audio

import android.net.Uri
import androidx.media3.common.Format
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.TrackOutput

/** HLS chunk extractor whose video tracks pass through [AvcSampleTrimmingOutput]; [trackOutputs] holds them per track id. */
class TrimmingHlsChunkExtractor(private val delegate: HlsMediaChunkExtractor) : HlsMediaChunkExtractor {
    /**
     * Filled only by TrimmingExtractorOutput's getOrPut and kept in insertion order.
     */
    val trackOutputs = LinkedHashMap<Int, TrackOutput>()

    override fun init(extractorOutput: ExtractorOutput) {
        // The map is cleared on every init so that getOrPut creates new wrappers bound to the new
        // output instead of returning wrappers bound to an earlier one.
        trackOutputs.clear()
        // Kind 1 makes TrimmingExtractorOutput treat this object as owner and pass true as the
        // wrapper flag.
        delegate.init(TrimmingExtractorOutput(extractorOutput, this, 1))
    }

    override fun read(extractorInput: ExtractorInput): Boolean = delegate.read(extractorInput)

    override fun isPackedAudioExtractor(): Boolean = delegate.isPackedAudioExtractor

    override fun isReusable(): Boolean = delegate.isReusable

    /**
     * The new instance wraps the delegate's recreated extractor and starts with an empty map.
     */
    override fun recreate(): HlsMediaChunkExtractor = TrimmingHlsChunkExtractor(delegate.recreate())

    override fun onTruncatedSegmentParsed() = delegate.onTruncatedSegmentParsed()

    /** Wraps every chunk extractor [DefaultHlsExtractorFactory] makes. */
    class Factory : HlsExtractorFactory {
        private val defaultFactory = DefaultHlsExtractorFactory()

        override fun createExtractor(
            uri: Uri,
            format: Format,
            muxedCaptionFormats: List<Format>?,
            timestampAdjuster: TimestampAdjuster,
            responseHeaders: Map<String, List<String>>,
            sniffingExtractorInput: ExtractorInput,
            playerId: PlayerId,
        ): HlsMediaChunkExtractor = TrimmingHlsChunkExtractor(
            defaultFactory.createExtractor(
                uri, format, muxedCaptionFormats, timestampAdjuster, responseHeaders, sniffingExtractorInput, playerId,
            ),
        )
    }
}

/** Reader that feeds the bytes it passes to the owner's scanner. */
internal class ScanningDataReader(
    private val input: androidx.media3.common.DataReader,
    private val owner: AvcSampleTrimmingOutput,
) : androidx.media3.common.DataReader {
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val read = input.read(buffer, offset, length)
        // Only the bytes just filled are scanned; zero or negative results go back unscanned.
        if (read > 0) owner.state.scan(buffer, offset, read)
        return read
    }
}

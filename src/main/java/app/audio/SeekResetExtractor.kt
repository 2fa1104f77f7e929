/*
 * Forwards every extractor call to a wrapped extractor, but on seek it first clears the scanning
 * state of each trimming output in the map. The map is emptied each time a new output is attached,
 * before the delegate receives a TrimmingExtractorOutput that wraps it.
 */
package app.audio

import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput

/**
 * Wraps an extractor and resets H.264 NAL sample trimming after a seek (new random-access point).
 */
internal class SeekResetExtractor(
    private val delegate: Extractor,
) : Extractor {
    val trackStates = mutableMapOf<Int, AvcSampleTrimmingOutput>()

    override fun init(output: ExtractorOutput) {
        trackStates.clear()
        delegate.init(TrimmingExtractorOutput(output, this, 0))
    }

    override fun getUnderlyingImplementation(): Extractor = delegate.underlyingImplementation

    /**
     * The reset runs before the delegate seeks, so NAL boundaries from before the jump cannot
     * match sample positions after it.
     */
    override fun seek(position: Long, timeUs: Long) {
        for (track in trackStates.values) {
            val state = track.state
            state.recentStartCodes.clear()
            state.streamPosition = 0L
            state.zeroRun = 0
            state.pendingStartCode = null
            state.carriedTrimBytes = 0
            state.previousSampleEnd = -1L
        }
        delegate.seek(position, timeUs)
    }

    override fun getSniffFailureDetails(): List<androidx.media3.extractor.SniffFailure> = delegate.sniffFailureDetails

    override fun read(
        input: ExtractorInput,
        seekPosition: androidx.media3.extractor.PositionHolder
    ): Int = delegate.read(input, seekPosition)

    override fun sniff(input: ExtractorInput): Boolean = delegate.sniff(input)

    override fun release() = run {
        delegate.release()
    }
}

/*
 * Sits in front of a track output and, for qualifying AVC tracks, records NAL boundaries and the
 * running stream position in a StreamScanner as bytes pass through the data-writing methods,
 * either directly or through a reader wrapper. When a sample is committed, SPS/PPS bytes that
 * trail its VCL units are cut from its end by raising the offset. The same count is added to the
 * start of the next sample when that sample begins exactly where the previous one ended. A format
 * change resets the scanner when the trim decision flips.
 */
package app.audio

import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.ForwardingTrackOutput
import androidx.media3.extractor.TrackOutput

/** Moves SPS/PPS NAL units that trail an H.264 sample over to the start of the following sample. */
internal class AvcSampleTrimmingOutput(
    target: TrackOutput,
    private val enabled: Boolean,
) : ForwardingTrackOutput(target) {
    val state = StreamScanner()
    private val output: TrackOutput = target
    private var isAvc = false

    override fun format(format: Format) {
        val formatIsAvc = format.sampleMimeType == "video/avc"
        // With trimming enabled, only MPEG-TS AVC formats qualify. With it disabled, any AVC
        // format qualifies. A non-null drmInitData always excludes the format.
        val shouldTrim =
            formatIsAvc && format.drmInitData == null && (!enabled || format.containerMimeType == "video/mp2t")
        // The reset happens only when trimming is enabled and the decision changes, so repeated
        // identical formats keep their scanner state.
        if (enabled && isAvc != shouldTrim) {
            state.recentStartCodes.clear()
            state.streamPosition = 0L
            state.zeroRun = 0
            state.pendingStartCode = null
            state.carriedTrimBytes = 0
            state.previousSampleEnd = -1L
        }
        isAvc = shouldTrim
        super.format(format)
    }

    override fun sampleData(
        data: ParsableByteArray,
        length: Int,
        sampleDataPart: Int,
    ) {
        if (isTrimActive()) {
            state.scan(data.data, data.position, length)
        }
        output.sampleData(data, length, sampleDataPart)
    }

    override fun sampleData(
        input: DataReader,
        length: Int,
        allowEndOfInput: Boolean,
    ): Int {
        val reader: DataReader = if (isTrimActive()) ScanningDataReader(input, this) else input
        return output.sampleData(reader, length, allowEndOfInput)
    }

    override fun sampleData(
        input: DataReader,
        length: Int,
        allowEndOfInput: Boolean,
        sampleDataPart: Int,
    ): Int {
        val reader: DataReader = if (isTrimActive()) ScanningDataReader(input, this) else input
        return output.sampleData(reader, length, allowEndOfInput, sampleDataPart)
    }

    override fun sampleData(
        out: ParsableByteArray,
        count: Int,
    ) {
        if (isTrimActive()) {
            state.scan(out.data, out.position, count)
        }
        output.sampleData(out, count)
    }

    override fun sampleMetadata(
        timeUs: Long,
        flags: Int,
        size: Int,
        offset: Int,
        sampleCryptoInfo: TrackOutput.CryptoData?,
    ) {
        if (!isTrimActive()) {
            output.sampleMetadata(timeUs, flags, size, offset, sampleCryptoInfo)
            return
        }
        // Encrypted samples (flag 1 shl 30) are never trimmed.
        val trimEligible =
            isAvc &&
                sampleCryptoInfo == null &&
                (flags and 0x40000000) == 0
        val trimGate = state
        // The offset counts bytes written after this sample's end. For example, a scanned position
        // of 10000, offset 200 and size 3000 give an end of 9800 and a start of 6800.
        val sampleEnd = trimGate.streamPosition - offset.toLong()
        val sampleStart = sampleEnd - size
        // Bytes cut from the previous sample are given back only when this sample starts exactly
        // at that sample's recorded end.
        val prependCount =
            if (
                trimEligible && sampleStart == trimGate.previousSampleEnd
            ) {
                trimGate.carriedTrimBytes
            } else {
                0
            }
        var trimLength = trimCountFor(trimEligible, size, offset, sampleEnd)
        // Worked case: size 3000 with 40 bytes carried in and 25 trailing bytes cut gives size
        // 3015 and offset 225 instead of 200. The sample then ends 25 bytes earlier and starts 40
        // bytes earlier.
        val adjustedSize = size + prependCount - trimLength
        val adjustedOffset = offset + trimLength
        // Both values are remembered, so the next contiguous sample prepends exactly this many
        // bytes.
        trimGate.carriedTrimBytes = trimLength
        trimGate.previousSampleEnd = sampleEnd
        output.sampleMetadata(
            timeUs,
            flags,
            adjustedSize,
            adjustedOffset,
            sampleCryptoInfo,
        )
    }

    private fun trimCountFor(
        trimEligible: Boolean,
        size: Int,
        offset: Int,
        sampleEnd: Long,
    ): Int {
        // Any layout the scan cannot confirm returns 0 and leaves the sample untouched.
        if (!trimEligible || size <= 0 || offset < 0) {
            return 0
        }
        val sampleStart = sampleEnd - size
        if (sampleStart < 0) {
            return 0
        }
        val pendingBoundary = state.pendingStartCode
        // A pending sync boundary that lies before this sample's end blocks trimming.
        if (pendingBoundary != null && pendingBoundary < sampleEnd) {
            return 0
        }
        var sawSampleStart = false
        var candidateTrim: Long? = null
        var sawVideoNal = false
        var sawVclNal = false
        for (boundary in state.recentStartCodes) {
            val position = boundary.position
            if (position < sampleStart) {
                continue
            }
            if (position >= sampleEnd) {
                break
            }
            // The first boundary inside the sample must sit exactly at its start, otherwise the
            // recorded boundaries do not describe this sample.
            if (!sawSampleStart) {
                if (position != sampleStart) {
                    return 0
                }
                sawSampleStart = true
            }
            // An incomplete NAL unit, or one that ends within a byte of the sample end, stops
            // trimming.
            if (!boundary.complete || boundary.endPosition + 1L >= sampleEnd) {
                return 0
            }
            // Types 1-5 are VCL slices, and 7 and 8 are SPS and PPS. The first SPS/PPS after a
            // slice becomes the trim point, and a later slice clears it, so only trailing
            // parameter sets are cut. Any other type breaks the run, and type 0 or 24 and above
            // aborts.
            when (boundary.nalType) {
                0, in 24..Int.MAX_VALUE -> {
                    return 0
                }
                in 1..5 -> {
                    sawVclNal = true
                    sawVideoNal = true
                    candidateTrim = null
                }
                7, 8 -> if (sawVideoNal && sawVclNal && candidateTrim == null) {
                    candidateTrim = position
                }
                else -> {
                    sawVclNal = false
                    candidateTrim = null
                }
            }
        }
        val trimStart = candidateTrim ?: return 0
        val trimLength = sampleEnd - trimStart
        // The cut is capped at MAX_TRIM_BYTES and must leave at least one byte of the sample.
        return if (trimLength !in 1L..MAX_TRIM_BYTES.toLong() || trimLength >= size) {
            0
        } else {
            trimLength.toInt()
        }
    }

    private fun isTrimActive(): Boolean = !enabled || isAvc

    private companion object {
        const val MAX_TRIM_BYTES = 64 * 1024
    }
}

/*
 * Validates one MP2 frame, feeds it through a persistent JLayer reader, and writes the synthesized
 * samples as little-endian 16-bit PCM. Each call replaces the feed's contents and expects the
 * previous frame to be fully consumed. Any failure latches needsReset, and every later call then
 * throws until reset() builds a new feed, reader and synthesis object.
 */
package app.audio

import androidx.media3.extractor.MpegAudioUtil
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.BitstreamErrors
import javazoom.jl.decoder.BitstreamException
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer

/** Decodes single MP2 frames with JLayer into a reused little-endian PCM buffer. */
internal class Mp2FrameDecoder(
    private val sampleRate: Int,
    private val channels: Int,
) {
    /**
     * A frame holds channels * 1152 samples at 2 bytes each; for stereo that is 2 * 1152 * 2 =
     * 4608 bytes.
     */
    private val outputBuffer =
        ByteBuffer.allocate(channels * 2304).order(ByteOrder.LITTLE_ENDIAN)
    private var feed = FeedInputStream()
    private var frameReader: Bitstream? = null
    private var synthesis = Decoder()
    private var needsReset = false

    init {
        require(sampleRate == 48000 || sampleRate == 44100)
        require(channels == 1 || channels == 2)
    }

    internal fun decodeFrame(frame: ByteBuffer): ByteBuffer {
        if (needsReset) {
            throw IllegalStateException("MP2 decoder requires reset")
        }
        // The duplicate keeps the caller's buffer position untouched.
        val source = frame.duplicate()
        val size = source.remaining()
        if (size < 4 ||
            size >= 1733
        ) {
            throw IllegalArgumentException("Invalid MP2 frame size")
        }
        val header = MpegAudioUtil.Header()
        // Reading the int consumes the 4 header bytes in big-endian order. The header must parse
        // as Layer II and match the frame's length, sample rate and channel count.
        if (!header.setForHeaderData(source.order(ByteOrder.BIG_ENDIAN).int) ||
            header.mimeType != "audio/mpeg-L2"
        ) {
            throw IllegalArgumentException("Invalid MP2 frame header")
        }
        if (header.frameSize != size ||
            header.sampleRate != sampleRate ||
            header.channels != channels
        ) {
            throw IllegalArgumentException("MP2 frame size or format mismatch")
        }
        // Steps back 4 bytes so the copied bytes include the header the reader expects.
        source.position(source.position() - 4)
        val bytes = ByteArray(size).also(source::get)
        try {
            // A leftover unread byte would mean the reader is out of step with frame boundaries.
            check(feed.readOffset == feed.data.size) { "MP2 feed was not drained" }
            feed.data = bytes
            feed.readOffset = 0
            val reader = frameReader ?: Bitstream(feed).also { frameReader = it }
            val descriptor = reader.readFrame() ?: error("Incomplete MP2 frame")
            check(descriptor.layer() == 2) { "Invalid MP2 layer" }
            val frameData = synthesis.decodeFrame(descriptor, reader) as SampleBuffer
            val samples = frameData.buffer
            val sampleCount = frameData.bufferLength
            // The sample count must equal exactly channels * 1152, for example 2304 for stereo,
            // and must fit in the sample array.
            check(
                frameData.channelCount == channels &&
                    frameData.sampleFrequency == sampleRate &&
                    sampleCount == channels * 1152 &&
                    sampleCount <= samples.size,
            ) { "Invalid MP2 output" }
            outputBuffer.clear()
            for (index in 0 until sampleCount) {
                outputBuffer.putShort(samples[index])
            }
            reader.closeFrame()
            outputBuffer.flip()
            return outputBuffer
        } catch (exception: Exception) {
            // Validation errors thrown before the try block do not set this flag; only failures
            // inside the decode do.
            needsReset = true
            throw IllegalStateException("MP2 frame decode failed", exception)
        }
    }

    internal fun reset() {
        val reader = frameReader
        if (reader != null) {
            try {
                // An IOException from closing the reader's stream is rethrown as BitstreamException with code
                // STREAM_ERROR, and the state is then left unreset.
                reader.close()
            } catch (exception: IOException) {
                throw BitstreamException(BitstreamErrors.STREAM_ERROR, exception)
            }
        }
        frameReader = null
        feed = FeedInputStream()
        synthesis = Decoder()
        needsReset = false
    }
}

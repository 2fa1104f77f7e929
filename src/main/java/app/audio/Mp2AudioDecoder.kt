/*
 * Adapts Mp2FrameDecoder to the Media3 decoder base class, with 16 input and 16 output buffers.
 * Each input buffer holds one MP2 frame, and each output buffer receives that frame's PCM.
 */
package app.audio

import androidx.media3.decoder.DecoderException
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.decoder.SimpleDecoder
import androidx.media3.decoder.SimpleDecoderOutputBuffer
import java.nio.ByteBuffer

/** Decodes MP2 audio one frame at a time into interleaved 16-bit PCM using JLayer. */
class Mp2AudioDecoder(
    val sampleRate: Int,
    val channels: Int,
) : SimpleDecoder<DecoderInputBuffer, SimpleDecoderOutputBuffer, DecoderException>(
    arrayOfNulls(16),
    arrayOfNulls(16),
) {
    private val mp2Decoder = Mp2FrameDecoder(sampleRate, channels)

    override fun getName(): String = "JLayerMp2AudioDecoder"

    override fun createInputBuffer(): DecoderInputBuffer = DecoderInputBuffer(0, 0).apply {
        // 1732 bytes is the largest frame decodeFrame accepts, since it rejects sizes of 1733 or
        // more.
        data = ByteBuffer.allocate(1732)
    }

    override fun createOutputBuffer(): SimpleDecoderOutputBuffer = SimpleDecoderOutputBuffer(::releaseOutputBuffer)

    override fun createUnexpectedDecodeException(cause: Throwable): DecoderException = DecoderException("Unexpected MP2 decoder failure", cause)

    override fun decode(
        inputBuffer: DecoderInputBuffer,
        outputBuffer: SimpleDecoderOutputBuffer,
        reset: Boolean,
    ): DecoderException? {
        return try {
            // A reset flag clears the frame decoder's latched failure before this frame is
            // decoded.
            if (reset) mp2Decoder.reset()
            val pcm = mp2Decoder.decodeFrame(checkNotNull(inputBuffer.data))
            // decodeFrame returns its own reused buffer, so the PCM is copied out here before the
            // next frame overwrites it.
            val data = outputBuffer.init(inputBuffer.timeUs, pcm.remaining())
            data.put(pcm)
            data.flip()
            null
        } catch (exception: Exception) {
            DecoderException("MP2 frame decode failed", exception)
        }
    }
}

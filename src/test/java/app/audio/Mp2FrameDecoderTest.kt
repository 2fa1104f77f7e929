/*
 * Checks Mp2FrameDecoder against a bundled MPEG-1 Layer II stream. Frames are cut from the
 * resource at a fixed size and decoded into 16-bit little-endian PCM. Wrong sizes, formats or
 * headers must fail with exact messages, and one decode failure must block later frames until
 * reset is called.
 */
package app.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class Mp2FrameDecoderTest {
    // Five 576-byte MPEG-1 Layer II frames (48 kHz stereo, 192 kbit/s) of a 440 Hz tone, made with sox and twolame.
    private val stream = javaClass.getResourceAsStream("/audio/tone-48k-stereo.mp2")!!.readBytes()
    /**
     * wrap with an offset leaves the position at that offset inside the whole array; slice gives a
     * 576-byte buffer starting at 0, so frame(2) covers stream bytes 1152 to 1727.
     */
    private fun frame(index: Int) = ByteBuffer.wrap(stream, index * 576, 576).slice()

    @Test
    fun decodesFramesToLittleEndianPcm() {
        val decoder = Mp2FrameDecoder(48000, 2)
        var peak = 0
        for (index in 0 until 5) {
            val pcm = decoder.decodeFrame(frame(index))
            // A Layer II frame holds 1152 samples per channel, so 1152 × 2 channels × 2 bytes
            // gives 4608 bytes.
            assertEquals(2 * 1152 * 2, pcm.remaining())
            assertEquals(ByteOrder.LITTLE_ENDIAN, pcm.order())
            while (pcm.hasRemaining()) peak = maxOf(peak, Math.abs(pcm.short.toInt()))
        }
        // The tone was made at half of full scale.
        assertTrue("peak $peak", peak in 12000..20000)
    }

    @Test
    fun rejectsFramesThatDoNotMatchTheConfiguration() {
        expect("MP2 frame size or format mismatch") { Mp2FrameDecoder(44100, 2).decodeFrame(frame(0)) }
        expect("MP2 frame size or format mismatch") { Mp2FrameDecoder(48000, 2).decodeFrame(ByteBuffer.wrap(stream, 0, 500).slice()) }
        expect("Invalid MP2 frame size") { Mp2FrameDecoder(48000, 2).decodeFrame(ByteBuffer.allocate(3)) }
        expect("Invalid MP2 frame header") { Mp2FrameDecoder(48000, 2).decodeFrame(ByteBuffer.allocate(576)) }
    }

    @Test
    fun decodeFailureLatchesUntilReset() {
        val decoder = Mp2FrameDecoder(48000, 2)
        // A valid header over a body of 0xFF bytes cannot be synthesized.
        val garbage = ByteArray(576) { 0xFF.toByte() }.also { System.arraycopy(stream, 0, it, 0, 4) }
        expect("MP2 frame decode failed") { decoder.decodeFrame(ByteBuffer.wrap(garbage)) }
        expect("MP2 decoder requires reset") { decoder.decodeFrame(frame(1)) }
        decoder.reset()
        assertEquals(2304 * 2, decoder.decodeFrame(frame(1)).remaining())
    }

    private fun expect(message: String, block: () -> Unit) {
        try {
            block()
            fail("no error, expected $message")
        } catch (e: RuntimeException) {
            assertEquals(message, e.message)
        }
    }
}

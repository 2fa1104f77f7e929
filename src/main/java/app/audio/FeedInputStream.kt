/*
 * Presents a swappable byte array as an InputStream. Mp2FrameDecoder refills it with one frame
 * before each read.
 */
package app.audio

import java.io.InputStream

/** Supplies the bytes of one MP2 frame at a time to the JLayer frame reader. */
class FeedInputStream : InputStream() {
    var data = ByteArray(0)
    var readOffset = 0

    override fun read(): Int {
        if (readOffset == data.size) return -1
        // Masking keeps bytes in 0..255, so 0xFF is not mistaken for end of stream.
        return data[readOffset++].toInt() and 0xFF
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (readOffset == data.size) return -1
        val count = minOf(length, data.size - readOffset)
        System.arraycopy(data, readOffset, buffer, offset, count)
        readOffset += count
        return count
    }
}

/*
 * Scans raw bytes, one chunk after another, for Annex-B start codes, and keeps the last 64 start
 * codes together with details of the header byte that follows each one. streamPosition, zeroRun
 * and pendingStartCode carry across calls, so a start code split between two chunks is still
 * found, and positions count from the start of the stream. Chunks must be passed in stream order
 * without gaps, because each call adds its length to streamPosition.
 */
package app.audio

import java.util.ArrayDeque

class StreamScanner {
    var streamPosition: Long = 0
    var zeroRun: Int = 0
    var pendingStartCode: Long? = null
    var carriedTrimBytes: Int = 0

    // Most recent start codes (at most 64), oldest first.
    val recentStartCodes = ArrayDeque<StartCode>(64)
    var previousSampleEnd: Long = -1L

    /**
     * Scans for Annex-B start codes (two or more zero bytes followed by 0x01) and
     * records each one together with the header byte that follows it.
     */
    fun scan(
        data: ByteArray,
        offset: Int,
        length: Int,
    ) {
        val end = offset + length
        for (index in offset until end) {
            // This is the absolute position of the byte, since streamPosition counts all earlier
            // chunks.
            val trackPosition = streamPosition + (index - offset)
            val byte = data[index].toInt() and 0xFF
            // A start code found on the previous byte, possibly in the previous chunk, is
            // completed with this byte as its header.
            pendingStartCode?.let { startCode ->
                if (recentStartCodes.size == 64) {
                    recentStartCodes.removeFirst()
                }
                recentStartCodes.addLast(
                    StartCode(
                        startCode,
                        trackPosition,
                        // NAL unit type and whether the forbidden-zero bit is clear.
                        byte and 0x1F,
                        (byte and 0x80) == 0,
                    ),
                )
                pendingStartCode = null
            }
            if (byte == 1) {
                if (zeroRun >= 2) {
                    // The recorded start includes at most three zeros. With 00 00 01 at positions
                    // 10 to 12, zeroRun is 2 and the start is 10. With five zeros at 10 to 14 and
                    // the 01 at 15, zeroRun is capped at 4 and the start is 15 - 3 = 12.
                    pendingStartCode = trackPosition - minOf(zeroRun, 3)
                }
            }
            zeroRun = if (byte == 0) {
                // The cap of 4 keeps the counter small on long runs of zeros; the start only ever
                // uses up to three of them.
                minOf(zeroRun + 1, 4)
            } else {
                0
            }
        }
        // This is advanced after the loop, so every trackPosition in this call uses the value from
        // before the chunk.
        streamPosition += length.toLong()
    }
}

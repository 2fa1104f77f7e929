/*
 * Feeds StreamScanner ranges of byte arrays and checks the start codes it records, including a
 * code split across calls, the pending position kept between calls, and the cap on how many codes
 * are kept.
 */
package app.audio

import org.junit.Assert.assertEquals
import org.junit.Test

class StreamScannerTest {
    @Test
    fun startCodeSplitAcrossChunksIsFoundAtItsStreamPosition() {
        val scanner = StreamScanner()
        // 00 00 | 01 67 ... : the start code begins in the first chunk, its header byte is in the second.
        scanner.scan(byteArrayOf(9, 9, 0, 0), 0, 4)
        // Only indexes 1 and 2 are scanned, so 0x55 and the trailing 9 never count, and the stream
        // position ends at 4 + 2 + 7 = 13.
        scanner.scan(byteArrayOf(0x55, 1, 0x67, 9), 1, 2)
        // Zeros fill stream positions 6 to 10, yet the code is expected to begin at 8, one zero
        // before the 00 00 01 at 9, with its header byte at 12.
        scanner.scan(byteArrayOf(0, 0, 0, 0, 0, 1, 0xE5.toByte()), 0, 7)
        assertEquals(
            listOf(StartCode(2, 5, 7, true), StartCode(8, 12, 5, false)),
            scanner.recentStartCodes.toList(),
        )
        assertEquals(13L, scanner.streamPosition)
    }

    @Test
    fun headerInNextChunkCompletesPendingStartCode() {
        val scanner = StreamScanner()
        scanner.scan(byteArrayOf(0, 0, 1), 0, 3)
        assertEquals(0L, scanner.pendingStartCode)
        scanner.scan(byteArrayOf(0x68), 0, 1)
        assertEquals(listOf(StartCode(0, 3, 8, true)), scanner.recentStartCodes.toList())
        assertEquals(null, scanner.pendingStartCode)
    }

    @Test
    fun keepsOnlyTheLast64StartCodes() {
        val scanner = StreamScanner()
        val chunk = ByteArray(70 * 4) { if (it % 4 == 2) 1 else if (it % 4 == 3) 0x41 else 0 }
        scanner.scan(chunk, 0, chunk.size)
        assertEquals(64, scanner.recentStartCodes.size)
        // 70 codes at positions 0, 4, 8 and so on leave the last 64, the first being the seventh,
        // at 24.
        assertEquals(6L * 4, scanner.recentStartCodes.first().position)
    }
}

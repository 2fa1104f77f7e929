/*
 * Checks StorageOutputStream as a wrapper around another stream: writes reach the target
 * unchanged, and an IOException from write, flush or close comes out as an IllegalStateException
 * with the message storage_unavailable.
 */
package app.jobs

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class StorageOutputStreamTest {
    @Test
    fun writesPassThroughInBulk() {
        val target = ByteArrayOutputStream()
        // Offset 1 and length 2 select bytes 2 and 3; use closes the wrapper afterwards.
        StorageOutputStream(target).use { it.write(byteArrayOf(1, 2, 3, 4), 1, 2); it.write(9) }
        assertArrayEquals(byteArrayOf(2, 3, 9), target.toByteArray())
    }

    @Test
    fun everyIoFailureBecomesStorageUnavailable() {
        val failing = object : OutputStream() {
            override fun write(b: Int) = throw IOException("disk gone")
            override fun write(b: ByteArray, off: Int, len: Int) = throw IOException("disk gone")
            override fun flush() = throw IOException("disk gone")
            override fun close() = throw IOException("disk gone")
        }
        val stream = StorageOutputStream(failing)
        // Each operation is tried on its own, so one failure cannot hide another; fail throws an
        // AssertionError, which the catch does not take.
        val calls = listOf<() -> Unit>({ stream.write(1) }, { stream.write(ByteArray(4), 0, 4) }, { stream.flush() }, { stream.close() })
        for (call in calls) {
            try {
                call()
                fail("no error")
            } catch (e: IllegalStateException) {
                assertEquals("storage_unavailable", e.message)
            }
        }
    }
}

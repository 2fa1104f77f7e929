/*
 * Wraps an output stream so that any IOException from write, flush or close becomes an
 * IllegalStateException with the message storage_unavailable, which callers can handle as an
 * unchecked error.
 */
package app.jobs

import java.io.FilterOutputStream
import java.io.IOException
import java.io.OutputStream

class StorageOutputStream(stream: OutputStream) : FilterOutputStream(stream) {

  override fun write(byte: Int) {
    try {
      out.write(byte)
    } catch (e: IOException) {
      throw IllegalStateException("storage_unavailable")
    }
  }

  /**
   * Forwarding the array call directly keeps bulk writes from going through FilterOutputStream's
   * default, which writes one byte at a time.
   */
  override fun write(bytes: ByteArray, offset: Int, length: Int) {
    try {
      out.write(bytes, offset, length)
    } catch (e: IOException) {
      throw IllegalStateException("storage_unavailable")
    }
  }

  override fun flush() {
    try {
      out.flush()
    } catch (e: IOException) {
      throw IllegalStateException("storage_unavailable")
    }
  }

  override fun close() {
    try {
      out.close()
    } catch (e: IOException) {
      throw IllegalStateException("storage_unavailable")
    }
  }
}

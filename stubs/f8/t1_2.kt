// Stand-in for a merged static utility of library helpers (emoji2 metadata list read, player log text); the emoji2 reader is package-private.
package f8

import java.nio.ByteBuffer

object t1_2 {
    @JvmStatic fun V(buffer: ByteBuffer): Any? = buffer
}

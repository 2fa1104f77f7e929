// Stands in for Tink's KeysetHandle.Entry (its constructor and status fields are private).
package q6

import com.google.crypto.tink.Key
import e7.y0_2

class f_2(@JvmField val key: Key, @JvmField val b: y0_2, @JvmField val d: Int, @JvmField val e: Boolean, @JvmField val f: Boolean) {
    @JvmField val c: c_2? = when (b) { y0_2.ENABLED -> c_2.ENABLED; y0_2.DISABLED -> c_2.DISABLED; y0_2.DESTROYED -> c_2.DESTROYED; else -> null }
    fun a(): Key = key
}

// Stands in for Tink's internal MutableSerializationRegistry (its registry reference is private).
package z6

import com.google.crypto.tink.Key
import java.security.GeneralSecurityException
import java.util.concurrent.atomic.AtomicReference

class o_2 {
    @JvmField val a = AtomicReference(g0_2(HashMap()))
    fun a(serialization: a0_2): Key = throw GeneralSecurityException("No parser for ${serialization.a}")
    fun g(key: Key): Any? = (key as? h)?.a ?: throw GeneralSecurityException("No serializer for ${key.javaClass}")
    companion object { @JvmField val b = o_2() }
}

// Stands in for Tink's internal MutableSerializationRegistry (its registry reference is private).
package tink

import com.google.crypto.tink.Key
import java.security.GeneralSecurityException
import java.util.concurrent.atomic.AtomicReference

class MutableSerializationRegistry {
    @JvmField val registry = AtomicReference(SerializationRegistry(HashMap()))
    /**
     * This always throws and ignores the registry, while Tink parses with a registered parser.
     */
    fun parseKey(serialization: ProtoKeySerialization): Key = throw GeneralSecurityException("No parser for ${serialization.typeUrl}")
    fun serializeKey(key: Key): Any? = (key as? LegacyProtoKey)?.serialization ?: throw GeneralSecurityException("No serializer for ${key.javaClass}")
    companion object { @JvmField val globalInstance = MutableSerializationRegistry() }
}

// Stands in for Tink's internal LegacyProtoKey (built here from a serialization alone).
package tink

import com.google.crypto.tink.Key
import com.google.crypto.tink.Parameters

class LegacyProtoKey(@JvmField val serialization: ProtoKeySerialization) : Key() {
    override fun getParameters(): Parameters = object : Parameters() { override fun hasIdRequirement() = serialization.idRequirement != null }
    override fun getIdRequirementOrNull(): Int? = serialization.idRequirement
    override fun equalsKey(other: Key): Boolean = other is LegacyProtoKey && other.serialization == serialization
}

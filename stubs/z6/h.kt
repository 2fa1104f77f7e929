// Stands in for Tink's internal LegacyProtoKey (built here from a serialization alone).
package z6

import com.google.crypto.tink.Key
import com.google.crypto.tink.Parameters

class h(@JvmField val a: a0_2) : Key() {
    override fun getParameters(): Parameters = object : Parameters() { override fun hasIdRequirement() = a.f != null }
    override fun getIdRequirementOrNull(): Int? = a.f
    override fun equalsKey(other: Key): Boolean = other is h && other.a == a
}

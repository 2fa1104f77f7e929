// Stands in for Tink's KeysetHandle.Entry (its constructor and status fields are private).
package tink

import com.google.crypto.tink.Key
import com.google.crypto.tink.KeyStatus
import com.google.crypto.tink.proto.KeyStatusType

class KeysetEntry(@JvmField val key: Key, @JvmField val keyStatusType: KeyStatusType, @JvmField val id: Int, @JvmField val isPrimary: Boolean, @JvmField val keyParsingFailed: Boolean) {
    @JvmField val keyStatus: KeyStatus? = when (keyStatusType) { KeyStatusType.ENABLED -> KeyStatus.ENABLED; KeyStatusType.DISABLED -> KeyStatus.DISABLED; KeyStatusType.DESTROYED -> KeyStatus.DESTROYED; else -> null }
    fun getKey(): Key = key
}

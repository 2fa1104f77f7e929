// Stands in for Tink's com.google.crypto.tink.proto.Keyset.Key as used through its private setters and builder internals.
package tink

import com.google.crypto.tink.proto.KeyStatusType
import com.google.crypto.tink.proto.OutputPrefixType

class KeysetKey {
    @JvmField var keyData: KeyData? = null
    @JvmField var keyId = 0
    @JvmField var outputPrefixType: OutputPrefixType = OutputPrefixType.UNKNOWN_PREFIX
    @JvmField var status: KeyStatusType = KeyStatusType.UNKNOWN_STATUS
    fun getKeyData(): KeyData = keyData ?: KeyData()
    fun getKeyId(): Int = keyId
    fun getOutputPrefixType(): OutputPrefixType = outputPrefixType
    fun getStatus(): KeyStatusType = status
    fun hasKeyData(): Boolean = keyData != null

    class Builder(@JvmField val instance: KeysetKey) {
        /**
         * Nothing is copied, so setters called after build() change the built key, unlike
         * protobuf-lite.
         */
        fun copyOnWrite() {}
        fun build(): KeysetKey = instance
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder(KeysetKey())
        @JvmStatic fun setKeyData(key: KeysetKey, data: KeyData) { key.keyData = data }
        @JvmStatic fun setOutputPrefixType(key: KeysetKey, type: OutputPrefixType) { key.outputPrefixType = type }
        @JvmStatic fun setStatus(key: KeysetKey, status: KeyStatusType) { key.status = status }
        @JvmStatic fun setKeyId(key: KeysetKey, id: Int) { key.keyId = id }
    }
}

// Stands in for Tink's com.google.crypto.tink.proto.KeyData as used through its private setters and builder internals.
package tink

import com.google.crypto.tink.proto.KeyData.KeyMaterialType
import com.google.protobuf.ByteString

class KeyData {
    @JvmField var typeUrl = ""
    @JvmField var value: ByteString = ByteString.EMPTY
    @JvmField var keyMaterialType: KeyMaterialType = KeyMaterialType.UNKNOWN_KEYMATERIAL
    fun getKeyMaterialType(): KeyMaterialType = keyMaterialType
    fun getTypeUrl(): String = typeUrl
    fun getValue(): ByteString = value

    class Builder(@JvmField val instance: KeyData) {
        /**
         * Nothing is copied, so setters called after build() change the built KeyData, while
         * protobuf-lite copies a built instance first.
         */
        fun copyOnWrite() {}
        fun build(): KeyData = instance
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder(KeyData())
        @JvmStatic fun setTypeUrl(data: KeyData, typeUrl: String) { data.typeUrl = typeUrl }
        @JvmStatic fun setValue(data: KeyData, value: ByteString) { data.value = value }
        @JvmStatic fun setKeyMaterialType(data: KeyData, type: KeyMaterialType) { data.keyMaterialType = type }
    }
}

// Stands in for Tink's com.google.crypto.tink.proto.KeyData as used through its private setters and builder internals.
package e7

import com.google.protobuf.ByteString

class x0_2 {
    @JvmField var typeUrl = ""
    @JvmField var value: ByteString = ByteString.EMPTY
    @JvmField var keyMaterialType: w0_2 = w0_2.UNKNOWN_KEYMATERIAL
    fun D(): w0_2 = keyMaterialType
    fun E(): String = typeUrl
    fun F(): ByteString = value

    class Builder(@JvmField val b: x0_2) {
        fun e() {}
        fun b(): x0_2 = b
    }

    companion object {
        @JvmStatic fun G() = Builder(x0_2())
        @JvmStatic fun z(data: x0_2, typeUrl: String) { data.typeUrl = typeUrl }
        @JvmStatic fun A(data: x0_2, value: ByteString) { data.value = value }
        @JvmStatic fun B(data: x0_2, type: w0_2) { data.keyMaterialType = type }
    }
}

// Stands in for Tink's com.google.crypto.tink.proto.Keyset.Key as used through its private setters and builder internals.
package e7

class e1_2 {
    @JvmField var keyData: x0_2? = null
    @JvmField var keyId = 0
    @JvmField var outputPrefixType: s1_2 = s1_2.UNKNOWN_PREFIX
    @JvmField var status: y0_2 = y0_2.UNKNOWN_STATUS
    fun D(): x0_2 = keyData ?: x0_2()
    fun E(): Int = keyId
    fun F(): s1_2 = outputPrefixType
    fun G(): y0_2 = status
    fun H(): Boolean = keyData != null

    class Builder(@JvmField val b: e1_2) {
        fun e() {}
        fun b(): e1_2 = b
    }

    companion object {
        @JvmStatic fun I() = Builder(e1_2())
        @JvmStatic fun z(key: e1_2, data: x0_2) { key.keyData = data }
        @JvmStatic fun A(key: e1_2, type: s1_2) { key.outputPrefixType = type }
        @JvmStatic fun B(key: e1_2, status: y0_2) { key.status = status }
        @JvmStatic fun C(key: e1_2, id: Int) { key.keyId = id }
    }
}

// Stands in for Tink's com.google.crypto.tink.proto.Keyset as used through its private setters and builder internals.
package e7

class f1_2 {
    @JvmField val keys = ArrayList<e1_2>()
    @JvmField var primaryKeyId = 0
    fun B(index: Int): e1_2 = keys[index]
    fun C(): Int = keys.size
    fun D(): List<e1_2> = keys
    fun E(): Int = primaryKeyId

    class Builder(@JvmField val b: f1_2) {
        fun e() {}
        fun b(): f1_2 = b
    }

    companion object {
        @JvmStatic fun F() = Builder(f1_2())
        @JvmStatic fun A(keyset: f1_2, key: e1_2) { keyset.keys.add(key) }
        @JvmStatic fun z(keyset: f1_2, id: Int) { keyset.primaryKeyId = id }
    }
}

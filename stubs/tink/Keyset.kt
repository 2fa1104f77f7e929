// Stands in for Tink's com.google.crypto.tink.proto.Keyset as used through its private setters and builder internals.
package tink

class Keyset {
    @JvmField val keys = ArrayList<KeysetKey>()
    @JvmField var primaryKeyId = 0
    fun getKey(index: Int): KeysetKey = keys[index]
    fun getKeyCount(): Int = keys.size
    fun getKeyList(): List<KeysetKey> = keys
    fun getPrimaryKeyId(): Int = primaryKeyId

    class Builder(@JvmField val instance: Keyset) {
        /**
         * Nothing is copied, so setters called after build() change the built Keyset, unlike
         * protobuf-lite.
         */
        fun copyOnWrite() {}
        fun build(): Keyset = instance
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder(Keyset())
        @JvmStatic fun addKey(keyset: Keyset, key: KeysetKey) { keyset.keys.add(key) }
        @JvmStatic fun setPrimaryKeyId(keyset: Keyset, id: Int) { keyset.primaryKeyId = id }
    }
}

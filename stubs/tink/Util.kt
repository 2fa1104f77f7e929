// Stands in for Tink's Util.getKeysetInfo over the Keyset stand-in.
package tink

object Util {
    @JvmStatic fun getKeysetInfo(keyset: Keyset): Any = "KeysetInfo(primaryKeyId=${keyset.getPrimaryKeyId()}, keyIds=${keyset.getKeyList().map { it.getKeyId() }})"
}

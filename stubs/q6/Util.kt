// Stands in for Tink's Util.getKeysetInfo over the Keyset stand-in.
package q6

object Util {
    @JvmStatic fun getKeysetInfo(keyset: e7.Keyset): Any = "KeysetInfo(primaryKeyId=${keyset.getPrimaryKeyId()}, keyIds=${keyset.getKeyList().map { it.getKeyId() }})"
}

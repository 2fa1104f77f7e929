// Stands in for Tink's Util.getKeysetInfo over the Keyset stand-in.
package q6

object j_2 {
    @JvmStatic fun a(keyset: e7.f1_2): Any = "KeysetInfo(primaryKeyId=${keyset.E()}, keyIds=${keyset.D().map { it.E() }})"
}

// Stands in for kotlin.collections.EmptyList, which the served stdlib keeps internal.
package lists

class EmptyItems {
    companion object {
        @JvmField val INSTANCE: List<Nothing> = emptyList()
    }
}

// Stands in for Firestore's model.ResourcePath (SDK not served).
package c9

class n_2(@JvmField val segments: List<String>) {
    fun k(index: Int): String = segments[index]
    fun m(): n_2 = n_2(segments.drop(5))
    companion object { @JvmStatic fun p(path: String) = n_2(path.split('/').filter { it.isNotEmpty() }) }
}

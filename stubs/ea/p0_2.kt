// Stands in for Firestore's com.google.firestore.v1.MapValue builder (SDK not served).
package ea

class p0_2 {
    @JvmField val fields = LinkedHashMap<String, w2_2>()
    fun f(value: w2_2, key: String) { fields[key] = value }
    companion object { @JvmStatic fun z() = p0_2() }
}

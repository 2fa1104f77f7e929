// Stands in for Firestore's com.google.firestore.v1.ArrayValue builder (SDK not served).
package ea

class d_2 {
    @JvmField val values = ArrayList<w2_2>()
    fun f(value: w2_2) { values.add(value) }
    companion object { @JvmStatic fun z() = d_2() }
}

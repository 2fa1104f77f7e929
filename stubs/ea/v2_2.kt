// Stands in for Firestore's com.google.firestore.v1.Value.Builder (SDK not served).
package ea

class v2_2(@JvmField val b: w2_2) {
    fun d() {}
    fun b(): w2_2 = b
    fun h(value: Long) { b.type = "integerValue"; b.value = value }
    fun g(value: Double) { b.type = "doubleValue"; b.value = value }
    fun l(value: String) { b.type = "stringValue"; b.value = value }
    fun k(value: String) { b.type = "referenceValue"; b.value = value }
    fun f(value: d_2) { b.type = "arrayValue"; b.value = value.values }
    fun i(value: p0_2) { b.type = "mapValue"; b.value = value.fields }
}

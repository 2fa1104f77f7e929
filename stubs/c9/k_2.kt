// Stands in for Firestore's model.FieldPath (SDK not served).
package c9

class k_2(@JvmField val segments: List<String>) {
    companion object { @JvmStatic fun p(path: String) = k_2(path.split('.')) }
}

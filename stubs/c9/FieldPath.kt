// Stands in for Firestore's model.FieldPath (SDK not served).
package c9

class FieldPath(@JvmField val segments: List<String>) {
    companion object { @JvmStatic fun fromServerFormat(path: String) = FieldPath(path.split('.')) }
}

// Stands in for Firestore's model.FieldPath (SDK not served).
package com.google.firebase.firestore.model

class FieldPath(@JvmField val segments: List<String>) {
    companion object { @JvmStatic fun fromServerFormat(path: String) = FieldPath(path.split('.')) }
}

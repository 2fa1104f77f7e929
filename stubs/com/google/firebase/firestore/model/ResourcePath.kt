// Stands in for Firestore's model.ResourcePath (SDK not served); localPath drops the projects/P/databases/D/documents prefix.
package com.google.firebase.firestore.model

class ResourcePath(@JvmField val segments: List<String>) {
    fun getSegment(index: Int): String = segments[index]
    fun localPath(): ResourcePath = ResourcePath(segments.drop(5))
    companion object { @JvmStatic fun fromString(path: String) = ResourcePath(path.split('/').filter { it.isNotEmpty() }) }
}

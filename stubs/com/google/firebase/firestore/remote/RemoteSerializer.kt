// Stands in for Firestore's remote.RemoteSerializer (SDK not served): databaseId is its DatabaseId.
package com.google.firebase.firestore.remote

class RemoteSerializer(@JvmField val databaseId: Any?) {
    companion object {
        @JvmStatic fun isValidResourceName(path: c9.ResourcePath): Boolean = path.segments.size >= 4 && path.getSegment(0) == "projects" && path.getSegment(2) == "databases"
    }
}

// Stands in for Firestore's remote.RemoteSerializer (SDK not served): databaseId is its DatabaseId.
package com.google.firebase.firestore.remote

import com.google.firebase.firestore.model.ResourcePath

class RemoteSerializer(@JvmField val databaseId: Any?) {
    companion object {
        @JvmStatic fun isValidResourceName(path: ResourcePath): Boolean = path.segments.size >= 4 && path.getSegment(0) == "projects" && path.getSegment(2) == "databases"
    }
}

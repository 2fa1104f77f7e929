// Stands in for Firestore's remote.RemoteSerializer (SDK not served): b is its DatabaseId.
package com.google.firebase.firestore.remote

class RemoteSerializer(@JvmField val b: Any?) {
    companion object {
        @JvmStatic fun U(path: c9.n_2): Boolean = path.segments.size >= 4 && path.k(0) == "projects" && path.k(2) == "databases"
    }
}

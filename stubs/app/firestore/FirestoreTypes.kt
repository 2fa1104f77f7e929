// Stand-in for Firebase Firestore SDK public types (snapshot, field path, set options, exception); the SDK is not served.
package app.firestore

class DocumentSnapshotHandle(@JvmField val path: String, @JvmField val data: Map<String, Any?>?)

data class FieldPathKey(val segments: List<String>) {
    companion object { @JvmStatic fun fromDotSeparated(path: String) = FieldPathKey(path.split('.')) }
}

enum class FirestoreErrorCode { UNAVAILABLE }

class FirestoreException(message: String, @JvmField val code: FirestoreErrorCode) : Exception(message)

class PersistentCacheSettings

class SetOptionsValue(@JvmField val merge: Boolean, @JvmField val fieldPaths: List<*>?) {
    companion object {
        @JvmField val merge = SetOptionsValue(true, null)
        @JvmField val overwrite = SetOptionsValue(false, null)
        @JvmStatic fun mergeFieldPaths(fields: List<*>) = SetOptionsValue(true, fields)
    }
}

// Stand-in for Firebase Firestore SDK mutation model classes; the SDK is not served.
package app.mutation

open class Mutation(@JvmField val key: Any?)

class PatchMutation(key: Any?, @JvmField val data: Any?, @JvmField val fieldMask: Any?, @JvmField val precondition: WritePrecondition, @JvmField val transforms: Any?) : Mutation(key)

class DeleteMutation(key: Any?, @JvmField val precondition: WritePrecondition) : Mutation(key)

class SetMutation(key: Any?, @JvmField val data: Any?, @JvmField val options: Any?) : Mutation(key)

/**
 * Only the exists flag is kept here; Firestore's Precondition can also require an update time.
 */
class WritePrecondition(@JvmField val exists: Boolean?) {
    companion object {
        @JvmField val none = WritePrecondition(null)
        @JvmStatic fun exists(exists: Boolean) = WritePrecondition(exists)
    }
}

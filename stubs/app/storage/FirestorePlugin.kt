// Stand-in for the FlutterFire cloud_firestore plugin's Pigeon messages and instance registry; the plugin is not served.
package app.storage

import com.google.firebase.firestore.FirebaseFirestore

class FirestoreHost(@JvmField val appName: String)

object FirestoreRegistry {
    private val instances = HashMap<String, FirebaseFirestore>()
    /**
     * Creates a bare instance per app name; the SDK gets one from FirebaseFirestore.getInstance
     * for the named app.
     */
    @JvmStatic @Synchronized fun getFirestore(host: FirestoreHost): FirebaseFirestore = instances.getOrPut(host.appName) { FirebaseFirestore() }
}

class SetOptionsRequest(@JvmField val merge: Boolean?, @JvmField val mergeFields: List<*>?)

class FirestoreUpdateRequest(
    @JvmField val path: String,
    @JvmField val data: Map<Any?, Any?>?,
    @JvmField val options: SetOptionsRequest,
    @JvmField val source: Any?,
    @JvmField val serverTimestampBehavior: Any?
)

class WriteOperation(@JvmField val type: Type?, @JvmField val path: String?, @JvmField val data: Map<Any?, Any?>?, @JvmField val options: SetOptionsRequest?) {
    enum class Type { GET, UPDATE, SET, DELETE }
}

enum class PersistenceCacheIndexRequest { ENABLE_INDEX_AUTO_CREATION, DISABLE_INDEX_AUTO_CREATION, DELETE_ALL_INDEXES }

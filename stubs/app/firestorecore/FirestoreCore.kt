// Stand-in for Firebase Firestore SDK core classes (client, sync engine, remote store, persistence, listeners); the SDK is not served.
package app.firestorecore

import app.dispatch.TargetStore
import app.firestore.FirestoreException
import app.firestoreutil.AsyncQueueRef
import java.util.function.Supplier

class WatchTarget(@JvmField val path: String)

class Persistence {
    class ReferenceDelegate { @JvmField var sequenceNumber = 0L; fun currentSequenceNumber(): Long = sequenceNumber }
    @JvmField val delegate = ReferenceDelegate()
    fun referenceDelegate(): ReferenceDelegate = delegate
    @Synchronized fun runTransaction(label: String, work: Supplier<*>): Any? = work.get()
}

class RemoteStore {
    @JvmField var networkEnabled = false
    @JvmField var datastore: Any? = null
    /**
     * Empty in this stub; Firestore's remote store sends queued mutations to the backend in this
     * method.
     */
    fun fillWritePipeline() {}
}

class SyncEngine(@JvmField val localStore: TargetStore, @JvmField val remoteStore: RemoteStore) {
    @JvmField val pendingWriteCallbacks = HashMap<Any?, Any?>()
    @JvmField var currentUser: Any? = null
    /**
     * Never fails in this stub, while Firestore's sync engine asserts here that its callback has
     * been set.
     */
    fun assertCallback(method: String) {}
    fun emitNewSnapsAndNotifyLocalStore(changes: Any?, remoteEvent: Any?) {}
}

class FirestoreClient(@JvmField val asyncQueue: AsyncQueueRef, @JvmField val syncEngine: SyncEngine) {
    @JvmField val remoteStore = syncEngine.remoteStore
    @JvmField var indexAutoCreationEnabled = false
    @JvmField var terminated = false
    fun setIndexAutoCreationEnabled(enabled: Boolean) { indexAutoCreationEnabled = enabled }
    fun verifyNotTerminated() = check(!terminated) { "The client has already been terminated" }
}

class ClientTask(@JvmField val client: FirestoreClient, @JvmField val kind: Int) : Runnable {
    override fun run() {}
}

class ListenerRegistration(@JvmField val listener: Listener) {
    fun interface Listener { fun onEvent(value: Any?, error: FirestoreException?) }
    @Volatile @JvmField var muted = false
}

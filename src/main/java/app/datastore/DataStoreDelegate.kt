/*
 * A property delegate, used on a Context, that builds one PreferenceDataStore on first read and
 * returns that same instance on every later read. The first read takes the application context from the
 * receiver, calls produceMigrations with it and combines the migrations, corruption handler and
 * scope into the stored object. Reads that find a stored value skip the lock; only the first reads
 * contend for it.
 */
package app.datastore

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlin.reflect.KProperty

class DataStoreDelegate(
    val name: String,
    val corruptionHandler: datastore.ReplaceFileCorruptionHandler?,
    val produceMigrations: (Context) -> List<Any>,
    val scope: CoroutineScope,
) {

    /**
     * Volatile so that a store published by one thread is seen by the lock-free fast path on other
     * threads.
     */
    @Volatile var store: datastore.PreferenceDataStore? = null
    val lock = Any()

    operator fun getValue(thisRef: Context, property: KProperty<*>): datastore.PreferenceDataStore {
        val current = store
        if (current != null) {
            return current
        }

        return synchronized(lock) {
            // Checked again under the lock: two threads can both see null above, and only the
            // first may build, so the second returns the same instance.
            if (store == null) {
                // The application context is used so that the stored object does not hold on to
                // whichever Context first read the property.
                val applicationContext = thisRef.applicationContext
                val handler = corruptionHandler
                val migrations = produceMigrations(applicationContext)
                val dataScope = scope
                val produceFile = datastore.PreferencesFileProducer(2, applicationContext, this)
                val sharedStorageState = datastore.FileStorage.sharedStorageState
                val serializer = datastore.PreferencesFileSerializer
                val fileProducer = datastore.CheckedFileProducer(produceFile, 5)
                val coordinator = datastore.CoordinatorProducer
                val storage = datastore.FileStorage(serializer, coordinator, fileProducer)
                // When no corruption handler was supplied, a fixed NoOpCorruptionHandler is used in its place.
                val resolvedHandler: datastore.CorruptionHandler = handler ?: datastore.NoOpCorruptionHandler(27, false)
                val initTasks = listOf(datastore.DataStoreBlock(migrations, null, 6))
                val dataStore = datastore.DataStoreImpl(storage, initTasks, resolvedHandler, dataScope)
                val preferencesStore = datastore.PreferenceDataStore(dataStore)
                store = datastore.PreferenceDataStore(preferencesStore)
            }
            // Never null here, because it was either already set or assigned just above while
            // holding the lock.
            store!!
        }
    }
}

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
    val corruptionHandler: v9.ReplaceFileCorruptionHandler?,
    val produceMigrations: (Context) -> List<Any>,
    val scope: CoroutineScope,
) {

    /**
     * Volatile so that a store published by one thread is seen by the lock-free fast path on other
     * threads.
     */
    @Volatile var store: q0.PreferenceDataStore? = null
    val lock = Any()

    operator fun getValue(thisRef: Context, property: KProperty<*>): q0.PreferenceDataStore {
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
                val produceFile = f4.PreferencesFileProducer(2, applicationContext, this)
                val sharedStorageState = m0.FileStorage.sharedStorageState
                val serializer = q0.PreferencesFileSerializer
                val fileProducer = androidx.lifecycle.CheckedFileProducer(produceFile, 5)
                val coordinator = m0.CoordinatorProducer
                val storage = m0.FileStorage(serializer, coordinator, fileProducer)
                // When no corruption handler was supplied, a fixed NoOpCorruptionHandler is used in its place.
                val resolvedHandler: m0.CorruptionHandler = handler ?: ge.NoOpCorruptionHandler(27, false)
                val initTasks = listOf(aa.DataStoreBlock(migrations, null, 6))
                val dataStore = m0.DataStoreImpl(storage, initTasks, resolvedHandler, dataScope)
                val preferencesStore = q0.PreferenceDataStore(dataStore)
                store = q0.PreferenceDataStore(preferencesStore)
            }
            // Never null here, because it was either already set or assigned just above while
            // holding the lock.
            store!!
        }
    }
}

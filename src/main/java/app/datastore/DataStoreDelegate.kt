/*
 * A property delegate, used on a Context, that builds one q0.d_2 on first read and returns that
 * same instance on every later read. The first read takes the application context from the
 * receiver, calls produceMigrations with it and combines the migrations, corruption handler and
 * scope into the stored object. Reads that find a stored value skip the lock; only the first reads
 * contend for it.
 */
package app.datastore

import android.content.Context
import kotlin.reflect.KProperty

class DataStoreDelegate(
    val name: String,
    val corruptionHandler: v9.c_2?,
    val produceMigrations: (Context) -> List<Any>,
    val scope: ff.a0_2,
) {

    /**
     * Volatile so that a store published by one thread is seen by the lock-free fast path on other
     * threads.
     */
    @Volatile var store: q0.d_2? = null
    val lock = Any()

    operator fun getValue(thisRef: Context, property: KProperty<*>): q0.d_2 {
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
                val produceFile = f4.j_2(2, applicationContext, this)
                val sharedStorageState = m0.h0_2.d
                val serializer = q0.h.a
                val fileProducer = androidx.lifecycle.o0_2(produceFile, 5)
                val coordinator = m0.g0_2.b
                val storage = m0.h0_2(serializer, coordinator, fileProducer)
                // When no corruption handler was supplied, a fixed ge.c_2 is used in its place.
                val resolvedHandler: m0.c_2 = handler ?: ge.c_2(27, false)
                val initTasks = a.a_2.K(aa.d_2(migrations, null, 6))
                val dataStore = m0.d0_2(storage, initTasks, resolvedHandler, dataScope)
                val preferencesStore = q0.d_2(dataStore)
                store = q0.d_2(preferencesStore)
            }
            // Never null here, because it was either already set or assigned just above while
            // holding the lock.
            store!!
        }
    }
}

/*
 * Builds a store named storeName through a Context extension delegate wired to two StoreCallbacks
 * (codes 0 and 1); saveSnapshot hands the snapshot and this instance to runBlocking.
 */
package app.settings

import android.content.Context
import coroutines.BlockingRunner
import datastore.DataStoreBlock

class SettingsStore(context: Context, val storeName: String) {

    val threadState = ThreadLocal<Boolean>()

    private val Context.dataStore by datastore.DataStoreDelegates.preferencesDataStore(storeName, datastore.ReplaceFileCorruptionHandler(StoreCallbacks(this, 0), 18), StoreCallbacks(this, 1), 8)

    val store: datastore.DataStore = context.dataStore

    fun saveSnapshot(snapshot: (Any?) -> Any?) {
        BlockingRunner.runBlocking(DataStoreBlock(this, snapshot, null, 10)) as datastore.MutablePreferences
    }
}

// Stands in for datastore's preferencesDataStore delegate with the default scope.
package datastore

import android.content.Context
import app.datastore.DataStoreDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * mask is ignored, so no defaults replace the given arguments.
 */
object DataStoreDelegates {
    @JvmStatic fun preferencesDataStore(name: String, handler: ReplaceFileCorruptionHandler?, produceMigrations: (Context) -> List<Any>, mask: Int) =
        DataStoreDelegate(name, handler, produceMigrations, CoroutineScope(Dispatchers.IO + SupervisorJob()))
}

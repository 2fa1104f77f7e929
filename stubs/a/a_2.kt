// Stands in for a merged static utility: K is kotlin listOf, U is datastore preferencesDataStore with the default scope.
package a

import android.content.Context
import app.datastore.DataStoreDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object a_2 {
    @JvmStatic fun K(element: Any?): List<Any?> = listOf(element)
    @JvmStatic fun U(name: String, handler: v9.c_2?, produceMigrations: (Context) -> List<Any>, mask: Int) =
        DataStoreDelegate(name, handler, produceMigrations, CoroutineScope(Dispatchers.IO + SupervisorJob()))
}

// Stands in for the settings store's datastore callbacks: kind 0 the corruption fallback, kind 1 the migrations producer.
package app.settings

import android.content.Context

class StoreCallbacks(@JvmField val store: SettingsStore, @JvmField val kind: Int) : (Context) -> List<Any> {
    override fun invoke(context: Context): List<Any> = listOf(androidx.datastore.preferences.SharedPreferencesMigration(context, store.storeName))
}

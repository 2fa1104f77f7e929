// Stands in for androidx.datastore.preferences.core.MutablePreferences (its constructor is internal to datastore).
package datastore

class MutablePreferences(@JvmField val map: MutableMap<PreferencesKey, Any?>, @JvmField val frozen: Boolean) {
    fun asMap(): Map<PreferencesKey, Any?> = map
    fun set(key: PreferencesKey, value: Any?) { map[key] = value }
}

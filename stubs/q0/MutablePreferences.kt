// Stands in for androidx.datastore.preferences.core.MutablePreferences (its constructor is internal to datastore).
package q0

class MutablePreferences(@JvmField val map: MutableMap<e_2, Any?>, @JvmField val frozen: Boolean) {
    fun asMap(): Map<e_2, Any?> = map
    fun set(key: e_2, value: Any?) { map[key] = value }
}

/*
 * Copies entries from prefs into a new MutablePreferences built from currentData. Only keys absent from
 * currentData are copied, so values already present are never overwritten. For example, if
 * currentData holds "a" and prefs holds "a" and "b", only "b" is added. When prefs.keySet is null every
 * key is a candidate; otherwise only keys it contains are.
 */
package app.datastore

class SharedPrefsMigration(
    private val prefs: datastore.SharedPreferencesView,
    private val currentData: datastore.MutablePreferences,
) {

    suspend operator fun invoke(): datastore.MutablePreferences {
        val existingKeys = currentData.asMap().keys.map { it.name }

        val allPrefs = prefs.prefs.all
            .filterKeys { key -> prefs.keySet?.contains(key) ?: true }
            .mapValues { (_, value) -> if (value is Set<*>) value.toSet() else value }
            .filterKeys { key -> key !in existingKeys }

        val mutablePrefs = datastore.MutablePreferences(currentData.asMap().toMutableMap(), false)

        allPrefs.forEach { (key, value) ->
            when (value) {
                is Boolean -> mutablePrefs.set(datastore.PreferencesKeys.booleanKey(key), value)
                is Float -> mutablePrefs.set(datastore.PreferencesKey(key), value)
                is Int -> mutablePrefs.set(datastore.PreferencesKey(key), value)
                is Long -> mutablePrefs.set(datastore.PreferencesKeys.longKey(key), value)
                is String -> mutablePrefs.set(datastore.PreferencesKeys.stringKey(key), value)
                is Set<*> -> {
                    @Suppress("UNCHECKED_CAST")
                    mutablePrefs.set(
                        datastore.PreferencesKeys.stringSetKey(key),
                        value as Set<String>
                    )
                }
            }
        }

        return datastore.MutablePreferences(
            mutablePrefs.asMap().toMutableMap(),
            true,
        )
    }
}

/*
 * Copies entries from prefs into a new MutablePreferences built from currentData. Only keys absent from
 * currentData are copied, so values already present are never overwritten. For example, if
 * currentData holds "a" and prefs holds "a" and "b", only "b" is added. When prefs.keySet is null every
 * key is a candidate; otherwise only keys it contains are.
 */
package app.datastore

class SharedPrefsMigration(
    private val prefs: o0.SharedPreferencesView,
    private val currentData: q0.MutablePreferences,
) {

    suspend operator fun invoke(): q0.MutablePreferences {
        val existingKeys = currentData.asMap().keys.map { it.a }

        val allPrefs = prefs.prefs.all
            .filterKeys { key -> prefs.keySet?.contains(key) ?: true }
            .mapValues { (_, value) -> if (value is Set<*>) value.toSet() else value }
            .filterKeys { key -> key !in existingKeys }

        val mutablePrefs = q0.MutablePreferences(currentData.asMap().toMutableMap(), false)

        allPrefs.forEach { (key, value) ->
            when (value) {
                is Boolean -> mutablePrefs.set(r5.e_2.booleanKey(key), value)
                is Float -> mutablePrefs.set(q0.e_2(key), value)
                is Int -> mutablePrefs.set(q0.e_2(key), value)
                is Long -> mutablePrefs.set(r5.e_2.longKey(key), value)
                is String -> mutablePrefs.set(r5.e_2.stringKey(key), value)
                is Set<*> -> {
                    @Suppress("UNCHECKED_CAST")
                    mutablePrefs.set(
                        r5.e_2.stringSetKey(key),
                        value as Set<String>
                    )
                }
            }
        }

        return q0.MutablePreferences(
            mutablePrefs.asMap().toMutableMap(),
            true,
        )
    }
}

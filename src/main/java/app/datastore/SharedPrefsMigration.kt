/*
 * Copies entries from prefs into a new q0.b_2 built from currentData. Only keys absent from
 * currentData are copied, so values already present are never overwritten. For example, if
 * currentData holds "a" and prefs holds "a" and "b", only "b" is added. When prefs.keySet is null every
 * key is a candidate; otherwise only keys it contains are.
 */
package app.datastore

class SharedPrefsMigration(
    private val prefs: o0.SharedPreferencesView,
    private val currentData: q0.b_2,
) {

    suspend operator fun invoke(): q0.b_2 {
        val existingKeys = currentData.a().keys.map { it.a }

        val allPrefs = prefs.prefs.all
            .filterKeys { key -> prefs.keySet?.contains(key) ?: true }
            .mapValues { (_, value) -> if (value is Set<*>) value.toSet() else value }
            .filterKeys { key -> key !in existingKeys }

        val mutablePrefs = q0.b_2(currentData.a().toMutableMap(), false)

        allPrefs.forEach { (key, value) ->
            when (value) {
                is Boolean -> mutablePrefs.f(r5.e_2.b(key), value)
                is Float -> mutablePrefs.f(q0.e_2(key), value)
                is Int -> mutablePrefs.f(q0.e_2(key), value)
                is Long -> mutablePrefs.f(r5.e_2.H(key), value)
                is String -> mutablePrefs.f(r5.e_2.T(key), value)
                is Set<*> -> {
                    @Suppress("UNCHECKED_CAST")
                    mutablePrefs.f(
                        r5.e_2.U(key),
                        value as Set<String>
                    )
                }
            }
        }

        return q0.b_2(
            mutablePrefs.a().toMutableMap(),
            true,
        )
    }
}

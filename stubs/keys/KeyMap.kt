// Stands in for Firebase Crashlytics' KeysMap (Crashlytics is not served).
package keys

class KeyMap(private val maxEntries: Int) {
    private val keys = HashMap<String?, String?>()

    fun update(key: String?, value: String?): Boolean = keys.put(key, value) != value
}

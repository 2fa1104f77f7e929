// Stands in for datastore's PreferencesKeys (booleanKey, longKey, stringKey, stringSetKey) over the key stand-in.
package datastore

object PreferencesKeys {
    @JvmStatic fun booleanKey(name: String) = PreferencesKey(name)
    @JvmStatic fun longKey(name: String) = PreferencesKey(name)
    @JvmStatic fun stringKey(name: String) = PreferencesKey(name)
    @JvmStatic fun stringSetKey(name: String) = PreferencesKey(name)
}

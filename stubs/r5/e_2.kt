// Stands in for a merged static utility: datastore's PreferencesKeys booleanKey/longKey/stringKey/stringSetKey.
package r5

object e_2 {
    @JvmStatic fun booleanKey(name: String) = q0.e_2(name)
    @JvmStatic fun longKey(name: String) = q0.e_2(name)
    @JvmStatic fun stringKey(name: String) = q0.e_2(name)
    @JvmStatic fun stringSetKey(name: String) = q0.e_2(name)
}

// Stands in for androidx.datastore.preferences.core.Preferences.Key (its constructor is internal to datastore).
package q0

data class e_2(@JvmField val a: String)

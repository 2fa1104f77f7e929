// Stands in for androidx.datastore.preferences.core.Preferences.Key (its constructor is internal to datastore).
package datastore

data class PreferencesKey(@JvmField val name: String)

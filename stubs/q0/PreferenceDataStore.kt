// Stands in for androidx.datastore.preferences.core.PreferenceDataStore (internal to datastore).
package q0

class PreferenceDataStore(@JvmField val delegate: Any?) : m0.DataStore

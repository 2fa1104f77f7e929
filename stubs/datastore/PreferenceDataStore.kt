// Stands in for androidx.datastore.preferences.core.PreferenceDataStore (internal to datastore).
package datastore

class PreferenceDataStore(@JvmField val delegate: Any?) : DataStore

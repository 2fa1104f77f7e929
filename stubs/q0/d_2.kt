// Stands in for androidx.datastore.preferences.core.PreferenceDataStore (internal to datastore).
package q0

class d_2(@JvmField val a: Any?) : m0.h

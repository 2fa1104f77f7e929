// Stands in for androidx.datastore.preferences.core.PreferencesFileSerializer (internal to datastore).
package datastore

object PreferencesFileSerializer

// Stands in for androidx.datastore.preferences.core.PreferencesFileSerializer (internal to datastore).
package q0

object PreferencesFileSerializer

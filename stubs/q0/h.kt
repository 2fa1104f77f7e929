// Stands in for androidx.datastore.preferences.core.PreferencesFileSerializer (internal to datastore).
package q0

object h { @JvmField val a: h = this }

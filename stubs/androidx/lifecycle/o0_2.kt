// Stands in for PreferenceDataStoreFactory's produceFile check lambda (androidx.datastore.preferences.core internal).
package androidx.lifecycle

class o0_2(@JvmField val a: Any?, @JvmField val kind: Int)

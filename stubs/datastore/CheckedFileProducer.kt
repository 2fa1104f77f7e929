// Stands in for PreferenceDataStoreFactory's produceFile check lambda (androidx.datastore.preferences.core internal).
package datastore

class CheckedFileProducer(@JvmField val produceFile: Any?, @JvmField val kind: Int)

// Stands in for the datastore singleton delegate's produceFile lambda (androidx.datastore.preferences internal).
package datastore

class PreferencesFileProducer(@JvmField val kind: Int, @JvmField val context: Any?, @JvmField val delegate: Any?)

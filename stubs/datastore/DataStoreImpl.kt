// Stands in for androidx.datastore.core.DataStoreImpl (internal to datastore).
package datastore

class DataStoreImpl(@JvmField val storage: Any?, @JvmField val initTasks: List<*>, @JvmField val corruptionHandler: CorruptionHandler, @JvmField val scope: Any?) : DataStore

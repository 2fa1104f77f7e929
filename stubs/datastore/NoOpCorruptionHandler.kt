// Stands in for androidx.datastore.core.handlers.NoOpCorruptionHandler (internal to datastore).
package datastore

class NoOpCorruptionHandler(@JvmField val kind: Int, @JvmField val a: Boolean) : CorruptionHandler

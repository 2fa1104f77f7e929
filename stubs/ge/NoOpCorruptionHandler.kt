// Stands in for androidx.datastore.core.handlers.NoOpCorruptionHandler (internal to datastore).
package ge

class NoOpCorruptionHandler(@JvmField val kind: Int, @JvmField val a: Boolean) : m0.CorruptionHandler

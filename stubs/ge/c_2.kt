// Stands in for androidx.datastore.core.handlers.NoOpCorruptionHandler (internal to datastore).
package ge

class c_2(@JvmField val kind: Int, @JvmField val a: Boolean) : m0.c_2

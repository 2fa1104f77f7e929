// Stands in for androidx.datastore.core.DataStoreImpl (internal to datastore).
package m0

class d0_2(@JvmField val a: Any?, @JvmField val b: List<*>, @JvmField val c: c_2, @JvmField val d: Any?) : h

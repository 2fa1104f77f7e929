// Stands in for androidx.datastore.core.handlers.ReplaceFileCorruptionHandler over the internal CorruptionHandler.
package v9

class c_2(@JvmField val a: Any?, @JvmField val kind: Int) : m0.c_2

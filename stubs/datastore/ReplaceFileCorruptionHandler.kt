// Stands in for androidx.datastore.core.handlers.ReplaceFileCorruptionHandler over the internal CorruptionHandler.
package datastore

class ReplaceFileCorruptionHandler(@JvmField val produceNewData: Any?, @JvmField val kind: Int) : CorruptionHandler

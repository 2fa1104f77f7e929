// Stands in for androidx.datastore.core.handlers.ReplaceFileCorruptionHandler over the internal CorruptionHandler.
package v9

class ReplaceFileCorruptionHandler(@JvmField val produceNewData: Any?, @JvmField val kind: Int) : m0.CorruptionHandler

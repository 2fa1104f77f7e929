// Stands in for androidx.datastore.core.FileStorage as built with the internal preferences serializer.
package datastore

class FileStorage(@JvmField val serializer: Any?, @JvmField val coordinatorProducer: Any?, @JvmField val produceFile: Any?) {
    companion object { @JvmField val sharedStorageState = Any() }
}

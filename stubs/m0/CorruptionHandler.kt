// Stands in for androidx.datastore.core.CorruptionHandler (internal to datastore).
package m0

interface CorruptionHandler

// Stands in for androidx.datastore.core.CorruptionHandler (internal to datastore).
package datastore

interface CorruptionHandler

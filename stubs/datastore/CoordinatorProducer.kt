// Stands in for FileStorage's default coordinator producer (androidx.datastore.core internal).
package datastore

object CoordinatorProducer

// Stands in for FileStorage's default coordinator producer (androidx.datastore.core internal).
package m0

object CoordinatorProducer

// Stands in for FileStorage's default coordinator producer (androidx.datastore.core internal).
package m0

object g0_2 { @JvmField val b: g0_2 = this }

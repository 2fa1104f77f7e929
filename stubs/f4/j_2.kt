// Stands in for the datastore singleton delegate's produceFile lambda (androidx.datastore.preferences internal).
package f4

class j_2(@JvmField val kind: Int, @JvmField val a: Any?, @JvmField val b: Any?)

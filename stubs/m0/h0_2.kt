// Stands in for androidx.datastore.core.FileStorage as built with the internal preferences serializer.
package m0

class h0_2(@JvmField val a: Any?, @JvmField val b: Any?, @JvmField val c: Any?) {
    companion object { @JvmField val d = Any() }
}

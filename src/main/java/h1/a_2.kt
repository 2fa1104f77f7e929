/*
 * The shrunk media3 Log as StorageHelper calls it: n logs at error level.
 */
package h1

object a_2 {
    @JvmStatic fun n(tag: String, message: String) = androidx.media3.common.util.Log.e(tag, message)
}

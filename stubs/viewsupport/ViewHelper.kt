// Stands in for androidx.core ViewCompat's cached reflection field, read by the merged list runnables.
package viewsupport

object ViewHelper {
    @JvmField var cachedField: Any? = null
}

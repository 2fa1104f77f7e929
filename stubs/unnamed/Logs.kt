// Stands in for Firebase Auth's error-log wrapper (Firebase Auth is not served).
package unnamed

import android.util.Log

object Logs {
    fun log(prefix: String, message: String?, tag: String) { Log.e(tag, prefix + message) }
}

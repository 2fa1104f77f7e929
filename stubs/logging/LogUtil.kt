// Stand-in for datatransport's Logging helper (its tag builder is private in the served library).
package logging

import android.util.Log

object LogUtil {
    @JvmStatic fun tag(name: String): String = name
    @JvmStatic fun error(error: Throwable, name: String, message: String) { Log.e(tag(name), message, error) }
    @JvmStatic fun debug(name: String, message: String, arg: Any?) { Log.d(tag(name), String.format(message, arg)) }
}

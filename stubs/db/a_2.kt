// Stands in for Flutter's KeyboardManager.Responder.OnKeyEventHandledCallback (onKeyEventHandled) and a Firebase Auth context hook (o); neither is served.
package db

import android.content.Context

interface a_2 {
    fun onKeyEventHandled(handled: Boolean)
    companion object { @JvmStatic fun o(context: Context?) {} }
}

// Stands in for the Flutter embedding's ActivityPluginBinding (not served).
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry

/**
 * onActivityResult stops at the first listener returning true; Flutter calls every listener.
 */
class ActivityPluginBinding(val activity: Activity) {
    private val resultListeners = LinkedHashSet<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) { resultListeners.add(listener) }

    fun removeActivityResultListener(listener: PluginRegistry.ActivityResultListener) { resultListeners.remove(listener) }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        resultListeners.toList().any { it.onActivityResult(requestCode, resultCode, data) }
}

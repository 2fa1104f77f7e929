// Stands in for the Flutter embedding's ActivityAware plugin interface (not served).
package activityplugins

import io.flutter.embedding.engine.h

interface ActivityAwarePlugin {
    fun onAttachedToActivity(binding: h?)

    fun onReattachedToActivityForConfigChanges(binding: h?)

    fun onDetachedFromActivity()
}

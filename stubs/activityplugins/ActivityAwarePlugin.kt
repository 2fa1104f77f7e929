// Stands in for the Flutter embedding's ActivityAware plugin interface (not served).
package activityplugins

import io.flutter.embedding.engine.FlutterEngineActivityPluginBinding

interface ActivityAwarePlugin {
    fun onAttachedToActivity(binding: FlutterEngineActivityPluginBinding?)

    fun onReattachedToActivityForConfigChanges(binding: FlutterEngineActivityPluginBinding?)

    fun onDetachedFromActivity()
}

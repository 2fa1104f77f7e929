// Stands in for the Flutter embedding's ActivityAware plugin interface (not served).
package io.flutter.embedding.engine.plugins.activity

import io.flutter.embedding.engine.FlutterEngineActivityPluginBinding

interface ActivityAware {
    fun onAttachedToActivity(binding: FlutterEngineActivityPluginBinding?)

    fun onReattachedToActivityForConfigChanges(binding: FlutterEngineActivityPluginBinding?)

    fun onDetachedFromActivity()
}

// Stands in for the Flutter embedding's FlutterPlugin and its FlutterPluginBinding (not served).
package io.flutter.embedding.engine.plugins

fun interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding?)

    class FlutterPluginBinding
}

// Stands in for the Flutter embedding's FlutterPlugin and its FlutterPluginBinding (not served).
package plugins

fun interface EnginePlugin {
    fun onAttachedToEngine(binding: EnginePluginBinding?)
}

class EnginePluginBinding

// Stands in for the Flutter embedding's PlatformViewRegistry (not served): view type to factory.
package io.flutter.plugin.platform

class PlatformViewRegistry {
    val factories = HashMap<String, PlatformViewFactory>()

    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean =
        factories.putIfAbsent(viewTypeId, factory) == null
}

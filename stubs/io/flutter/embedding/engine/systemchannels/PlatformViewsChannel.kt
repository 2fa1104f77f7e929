// Stands in for the Flutter embedding's PlatformViewsChannel (handler slot on the Dart executor; not served).
package io.flutter.embedding.engine.systemchannels

class PlatformViewsChannel(dartExecutor: Any?) {
    @JvmField var handler: Any? = null
}

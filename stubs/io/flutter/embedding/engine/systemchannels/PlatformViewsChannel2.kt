// Stands in for the Flutter embedding's PlatformViewsChannel2 (handler slot on the Dart executor; not served).
package io.flutter.embedding.engine.systemchannels

class PlatformViewsChannel2(dartExecutor: Any?, kind: Int) {
    @JvmField var handler: Any? = null
}

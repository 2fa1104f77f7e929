// Stands in for the Flutter embedding's PlatformViewsChannel (handler slot on the Dart executor; not served).
package platformviews

class PlatformViewsBridge(dartExecutor: Any?) {
    @JvmField var handler: Any? = null
}

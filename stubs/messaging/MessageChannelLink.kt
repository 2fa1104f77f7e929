// Stands in for the Flutter embedding's PlatformViewsChannel2 (handler slot on the Dart executor; not served).
package messaging

class MessageChannelLink(dartExecutor: Any?, kind: Int) {
    @JvmField var handler: Any? = null
}

// Stands in for the Flutter embedding's BasicMessageChannel (not served); only the key-event responder sends on one.
package io.flutter.plugin.common

class BasicMessageChannel<T>(@JvmField val messenger: BinaryMessenger, @JvmField val name: String) {
    fun interface Reply<T> { fun reply(reply: T?) }
    fun send(message: T?, callback: Reply<T>?) {}
}

// Stands in for Flutter's KeyEventChannel (not served): channel is its key-event message channel.
package a3

class KeyEventChannel(@JvmField val channel: Any?)

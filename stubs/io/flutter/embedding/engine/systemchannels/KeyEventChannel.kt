// Stands in for Flutter's KeyEventChannel (not served): channel is its key-event message channel.
package io.flutter.embedding.engine.systemchannels

class KeyEventChannel(@JvmField val channel: Any?)

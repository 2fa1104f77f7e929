// Stands in for Flutter's KeyEventChannel (not served): b is its key-event message channel.
package a3

class w_2(@JvmField val b: Any?)

// Stands in for Tink's internal SerializationRegistry (its parser map is private).
package tink

class SerializationRegistry(@JvmField val keyParserMap: Map<Any?, Any?>)

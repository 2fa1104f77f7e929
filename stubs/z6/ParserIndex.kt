// Stands in for Tink's internal SerializationRegistry.ParserIndex (package-private).
package z6

data class ParserIndex(val serializationClass: Class<*>, val objectIdentifier: Any?)

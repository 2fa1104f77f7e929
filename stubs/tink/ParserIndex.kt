// Stands in for Tink's internal SerializationRegistry.ParserIndex (package-private).
package tink

data class ParserIndex(val serializationClass: Class<*>, val objectIdentifier: Any?)

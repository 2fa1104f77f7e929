// Stands in for Tink's internal SerializationRegistry.ParserIndex (package-private).
package z6

data class e0_2(val serializationClass: Class<*>, val objectIdentifier: Any?)

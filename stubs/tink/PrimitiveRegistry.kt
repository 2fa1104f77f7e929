// Stands in for Tink's internal PrimitiveRegistry (its wrapper map is private).
package tink

class PrimitiveRegistry(@JvmField val primitiveWrapperMap: Map<Any?, Any?>)

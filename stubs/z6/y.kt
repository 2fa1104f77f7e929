// Stands in for Tink's internal PrimitiveRegistry (its wrapper map is private).
package z6

class y(@JvmField val b: Map<Any?, Any?>)

// Stands in for Tink's internal SerializationRegistry (its parser map is private).
package z6

class g0_2(@JvmField val b: Map<Any?, Any?>)

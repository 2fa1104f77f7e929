// Stands in for Tink's PrimitiveWrapper in the two-argument form the keyset handle calls.
package z6

interface z_2 { fun b(handle: Any?, factory: Any?): Any? }

// Stands in for Tink's PrimitiveWrapper in the two-argument form the keyset handle calls.
package z6

interface PrimitiveWrapper { fun wrap(handle: Any?, factory: Any?): Any? }

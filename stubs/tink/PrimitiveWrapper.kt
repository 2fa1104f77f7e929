// Stands in for Tink's PrimitiveWrapper in the two-argument form the keyset handle calls.
package tink

interface PrimitiveWrapper { fun wrap(handle: Any?, factory: Any?): Any? }

// Stands in for Tink's internal MutablePrimitiveRegistry (its registry reference is private).
package tink

import java.util.concurrent.atomic.AtomicReference

class MutablePrimitiveRegistry {
    @JvmField val registry = AtomicReference(PrimitiveRegistry(HashMap()))
    companion object { @JvmField val globalInstance = MutablePrimitiveRegistry() }
}

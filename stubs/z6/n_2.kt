// Stands in for Tink's internal MutablePrimitiveRegistry (its registry reference is private).
package z6

import java.util.concurrent.atomic.AtomicReference

class n_2 {
    @JvmField val a = AtomicReference(y(HashMap()))
    companion object { @JvmField val b = n_2() }
}

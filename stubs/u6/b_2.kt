// Stands in for Tink's GlobalTinkFlags (the flag's AtomicBoolean is private in TinkFlagImpl).
package u6

import java.util.concurrent.atomic.AtomicBoolean

object b_2 {
    class Flag(@JvmField val a: AtomicBoolean)
    @JvmField val a = Flag(AtomicBoolean(false))
}

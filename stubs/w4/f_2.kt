// Stand-in for the datatransport work initializer's critical-section lambda (merged class).
package w4

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard

class f_2(@JvmField val target: Any?, @JvmField val kind: Int) : SynchronizationGuard.CriticalSection<Any?> {
    override fun execute(): Any? = null
}

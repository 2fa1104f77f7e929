// Stand-in for the datatransport work initializer's critical-section lambda (merged class).
package datatransport

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard

class WorkInitializerSection(@JvmField val target: Any?, @JvmField val kind: Int) : SynchronizationGuard.CriticalSection<Any?> {
    override fun execute(): Any? = null
}

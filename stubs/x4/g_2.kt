// Stand-in for datatransport's event store as a SynchronizationGuard (runs a critical section).
package x4

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard

class g_2 : y4.c_2 {
    @Synchronized fun o(section: SynchronizationGuard.CriticalSection<*>): Any? = section.execute()
}

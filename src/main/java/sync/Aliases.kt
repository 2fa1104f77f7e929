package sync
typealias GuardedWork = com.google.android.datatransport.runtime.synchronization.SynchronizationGuard.CriticalSection<Any?>

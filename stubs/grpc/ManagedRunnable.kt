// Stand-in for gRPC SynchronizationContext's managed runnable state (cancelled, started); package-private in the served library.
package grpc

class ManagedRunnable(@JvmField val task: Runnable) {
    @JvmField var isCancelled = false
    @JvmField var hasStarted = false
}

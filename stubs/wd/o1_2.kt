// Stand-in for gRPC SynchronizationContext's managed runnable state (cancelled, started); package-private in the served library.
package wd

class o1_2(@JvmField val task: Runnable) {
    @JvmField var c = false
    @JvmField var b = false
}

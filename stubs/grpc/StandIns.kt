// Stand-in for gRPC internals the merged runnable reaches (scheduled-handle owner, serializing executor, merged runnable); private in the served library.
package grpc

class ScheduledHandleOwner {
    class ScheduledHandle(@JvmField val runnable: ManagedRunnable) { fun cancel() { runnable.isCancelled = true } }
    @JvmField var handle: ScheduledHandle? = null
    @JvmField var c: Any? = null
}

class g3_2 { fun e() {} }

class n4_2(@JvmField val b: Inner) {
    fun interface Exec { fun a(task: Runnable) }
    class Inner(@JvmField val e: Exec)
}

class l4_2(@JvmField val inner: n4_2.Inner, @JvmField val kind: Int) : Runnable {
    override fun run() {}
}

// Stand-in for gRPC internals the merged runnable reaches (scheduled-handle owner, serializing executor, merged runnable); private in the served library.
package yd

import wd.o1_2

class h {
    class Handle(@JvmField val b: o1_2) { fun e() { b.c = true } }
    @JvmField var d: Handle? = null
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

// Stand-in for an unidentified media3 common-util listener holder bound to one thread.
package h1

class r_2(@JvmField val a: Thread) {
    @JvmField val events = ArrayList<Pair<Int, Any>>()
    fun f(flag: Int, event: Any) { events.add(flag to event) }
}

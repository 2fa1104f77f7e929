// Stand-in for the Flutter embedding's DartMessenger serial task queue (not served).
package xc

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class h(@JvmField val a: Executor) {
    @JvmField val b = ConcurrentLinkedQueue<Runnable>()
    @JvmField val c = AtomicBoolean(false)
}

// Stand-in for the Flutter embedding's DartMessenger serial task queue (not served).
package io.flutter.embedding.engine.dart

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class DartMessenger {
    class SerialTaskQueue(@JvmField val executor: Executor) {
        @JvmField val queue = ConcurrentLinkedQueue<Runnable>()
        @JvmField val isRunning = AtomicBoolean(false)
    }
}

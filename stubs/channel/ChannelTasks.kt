// Stands in for gRPC-core internals (InternalSubchannel, ManagedChannelImpl, RetriableStream, DelayedClientCall) and unidentified library runnables whose members are private.
package channel

import io.grpc.Status
import io.grpc.internal.ManagedClientTransport
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

class DelegatingTask {
    lateinit var delegate: Delegate

    fun interface Delegate {
        fun drain()
    }
}

fun interface DeferredAction {
    fun perform()
}

class SubchannelRef {
    @JvmField var subchannel: Any? = null
}

class Subchannel {
    @JvmField var pendingTransport = AtomicReference<ManagedClientTransport>().get()
    @JvmField var shutdownHandle: Any? = null
    lateinit var executor: Executor
}

class ManagedChannel {
    @JvmField val idleTimer = Rescheduler()
    @JvmField var hasPendingWork = false
    @JvmField val delayedTransport = DelayedTransport()

    /**
     * Does nothing, while ManagedChannelImpl's idle mode shuts down its name resolver and load
     * balancer.
     */
    fun enterIdle() {}

    class DelayedTransport {
        fun reprocess() {}
    }

    companion object {
        /**
         * Lacks the description gRPC's ManagedChannelImpl attaches to its shutdown status; only
         * the UNAVAILABLE code matches.
         */
        @JvmField val SHUTDOWN_STATUS: Status = Status.UNAVAILABLE
    }
}

class IdleTimerTask(@JvmField val channel: ManagedChannel)

class SubchannelShutdownTask(@JvmField val subchannel: Subchannel)

class SubchannelStatusTask(subchannel: Subchannel, status: Status, kind: Int) : Runnable {
    override fun run() {}
}

class Rescheduler {
    @JvmField var pendingTask: Any? = null
    @JvmField val state = State()

    fun schedule() {}

    fun cancel() {}

    class State {
        fun isEnabled(): Boolean = false
    }
}

class ListenerTask {
    @JvmField var listener: Any? = null
}

class StreamController {
    @JvmField var cancelled = false
    @JvmField val scheduler = Scheduler()

    fun drain(substream: Any?) {}

    class Scheduler {
        fun release() {}
    }

    companion object {
        @JvmField val METADATA_KEY: Any? = null
    }
}

class StreamTask {
    lateinit var context: Context
    @JvmField var substream: Any? = null

    class Context {
        @JvmField var stream: Any? = null
    }
}

// Stand-in for Firebase Firestore SDK internals (local store, target data, gRPC call setup, analytics callback); the SDK is not served.
package app.dispatch

import androidx.media3.common.Format
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import app.firestorecore.Persistence
import app.firestorecore.WatchTarget
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.MethodDescriptor

class TargetStore(@JvmField val persistence: Persistence) {
    class IdGenerator(@JvmField var nextId: Int)
    /**
     * Only stores the data keyed by target id; Firestore's target cache also raises its highest
     * target id and sequence number when adding.
     */
    class Cache { @JvmField val targets = HashMap<Int, TargetData>(); fun addTargetData(data: TargetData) { targets[data.targetId] = data } }
    @JvmField val targetIdGenerator = IdGenerator(2)
    @JvmField val targetCache = Cache()
}

class TargetAllocation {
    @JvmField var targetId = 0
    @JvmField var targetData: TargetData? = null
}

class TargetData(@JvmField val target: WatchTarget, @JvmField val targetId: Int, @JvmField val sequenceNumber: Long, @JvmField val purpose: QueryPurpose)

/**
 * Only LISTEN is defined in this stub; Firestore's QueryPurpose also has values for limbo
 * resolution and existence-filter mismatches.
 */
enum class QueryPurpose { LISTEN }

class LocalWriteResult(@JvmField val batchId: Int, @JvmField val changes: Any?)

class CallDescriptorBuilder {
    @JvmField var type: MethodDescriptor.MethodType? = null
    @JvmField var fullMethodName: String? = null
    @JvmField var sampledToLocalTracing = false
    @JvmField var requestMarshaller: MethodDescriptor.Marshaller<Any?>? = null
    @JvmField var responseMarshaller: MethodDescriptor.Marshaller<Any?>? = null
    fun build(): MethodDescriptor<Any?, Any?> = MethodDescriptor.newBuilder(requestMarshaller, responseMarshaller).setType(type).setFullMethodName(fullMethodName).setSampledToLocalTracing(sampledToLocalTracing).build()
}

class DispatchCallback(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?, @JvmField val third: Any?) :
    ListenerSet.Event<AnalyticsListener>, Continuation<Any?, Task<Any?>> {
    constructor(eventTime: AnalyticsListener.EventTime, format: Format, evaluation: DecoderReuseEvaluation?) : this(0, eventTime, format, evaluation)
    constructor(kind: Int, callProvider: Any?, descriptor: MethodDescriptor<Any?, Any?>?) : this(kind, callProvider, descriptor, null)
    override fun invoke(listener: AnalyticsListener) = listener.onVideoInputFormatChanged(first as AnalyticsListener.EventTime, second as Format, third as DecoderReuseEvaluation?)
    @Suppress("UNCHECKED_CAST")
    override fun then(task: Task<Any?>): Task<Any?> = Tasks.forResult((task.result as Channel).newCall(second as MethodDescriptor<Any?, Any?>, CallOptions.DEFAULT))
}

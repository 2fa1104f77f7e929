// Stand-in for merged library callbacks: the media3 audio input-format analytics event, the Firestore streaming-call start, and the Firestore local-write supplier (private or not served).
package app.tracks

import androidx.media3.common.Format
import androidx.media3.common.util.ListenerSet
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.analytics.AnalyticsListener
import app.dispatch.LocalWriteResult
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import io.grpc.ClientCall
import io.grpc.Metadata
import io.grpc.Status
import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Supplier

class QueuedCallback(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val third: Any?, @JvmField val kind: Int) :
    ListenerSet.Event<AnalyticsListener>, OnCompleteListener<Any?> {
    override fun invoke(listener: AnalyticsListener) = listener.onAudioInputFormatChanged(first as AnalyticsListener.EventTime, second as Format, third as DecoderReuseEvaluation?)
    @Suppress("UNCHECKED_CAST")
    override fun onComplete(task: Task<Any?>) {
        val listener = second as ClientCall.Listener<Any?>
        if (!task.isSuccessful) return listener.onClose(Status.fromThrowable(task.exception!!), Metadata())
        (task.result as ClientCall<Any?, Any?>).run { start(listener, Metadata()); sendMessage(third); halfClose(); request(1) }
    }
}

class QueuedSupplier(@JvmField val localStore: Any?, @JvmField val keys: Set<*>, @JvmField val mutations: List<*>, @JvmField val timestamp: Any?, @JvmField val kind: Int) : Supplier<Any?> {
    /**
     * Ignores the mutations and timestamp; batch ids count up from 1 in this process, whereas
     * Firestore's local store writes the batch and takes ids from its mutation queue.
     */
    override fun get(): Any? = LocalWriteResult(batchIds.incrementAndGet(), keys)
    companion object { private val batchIds = AtomicInteger() }
}

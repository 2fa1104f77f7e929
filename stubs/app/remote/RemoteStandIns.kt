// Stand-in for Firebase Firestore SDK remote classes (datastore, channel, gRPC call provider, pipeline stream observer); not served.
package app.remote

import app.firestore.FirestoreErrorCode
import app.firestore.FirestoreException
import app.firestoreutil.AsyncQueueRef
import app.pipeline.PipelineRequest
import com.google.android.gms.tasks.Task
import io.grpc.ClientCall
import io.grpc.Metadata
import io.grpc.Status

class GrpcCallProvider(@JvmField val channelTask: Task<Any?>, @JvmField val asyncQueue: AsyncQueueRef)

class FirestoreChannel(@JvmField val callProvider: GrpcCallProvider, @JvmField val asyncQueue: AsyncQueueRef)

class Datastore(@JvmField val channel: FirestoreChannel)

class PipelineStreamObserver(@JvmField val datastore: Datastore, @JvmField val request: PipelineRequest) : ClientCall.Listener<Any?>() {
    override fun onMessage(message: Any?) { request.results.add(message) }
    override fun onClose(status: Status, trailers: Metadata) {
        // Any failing status becomes UNAVAILABLE, while Firestore maps each gRPC status code to
        // its own error code.
        if (status.isOk) request.completion.setResult(request.results) else request.completion.setException(FirestoreException(status.toString(), FirestoreErrorCode.UNAVAILABLE))
    }
}

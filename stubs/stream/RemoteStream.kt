// Stands in for Firebase Firestore's remote AbstractStream and Stream.State (Firestore is not served).
package stream

import io.grpc.Status

open class RemoteStream {
    open fun isOpen(): Boolean = false

    open fun close(state: StreamState, status: Status) {}
}

enum class StreamState { Initial }

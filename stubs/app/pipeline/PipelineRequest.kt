// Stand-in for the Firebase Firestore SDK's pipeline request holder (SDK not served).
package app.pipeline

import com.google.android.gms.tasks.TaskCompletionSource

class PipelineRequest {
    @JvmField val completion = TaskCompletionSource<Any?>()
    @JvmField val results = ArrayList<Any?>()
}

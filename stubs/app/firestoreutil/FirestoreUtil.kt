// Stand-in for Firebase Firestore SDK utilities (async queue, task forwarding, update arguments); the SDK is not served.
package app.firestoreutil

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Executor

class AsyncQueueRef(@JvmField val executor: Executor) {
    fun enqueue(task: Runnable) = executor.execute(task)
}

class CompletionForwarder(@JvmField val source: TaskCompletionSource<Any?>) : Continuation<Any?, Any?> {
    override fun then(task: Task<Any?>): Any? = if (task.isSuccessful) source.setResult(task.result) else source.setException(task.exception!!)
}

object ArgumentUtils {
    @JvmStatic fun collectUpdateArguments(field: Any?, value: Any?, moreFieldsAndValues: Array<Any?>): List<Any?> = listOf(field, value) + moreFieldsAndValues
}

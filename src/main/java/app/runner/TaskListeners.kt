package app.runner

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.Executor

// Lets TaskRunnable add a completion listener typed for any result to a Task whose result type it does not know.
@Suppress("UNCHECKED_CAST")
fun Task<*>.addOnCompleteListener(executor: Executor, listener: OnCompleteListener<Any?>): Task<Any?> =
    (this as Task<Any?>).addOnCompleteListener(executor, listener)

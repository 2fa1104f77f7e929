// Stand-in for a merged library completion callback (Firebase Firestore transaction-runner completion listener among others); not served.
package callbacks

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class CompletionListener(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {}
}

// Stand-in for a merged library callback class (Firebase Firestore transaction-runner completion listener among others); not served.
package b9

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class o_2(@JvmField val kind: Int, @JvmField val first: Any?, @JvmField val second: Any?) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {}
}

// Stand-in for the Firebase Functions SDK's HttpsCallableReference; the SDK is not served, so a call fails.
package app.https

import app.callable.FunctionsCallOptions
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.functions.FirebaseFunctions
import java.net.URL

class FunctionsCallable(@JvmField val functions: FirebaseFunctions, @JvmField val name: String?, @JvmField val url: URL?, @JvmField val options: FunctionsCallOptions) {
    constructor(functions: FirebaseFunctions, name: String, options: FunctionsCallOptions) : this(functions, name, null, options)
    constructor(functions: FirebaseFunctions, url: URL, options: FunctionsCallOptions) : this(functions, null, url, options)
    fun call(data: Any?): Task<Any?> = Tasks.forException(UnsupportedOperationException("Cloud Functions is not available"))
}

// Stand-in for Firebase Auth SDK multi-factor classes (session, resolver, sign-in result, TOTP secret); the SDK is not served.
package authimpl

import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FactorSession(@JvmField val pendingToken: String?)

class ResolverRecord(@JvmField val appName: String, @JvmField val session: FactorSession, @JvmField val user: Any?)

class SignInResult(@JvmField val user: Any?)

class TotpSecretData(@JvmField val secretKey: String?, @JvmField val intervalSeconds: Int, @JvmField val codeLength: Int, @JvmField val algorithm: String?, @JvmField val deadline: Long)

class ResolverContinuation(@JvmField val resolver: ResolverRecord, @JvmField val kind: Int) : Continuation<Any?, Task<Any?>> {
    override fun then(task: Task<Any?>): Task<Any?> = if (task.isSuccessful) Tasks.forResult(task.result) else Tasks.forException(task.exception!!)
}

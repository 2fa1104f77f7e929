// Stands in for Firebase Auth's phone-verification internals and PhoneAuthOptions (Firebase Auth is not served).
package phoneauth

import android.app.Activity
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth

/**
 * Every body is empty here: no verification starts and completionSource is never completed.
 */
open class PhoneVerifier {
    open fun startVerification(
        auth: FirebaseAuth, phoneNumber: String?, activity: Activity?, forceResend: Boolean, withToken: Boolean,
        options: VerificationOptions?, completionSource: TaskCompletionSource<*>?
    ) {}
}

class VerificationOptions

class VerificationSuccessListener(verifier: PhoneVerifier, completionSource: TaskCompletionSource<*>?) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {}
}

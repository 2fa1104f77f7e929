// Stands in for Firebase Auth's phone-verification failure listener (Firebase Auth is not served).
package listeners

import android.app.Activity
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuth
import phoneauth.PhoneVerifier
import phoneauth.VerificationOptions

class VerificationFailureListener(
    verifier: PhoneVerifier, auth: FirebaseAuth, phoneNumber: String?, activity: Activity?, forceResend: Boolean,
    options: VerificationOptions?, completionSource: TaskCompletionSource<*>?
) : OnFailureListener {
    override fun onFailure(e: Exception) {}
}

// Stand-in for Firebase Auth SDK multi-factor assertions and phone credential; the SDK is not served.
package mfa

import com.google.firebase.auth.FirebaseAuth

open class FactorAssertion

class PhoneCredential(@JvmField val verificationId: String?, @JvmField val smsCode: String?) {
    companion object { @JvmStatic fun create(verificationId: String?, smsCode: String?) = PhoneCredential(verificationId, smsCode) }
}

class PhoneFactorAssertion(@JvmField val credential: PhoneCredential) : FactorAssertion()

class TotpFactorAssertion(@JvmField val enrollmentId: String?, @JvmField val code: String?) : FactorAssertion()

class AuthStateCallback(@JvmField val auth: FirebaseAuth)

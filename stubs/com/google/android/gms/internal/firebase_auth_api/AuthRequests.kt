// Stand-in for Firebase Auth SDK internals (finalize multi-factor sign-in request); the SDK is not served.
package com.google.android.gms.internal.firebase_auth_api

import com.google.firebase.FirebaseApp

open class AuthRequest {
    @JvmField var app: FirebaseApp? = null
    @JvmField var user: Any? = null
    @JvmField var callback: Any? = null
    fun withApp(app: FirebaseApp): AuthRequest { this.app = app; return this }
}

class FinalizeMfaSignInRequest(@JvmField val assertion: Any?, @JvmField val pendingToken: String?, @JvmField val tenantId: String?) : AuthRequest()

object p0_2 {
    @JvmStatic fun a() {}
}

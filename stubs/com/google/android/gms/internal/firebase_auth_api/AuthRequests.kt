// Stand-in for Firebase Auth SDK internals (finalize multi-factor sign-in request); the SDK is not served.
package com.google.android.gms.internal.firebase_auth_api

import com.google.firebase.FirebaseApp

open class k0_2 {
    @JvmField var app: FirebaseApp? = null
    @JvmField var d: Any? = null
    @JvmField var e: Any? = null
    fun e(app: FirebaseApp): k0_2 { this.app = app; return this }
}

class o_2(@JvmField val assertion: Any?, @JvmField val pendingToken: String?, @JvmField val tenantId: String?) : k0_2()

object p0_2 {
    @JvmStatic fun a() {}
}

// Stand-in for the Firebase Auth SDK (FirebaseAuth, FirebaseUser); the SDK is not served, so server calls fail.
package com.google.firebase.auth

import com.google.android.gms.internal.firebase_auth_api.AuthRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp

class FirebaseAuth(@JvmField val app: FirebaseApp) {
    class ApiClient { fun finalizeMfaSignIn(request: AuthRequest): Task<Any?> = unavailable() }
    @JvmField val api = ApiClient()
    @JvmField var tenantId: String? = null
    @JvmField var customAuthDomain: String? = null
    @JvmField var currentUser: FirebaseUser? = null
    @JvmField var recaptchaConfig = java.util.concurrent.atomic.AtomicReference<RecaptchaConfig>().get()
    abstract class RecaptchaConfig {
        abstract fun isProviderEnabled(provider: String): Boolean
        abstract fun getRecaptchaToken(tenantId: String?, forceRefresh: Boolean, action: com.google.android.recaptcha.RecaptchaAction?): Task<String>
    }
    companion object {
        private val instances = HashMap<String, FirebaseAuth>()
        @JvmStatic @Synchronized fun getInstance(app: FirebaseApp): FirebaseAuth = instances.getOrPut(app.name) { FirebaseAuth(app) }
        @JvmStatic fun unavailable(): Task<Any?> = Tasks.forException(UnsupportedOperationException("Firebase Auth is not available"))
    }
}

class FirebaseUser(@JvmField val uid: String) {
    /**
     * Fails at once, while FirebaseUser.getIdToken returns the cached token or refreshes it from
     * the server.
     */
    fun getIdToken(forceRefresh: Boolean): Task<Any?> = FirebaseAuth.unavailable()
}

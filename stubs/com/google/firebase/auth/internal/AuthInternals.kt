// Stands in for Firebase Auth internals that the merged helper calls (SDK not served): the client-version provider
// (no version here), and the hook that runs with the context when a reCAPTCHA flow fails (nothing to clear here).
package com.google.firebase.auth.internal

import android.content.Context

object ClientVersionProvider {
    @JvmStatic fun getInstance() = this
    fun getVersion(): String? = null
}

object RecaptchaFailureHook {
    @JvmStatic fun run(context: Context?) {}
}

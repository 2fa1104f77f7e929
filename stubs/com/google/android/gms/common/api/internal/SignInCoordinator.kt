// Stands in for play-services-base's sign-in coordinator (zact), an obfuscated internal.
package com.google.android.gms.common.api.internal

import com.google.android.gms.common.ConnectionResult

class SignInCoordinator {
    lateinit var callbacks: Callbacks

    fun interface Callbacks {
        fun onSignInFailed(result: ConnectionResult)
    }
}

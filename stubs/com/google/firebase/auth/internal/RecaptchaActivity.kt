// Stands in for Firebase Auth's internal RecaptchaActivity (SDK not served): r() ends the flow unsuccessfully.
package com.google.firebase.auth.internal

import android.app.Activity

class RecaptchaActivity : Activity() {
    fun r() = finish()
}

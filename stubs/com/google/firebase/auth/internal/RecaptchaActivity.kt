// Stands in for Firebase Auth's internal RecaptchaActivity (SDK not served): endUnsuccessfully() ends the flow.
package com.google.firebase.auth.internal

import android.app.Activity

class RecaptchaActivity : Activity() {
    fun endUnsuccessfully() = finish()
}

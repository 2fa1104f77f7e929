// Stands in for Firebase Auth's error-log wrapper (Firebase Auth is not served).
package com.google.firebase.auth.internal

import android.util.Log

object Logs {
    fun log(prefix: String, message: String?, tag: String) { Log.e(tag, prefix + message) }
}

/*
 * Keep-screen-on switch of the activity: a says whether the screen should stay on, b is the
 * activity whose window carries the flag. ReleasableAction applies (0) or clears (1) it on the UI
 * thread.
 */
package com.google.android.gms.internal.firebase_auth_api

import android.app.Activity

class f5_2(activity: Activity) {
  @JvmField var a = false
  @JvmField var b: Any? = activity
}

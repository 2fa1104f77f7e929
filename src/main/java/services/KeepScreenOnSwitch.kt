/*
 * Keep-screen-on switch of the activity: enabled says whether the screen should stay on, activity is
 * the activity whose window carries the flag. ReleasableAction applies (0) or clears (1) it on the
 * UI thread.
 */
package services

import android.app.Activity

class KeepScreenOnSwitch(activity: Activity) {
  @JvmField var enabled = false
  @JvmField var activity: Any? = activity
}

/*
 * Applies (kind 0, only while the switch is on) or clears (kind 1) the keep-screen-on flag that a
 * KeepScreenOnSwitch describes. MainActivity runs it on the UI thread from onResume, onPause and onDestroy,
 * and ReleasableCallback when setEnabled turns the switch on or off.
 */
package services

import android.app.Activity
import android.view.WindowManager

class ReleasableAction(private val switch: KeepScreenOnSwitch, private val kind: Int) : Runnable {
    override fun run() {
        val window = (switch.activity as Activity).window ?: return
        if (kind == 0 && switch.enabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}

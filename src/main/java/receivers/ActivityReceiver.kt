/*
 * MainActivity's device receiver: when a Bluetooth device (a remote) connects or disconnects, the
 * remembered remote is forgotten, so the next key event reports the remote in use again.
 */
package receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.lorlatra.app.MainActivity

class ActivityReceiver(private val activity: MainActivity, private val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        activity.activeRemote = "unknown"
    }
}

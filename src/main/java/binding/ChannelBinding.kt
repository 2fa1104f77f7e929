/*
 * Ties a method channel to the activity that created it; MainActivity detaches it, clears the
 * channel's handler and drops the channel when it is destroyed.
 */
package binding

import android.app.Activity

class ChannelBinding {
    var activity: Activity? = null
    var channel: Any? = null

    fun detach() {
        activity = null
    }
}

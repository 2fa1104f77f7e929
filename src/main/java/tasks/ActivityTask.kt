/*
 * Initializer that MainActivity hands to lazy; it yields the activity it was made for.
 */
package tasks

import android.app.Activity

class ActivityTask(private val activity: Activity, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = activity
}

// Stands in for androidx.browser CustomTabsIntent's private Api36Impl (API 36 launch option, absent from SDK 35).
package platform

import android.app.ActivityOptions

object BackgroundCompat {
    fun setBackgroundInteraction(options: ActivityOptions, allowed: Boolean) {}
}

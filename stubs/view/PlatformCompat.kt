// Stands in for androidx.browser CustomTabsIntent's private Api34Impl (share identity off on the launch options).
package view

import android.app.ActivityOptions

object PlatformCompat {
    fun prepareOptions(options: ActivityOptions) { options.setShareIdentityEnabled(false) }
}

// Stand-in for the media3-ui helper that creates an android.window.SurfaceSyncGroup (private in the served library).
package app.compat

import android.window.SurfaceSyncGroup

object SurfaceSyncGroups {
    @JvmStatic fun create() = SurfaceSyncGroup("player-surface-sync")
}

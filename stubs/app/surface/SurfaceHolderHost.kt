// Stand-in for media3-ui PlayerView's SurfaceSyncGroupCompatV34 (package-private in the served library).
package app.surface

import android.window.SurfaceSyncGroup

class SurfaceHolderHost {
    @JvmField var syncGroup: SurfaceSyncGroup? = null
}

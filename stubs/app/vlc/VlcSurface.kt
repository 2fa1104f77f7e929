// Stand-in for libVLC's package-private AWindow.SurfaceHelper.
package app.vlc

import android.view.Surface
import android.view.SurfaceHolder

class VlcSurface(var window: Any?, var holder: SurfaceHolder?) {
    var surface: Surface? = null

    fun attachSurface(surface: Surface) {
        this.surface = surface
    }
}

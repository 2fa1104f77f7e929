package app.views

import android.view.SurfaceView
import android.view.View
import androidx.media3.ui.PlayerView

/** The SurfaceView a PlayerView renders to, or null when it uses a TextureView or none. */
fun findSurfaceView(view: View): SurfaceView? = (view as? PlayerView)?.videoSurfaceView as? SurfaceView

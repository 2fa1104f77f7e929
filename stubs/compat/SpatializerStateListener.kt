// Stands in for media3 DefaultTrackSelector's anonymous spatializer state listener, which runs the given callback.
package compat

import android.media.Spatializer

class SpatializerStateListener(private val listener: Runnable?) : Spatializer.OnSpatializerStateChangedListener {
    override fun onSpatializerEnabledChanged(spatializer: Spatializer, enabled: Boolean) { listener?.run() }

    override fun onSpatializerAvailableChanged(spatializer: Spatializer, available: Boolean) { listener?.run() }
}

/*
 * The PlayerView surface lookup under the short name the VOD view calls it by.
 */
package p5

import android.view.SurfaceView
import android.view.View

object a_2 {
    @JvmStatic
    fun q(view: View): SurfaceView? = app.views.findSurfaceView(view)
}

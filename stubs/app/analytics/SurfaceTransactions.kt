// Stand-in for the media3-ui helper that applies a surface transaction on the next draw (private in the served library).
package app.analytics

import android.view.AttachedSurfaceControl
import android.view.SurfaceControl

object SurfaceTransactions {
    @JvmStatic fun apply(surface: AttachedSurfaceControl, transaction: SurfaceControl.Transaction) = surface.applyTransactionOnDraw(transaction)
}

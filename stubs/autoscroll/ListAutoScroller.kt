// Stands in for androidx.core's ListViewAutoScrollHelper and its ClampedScroller, whose fields are private.
package autoscroll

import android.view.View
import android.widget.ListView

class ListAutoScroller(@JvmField val target: View, @JvmField val scrollTarget: ListView) {
    @JvmField val scroller = ClampedScroller()
    @JvmField var animating = false
    @JvmField var needsReset = false
    @JvmField var needsCancel = false

    fun shouldAnimate(): Boolean = animating

    class ClampedScroller {
        @JvmField var startTime = 0L
        @JvmField var stopTime = -1L
        @JvmField var deltaTime = 0L
        @JvmField var stopValue = 0f
        @JvmField var rampDownDuration = 0
        @JvmField var targetVelocityY = 0f

        /**
         * Always gives stopValue whatever the time; AutoScrollHelper's scroller ramps its value up
         * and down over time.
         */
        fun getValueAt(currentTime: Long): Float = stopValue
    }
}

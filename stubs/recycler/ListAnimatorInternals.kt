// Stands in for recyclerview's package-private FastScroller and DefaultItemAnimator internals (pending lists, MoveInfo, ChangeInfo, runners).
package recycler

import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewPropertyAnimator
import androidx.recyclerview.widget.RecyclerView

class ScrollbarController {
    @JvmField val showHideAnimator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
    @JvmField var animationState = 0
}

class DefaultListAnimator {
    /**
     * The durations start at 0 ms, while ItemAnimator defaults to 120 for removals and 250 for
     * moves and changes.
     */
    @JvmField var removeDuration = 0L
    @JvmField var moveDuration = 0L
    @JvmField var changeDuration = 0L
    @JvmField val pendingRemovals = ArrayList<Any?>()
    @JvmField val pendingMoves = ArrayList<Any?>()
    @JvmField val pendingChanges = ArrayList<Any?>()
    @JvmField val pendingAdditions = ArrayList<Any?>()
    @JvmField val removeAnimations = ArrayList<RecyclerView.ViewHolder>()
    @JvmField val movesList = ArrayList<ArrayList<Any?>>()
    @JvmField val changesList = ArrayList<ArrayList<Any?>>()
    @JvmField val additionsList = ArrayList<ArrayList<Any?>>()
}

class MoveInfo(@JvmField val holder: RecyclerView.ViewHolder)

class ChangeInfo(@JvmField val oldHolder: RecyclerView.ViewHolder)

class PendingAnimationRunner(animator: DefaultListAnimator, items: ArrayList<Any?>, kind: Int) : Runnable {
    /**
     * The body is empty, while DefaultItemAnimator's runners animate the pending items and then
     * clear them.
     */
    override fun run() {}
}

class RemoveAnimationListener(animator: DefaultListAnimator, holder: RecyclerView.ViewHolder, viewAnimator: ViewPropertyAnimator, view: View) :
    AnimatorListenerAdapter()

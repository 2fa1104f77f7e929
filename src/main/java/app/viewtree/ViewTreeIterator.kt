/*
 * Yields elements one at a time in one of two ways: by applying a sequence's transformer to each
 * item of its underlying sequence, or by walking the views under a group depth-first. The
 * depth-first walk keeps a stack of parent iterators in state. The constructor fixes mode, which
 * selects the way.
 */
package app.viewtree

import android.view.ViewGroup
import view.ChildIterator
import java.util.ArrayList
import java.util.NoSuchElementException

/**
 * Iterates either the transformed items of a [MappedSequence] (mode 0) or, depth-first,
 * a view together with all of its descendant views (mode 1).
 */
class ViewTreeIterator : Iterator<Any?> {
    /**
     * 0 for the mapped-sequence constructor and 1 for the child-iterator one; next() casts state
     * according to it.
     */
    val mode: Int

    /**
     * The iterator being drained now. In mode 1 it is swapped for a child iterator on descent and
     * restored from the stack on ascent.
     */
    var iterator: Iterator<Any?>

    val state: Any

    constructor(children: ChildIterator) {
        this.mode = 1
        this.state = ArrayList<Iterator<Any?>>()
        this.iterator = children
    }

    constructor(sequence: MappedSequence) {
        this.mode = 0
        this.state = sequence
        this.iterator = sequence.sequence.iterator()
    }

    override fun hasNext(): Boolean = this.iterator.hasNext()

    override fun next(): Any? {
        if (mode == 0) {
            return (state as MappedSequence).transformer.invoke(this.iterator.next())
        } else {
            val item: Any? = this.iterator.next()
            @Suppress("UNCHECKED_CAST")
            val stack = state as ArrayList<Iterator<Any?>>
            val group: ViewGroup? = item as? ViewGroup
            val children: Iterator<Any?>? = if (group != null) ChildIterator(group, 0) else null
            // Descending only into a group with a child, and climbing back on exhaustion, keep
            // hasNext() true for as long as any view remains unvisited.
            if (children != null && children.hasNext()) {
                stack.add(this.iterator)
                this.iterator = children
            } else {
                // Climb back up until an ancestor still has siblings left to visit.
                while (!this.iterator.hasNext() && stack.isNotEmpty()) {
                    this.iterator = stack.last()
                    if (stack.isEmpty()) {
                        throw NoSuchElementException("List is empty.")
                    }
                    // The parent iterator is popped only after it is assigned, so the loop can
                    // keep climbing while it is also exhausted.
                    stack.removeAt(stack.lastIndex)
                }
            }
            return item
        }
    }
}

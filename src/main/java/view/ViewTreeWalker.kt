/*
 * The sequence is lazy: nothing past the root is visited, and no ViewTreeIterator is built, until
 * a consumer asks for the second element.
 */
package view

import android.view.View
import android.view.ViewGroup
import app.viewtree.ViewTreeIterator

/**
 * Yields [root] first and, when it is a [ViewGroup], everything a [ViewTreeIterator]
 * produces from its children.
 */
fun viewTreeWalker(root: View): Sequence<Any?> = sequence {
    yield(root)
    if (root is ViewGroup) yieldAll(ViewTreeIterator(ChildIterator(root, 0)))
}

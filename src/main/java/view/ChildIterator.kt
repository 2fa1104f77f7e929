/*
 * Walks a ViewGroup's children, an AbstractList or an array with a single index cursor,
 * branching on kind in every call. index always points at the next element to return. Because of
 * that, remove on a ViewGroup pre-decrements it to drop the child just returned, and the following
 * next call sees the child that shifted into that slot.
 */
package view

import android.view.ViewGroup

/**
 * Iterates the children of a [ViewGroup] (kind 0), the items of an [AbstractList] (kind 1)
 * or the elements of an array (any other kind).
 */
open class ChildIterator : MutableIterator<Any?> {
    @JvmField
    val source: Any
    @JvmField
    var index: Int = 0
    @JvmField
    val kind: Int

    constructor(source: Any, kind: Int) {
        this.source = source
        this.kind = kind
    }

    final override fun hasNext(): Boolean = when (kind) {
        0 -> index < (source as ViewGroup).childCount
        1 -> index < (source as AbstractList<*>).size
        else -> index < (source as Array<*>).size
    }

    /**
     * Kind 0 skips the hasNext check and throws IndexOutOfBoundsException when getChildAt returns
     * null. Arrays undo the increment on failure, so index stays at the size and
     * NoSuchElementException is thrown instead.
     */
    final override fun next(): Any? = when (kind) {
        0 -> {
            val container = source as ViewGroup
            val i = index++
            container.getChildAt(i) ?: throw IndexOutOfBoundsException()
        }
        1 -> {
            if (!hasNext()) throw NoSuchElementException()
            val collection = source as AbstractList<*>
            val i = index++
            collection[i]
        }
        else -> try {
            val arr = source as Array<*>
            val i = index++
            arr[i]
        } catch (ex: ArrayIndexOutOfBoundsException) {
            index--
            throw NoSuchElementException(ex.message)
        }
    }

    final override fun remove() {
        when (kind) {
            0 -> {
                val container = source as ViewGroup
                container.removeViewAt(--index)
            }
            1 -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
            else -> throw UnsupportedOperationException("Operation is not supported for read-only collection")
        }
    }

    constructor(source: Array<*>) {
        this.source = source
        this.kind = 2
    }
}

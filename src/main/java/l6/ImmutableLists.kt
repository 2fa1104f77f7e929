/*
 * The Guava list factories under the short names the player code calls them by.
 */
package l6

import com.google.common.collect.ImmutableList

object z0_2 {
    @JvmField val e: ImmutableList<Nothing> = ImmutableList.of()
}

object h0_2 {
    fun <T : Any> r(element: T): ImmutableList<T> = ImmutableList.of(element)
}

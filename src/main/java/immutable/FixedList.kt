/*
 * The empty immutable list under the name the VOD ticker uses.
 */
package immutable

import com.google.common.collect.ImmutableList

object FixedList {
    @JvmField val EMPTY: ImmutableList<Nothing> = ImmutableList.of()
}

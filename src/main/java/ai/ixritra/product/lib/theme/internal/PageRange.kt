/*
 * Holds an inclusive range of Ints; matched is true when the given range lies entirely inside this
 * one.
 */
package ai.ixritra.product.lib.theme.internal

import kotlinx.serialization.Serializable

@Serializable
data class PageRange(var start: Int = Int.MIN_VALUE, var end: Int = Int.MAX_VALUE) {
    fun matched(pageRange: PageRange): Boolean = pageRange.start >= start && pageRange.end <= end
}

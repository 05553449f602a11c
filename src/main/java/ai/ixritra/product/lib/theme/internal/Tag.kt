/*
 * Serializable tag data that checks its page ranges against requested ones.
 */
package ai.ixritra.product.lib.theme.internal

import kotlinx.serialization.Serializable

@Serializable
data class Tag(
    var type: List<String> = emptyList(),
    var index: List<Int> = emptyList(),
    var pageRange: List<PageRange> = emptyList()
) {
    /**
     * Empty on either side always matches; otherwise one own range matching any given range
     * suffices.
     */
    fun matched(pageRange: List<PageRange> = emptyList()) =
        if (pageRange.isEmpty() || this.pageRange.isEmpty()) true
        else this.pageRange.any { range -> pageRange.any { range.matched(it) } }
}

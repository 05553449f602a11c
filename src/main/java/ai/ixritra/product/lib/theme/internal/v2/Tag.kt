/*
 * Tag holds serializable page ranges and reports whether any given range lies wholly inside one of
 * them, matching whenever either list is empty.
 */
package ai.ixritra.product.lib.theme.internal.v2

import kotlinx.serialization.Serializable

@Serializable
data class Tag(
    var pageRange: MutableList<PageRange> = mutableListOf()
) {
    // 是否匹配
    fun matched(pageRange: List<PageRange> = emptyList()): Boolean {
        if (pageRange.isEmpty() || this.pageRange.isEmpty()) {
            return true
        }
        for (t in this.pageRange) {
            for (p in pageRange) {
                // Bounds are inclusive, so a given 3..5 fits a stored 1..5, but 0..4 does not
                // because it starts before 1.
                if (p.start >= t.start && p.end <= t.end) {
                    return true
                }
            }
        }
        return false
    }
}

package ai.ixritra.product.lib.theme.internal.v2

import kotlinx.serialization.Serializable

/**
 * Page bounds; an omitted side defaults to the Int extreme, so PageRange(end = 42) has no lower
 * limit.
 */
@Serializable
data class PageRange(
    var start: Int = Int.MIN_VALUE,
    var end: Int = Int.MAX_VALUE
)

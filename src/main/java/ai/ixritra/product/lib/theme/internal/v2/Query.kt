/*
 * Pairs a mutable type string with an index that defaults to zero.
 */
package ai.ixritra.product.lib.theme.internal.v2

import kotlinx.serialization.Serializable

/**
 * When decoded input has no index field, kotlinx.serialization uses the default of 0.
 */
@Serializable
data class Query(
    var type: String,
    var index: Int = 0,
)

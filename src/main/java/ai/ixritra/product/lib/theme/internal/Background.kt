/*
 * Serializable background pairing a tag with a hex color string.
 */
package ai.ixritra.product.lib.theme.internal

import kotlinx.serialization.Serializable

@Serializable
data class Background(
    var tag: Tag = Tag(),
    var color: String = "0xFFFFFFFF"
) {
    /**
     * Drops the two prefix characters, parses the rest as hex into a Long and truncates to Int, so
     * "0xFFFFFFFF" gives -1.
     */
    val intColor: Int get() =  color.substring(2).toLong(16).toInt()
}

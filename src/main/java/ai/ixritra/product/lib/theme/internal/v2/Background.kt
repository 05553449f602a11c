package ai.ixritra.product.lib.theme.internal.v2

import kotlinx.serialization.Serializable

/**
 * color needs a two-character prefix; default "0xFFFFFFFF" yields intColor -1.
 */
@Serializable
data class Background(
    var tag: Tag = Tag(),
    var color: String = "0xFFFFFFFF"
) {
    // Color as ARGB int, parsed from the hex digits after the "0x" prefix
    val intColor get() = color.substring(2).toLong(16).toInt()
}

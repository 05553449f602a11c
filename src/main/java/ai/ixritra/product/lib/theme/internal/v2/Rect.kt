/*
 * Rect is a serializable rectangle kept as four edges, which can also be given as text that
 * asAbsolute parses into them. Its mutating calls change this instance and return it, so they can
 * be chained.
 */
package ai.ixritra.product.lib.theme.internal.v2

import ai.ixritra.product.lib.theme.internal.Parse
import kotlinx.serialization.Serializable

@Serializable
data class Rect(
    var tag: Tag = Tag(),
    var left: Double = 0.0,
    var top: Double = 0.0,
    var right: Double = 0.0,
    var bottom: Double = 0.0,
    var string: String = "",
    var originX: Double = 0.0,
    var originY: Double = 0.0,
    var scaleXBy: String = "WIDTH",
    var scaleYBy: String = "HEIGHT"
) {
    fun asAbsolute(): Rect {
        // An empty string leaves the edges as set; otherwise the parsed values overwrite left,
        // top, right and bottom in that order.
        if (string.isNotEmpty()) {
            val parser = Parse(string)
            val values = parser.rectFloat
            left = values[0].toDouble()
            top = values[1].toDouble()
            right = values[2].toDouble()
            bottom = values[3].toDouble()
        }
        return this
    }

    fun width(): Double = right - left

    fun height(): Double = bottom - top

    fun scale(width: Float, height: Float): Rect {
        // Scaling happens in place, so left 0.25 with width 800 becomes 200, and a second call
        // scales again.
        left *= width
        top *= height
        right *= width
        bottom *= height
        return this
    }

    fun contains(column: Float, row: Float): Boolean {
        // All four edges count as inside.
        return left <= column && column <= right && top <= row && row <= bottom
    }

    fun area(): Double {
        return width() * height()
    }

    fun filtered(pageRange: List<PageRange> = emptyList()): Rect? =
        if (tag.matched(pageRange)) {
            // The copy resets originX, originY, scaleXBy and scaleYBy to their defaults.
            Rect(tag, left, top, right, bottom, string)
        } else {
            null
        }
}

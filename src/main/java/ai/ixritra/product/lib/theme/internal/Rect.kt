/*
 * Holds a rectangle as four double edges plus a tag and an optional spec string. asAbsolute
 * overwrites the edges from the box parsed out of that string, so it must run before width,
 * height, area, contains or scale when the edges come from the spec. filtered drops the rectangle
 * when its tag rejects the page ranges.
 */
package ai.ixritra.product.lib.theme.internal

import android.util.Log
import kotlinx.serialization.Serializable

@Serializable
data class Rect (
    var tag: Tag = Tag(),
    var left: Double = 0.0,
    var top: Double = 0.0,
    var right: Double = 0.0,
    var bottom: Double = 0.0,
    var string: String = ""
) {
    /**
     * Reads indices 0 to 3 of rectFloat as left, top, right and bottom; an empty string leaves the
     * edges as they are.
     */
    fun asAbsolute(): Rect {
        if (string.isNotEmpty()) {
            val rf = Parse(string).rectFloat
            left =  rf[0].toDouble()
            top =  rf[1].toDouble()
            right =  rf[2].toDouble()
            bottom =  rf[3].toDouble()
            Log.i(TAG, "tag: $tag, string: $string, left: $left, top: $top, right: $right, bottom: $bottom")
        }
        return this
    }

    fun width(): Double {
        return this.right - this.left
    }

    fun height(): Double {
        return this.bottom - this.top
    }

    /**
     * Scales in place, so a left edge of 0.1 with width 1000 becomes 100.
     */
    fun scale(width: Float, height: Float): Rect {
        left *= width.toDouble()
        top *= height.toDouble()
        right *= width.toDouble()
        bottom *= height.toDouble()
        return this
    }

    fun contains(column: Float, row: Float): Boolean {
        return column >= this.left && column <= this.right && row >= this.top && row <= this.bottom
    }

    fun area(): Double {
        return width() * height()
    }

    fun filtered(pageRange: List<PageRange>): Rect? {
        // Only an explicit false from matched drops the rectangle, and the copy shares the same
        // Tag object.
        if (this.tag != null && this.tag?.matched(pageRange) == false) return null
        return Rect(this.tag, this.left, this.top, this.right, this.bottom, string)
    }
}

/*
 * Parse fills start, end and factor from a Scanner; Value then returns factor times getDistance at
 * end minus getDistance at start, passing rect[0] and rect[2] when direction is 0, else rect[1]
 * and rect[3].
 */
package ai.ixritra.product.lib.theme.internal

import java.util.Scanner

open class Length : Expression() {
    var factor = 1.0f
    var start = 0f
    var end = 0f
    var direction = 0

    // Reads comma-separated values: start, end and an optional factor
    fun Parse(f: Scanner) {
        f.useDelimiter("\\,")
        var f_step = 0
        while (f.hasNext()) {
            val w = f.next()
            // Tokens past the third are ignored; missing ones keep the defaults 0, 0 and 1.
            when (f_step) {
                0 -> start = ParseFoctor(w)
                1 -> end = ParseFoctor(w)
                2 -> factor = ParseFoctor(w)
            }
            f_step++
        }
    }

    override fun Value(box: Box, rect: FloatArray): Float {
        return factor * (getDistance(
            box,
            direction,
            end,
            if (direction == 0) rect[0] else rect[1],
            if (direction == 0) rect[2] else rect[3]
        ) - getDistance(
            box,
            direction,
            start,
            if (direction == 0) rect[0] else rect[1],
            if (direction == 0) rect[2] else rect[3]
        ))
    }
}

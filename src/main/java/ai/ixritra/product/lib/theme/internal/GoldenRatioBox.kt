/*
 * A grid box whose steps shrink geometrically from the centre by GOLDEN_RATIO_R; per-direction
 * weight tables are built lazily by Prepare.
 */
package ai.ixritra.product.lib.theme.internal

import kotlin.math.abs

class GoldenRatioBox : Box() {
    var aAndTotal: Array<FloatArray>? = null

    init {
        isGrid = true
    }

    /**
     * Steps outward from the midpoint of s..e, counting whole steps up to the grid size; with size
     * 2 the table is [1, r, 1+r], so distance 1 moves r/(1+r) of half the span.
     */
    override fun getDistance(direction: Int, distance: Float, s: Float, e: Float): Float {
        Prepare()
        val aAndTotal1 = aAndTotal!![direction]
        val index = size[direction].toInt()
        var dis = 0f
        var i = 1
        while (i <= abs(distance) && i <= index) {
            dis += aAndTotal1[index - i] / aAndTotal1[index]
            i++
        }
        return (s + e)/2 + (if (distance >= 0) 1 else -1) * dis * 0.5f * (e - s)
    }

    override fun Prepare() {
        // The tables are cached after the first build and are rebuilt only while they are null or
        // empty.
        if (aAndTotal == null || aAndTotal?.size?:0 <= 0) {
            aAndTotal = createAAndTotal()
        }
    }

    fun createAAndTotal(): Array<FloatArray> {
        val aAndTotal = arrayOf(FloatArray(0), FloatArray(0))
        aAndTotal[0] = createAAndTotal(size[0].toInt())
        aAndTotal[1] = createAAndTotal(size[1].toInt())
        return aAndTotal
    }

    // Geometric series of the golden ratio; the last slot holds the sum of all terms
    fun createAAndTotal(max: Int): FloatArray {
        val aAndTotal = FloatArray(max + 1)
        aAndTotal[0] = 1f
        aAndTotal[max] += 1
        for (i in 1 until max) {
            aAndTotal[i] = aAndTotal[i - 1] * GOLDEN_RATIO_R
            aAndTotal[max] += aAndTotal[i]
        }
        return aAndTotal
    }
}

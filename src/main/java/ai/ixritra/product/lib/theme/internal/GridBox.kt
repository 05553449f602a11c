/*
 * Spaces steps evenly: each unit of distance moves 1/size of the span from s.
 */
package ai.ixritra.product.lib.theme.internal

class GridBox : Box() {
    init {
        isGrid = true
    }

    override fun getDistance(direction: Int, distance: Float, s: Float, e: Float): Float {
        return s + 1 / size[direction] * distance * (e - s)
    }

    override fun Prepare() {
    }
}

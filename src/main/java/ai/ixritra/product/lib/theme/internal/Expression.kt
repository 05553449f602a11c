/*
 * Base expression; getDistance defers to the box, and Value returns 0 unless overridden.
 */
package ai.ixritra.product.lib.theme.internal

open class Expression {
    fun getDistance(box: Box, direction: Int, distance: Float, s: Float, e: Float): Float {
        return box.getDistance(direction, distance, s, e)
    }

    open fun Value(box: Box, rect: FloatArray): Float {
        return 0f
    }
}

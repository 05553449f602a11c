/*
 * Expression giving a point a set distance along one axis of a rect, scaled by the box.
 */
package ai.ixritra.product.lib.theme.internal

class Distance(var direction: Int,
               var distance: Float): Expression() {
    override fun Value(box: Box, rect: FloatArray): Float {
        // Direction 0 interpolates between the left and right edges; any other value uses top and
        // bottom.
        return box.getDistance(direction,
            distance,
            if (direction == 0) rect[0] else rect[1],
            if (direction == 0) rect[2] else rect[3])
    }
}

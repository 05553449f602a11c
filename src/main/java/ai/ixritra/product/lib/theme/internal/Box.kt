/*
 * Models a box whose four edges are sums of expressions resolved against its parent's rectangle,
 * recursing up to a unit square (0, 0, 1, 1) at the root. rectFloat and getGrid both call the
 * overridable Prepare hook first. They then resolve the parent rect and evaluate Expressions,
 * which may call back into getDistance to scale by size.
 */
package ai.ixritra.product.lib.theme.internal

open class Box {
    var version: String? = null
    var size: FloatArray = floatArrayOf(5f, 5f)
    var left: MutableList<Expression> = mutableListOf()
    var top: MutableList<Expression> = mutableListOf()
    var right: MutableList<Expression> = mutableListOf()
    var bottom: MutableList<Expression> = mutableListOf()
    var parent: Box? = null

    var isGrid:Boolean = false

    val rectFloat: FloatArray get() {
        Prepare()
        val rect: FloatArray = FloatArray(4)
        // Each access re-walks the whole parent chain.
        val rec = if (parent != null) parent!!.rectFloat else floatArrayOf(0f, 0f, 1f, 1f)
        // Output order is left, top, right, bottom; an empty list yields 0, not the parent's edge.
        rect[0] = addAll(left, rec)
        rect[1] = addAll(top, rec)
        rect[2] = addAll(right, rec)
        rect[3] = addAll(bottom, rec)
        return rect
    }

    open fun Prepare() {}

    open fun getDistance(direction: Int, distance: Float, s: Float, e: Float): Float {
        // Linear interpolation: with s=0, e=1, size 5 and distance 2, the result is 0.4.
        return s + distance * (e - s) / size[direction]
    }

    fun addAll(expressions: List<Expression>, rect: FloatArray): Float {
        var distance = 0F
        for (expression in expressions) {
            distance += expression.Value(this, rect)
        }
        return distance
    }


    fun getGrid(direction:Int): List<Float>{
        Prepare()
        var list = mutableListOf<Float>()
        val rec = if (parent != null) parent!!.rectFloat else floatArrayOf(0f, 0f, 1f, 1f)
        // The first two entries are the parent's perpendicular edges, for example top and bottom
        // for direction 0.
        if (direction==0){
            list.add(rec.get(1))
            list.add(rec.get(3))
        } else {
            list.add(rec.get(0))
            list.add(rec.get(2))
        }
        if (isGrid){
            // Size is truncated, so size 5 gives i from -5 to 5 (11 points), reaching -1 and 2 on
            // a unit span.
            for (i in (-1 * size[direction]).toInt()..size[direction].toInt()){
                list.add(Distance(direction, i.toFloat()).Value(this, rec))
            }
        } else {
            if (direction==0){
                list.add(rec[0])
                list.add(rec[2])
            } else {
                list.add(rec[1])
                list.add(rec[3])
            }
        }
        return list
    }

}

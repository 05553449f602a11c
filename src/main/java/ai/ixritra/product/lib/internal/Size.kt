package ai.ixritra.product.lib.internal

/**
 * Width and height of an image as it is displayed; 0 by 0 when it can't be read.
 */
internal data class Size(var width: Float = 0F, var height: Float = 0F) {
    constructor(width: Int, height: Int) : this(width.toFloat(), height.toFloat())
}

/*
 * Holds a float box with a double origin; scaleXBy and scaleYBy default to "WIDTH" and "HEIGHT".
 */
package ai.ixritra.product.lib.internal

data class Rect(
    var left: Float = 0F,
    var top: Float = 0F,
    var right: Float = 0F,
    var bottom: Float = 0F,
    var originX: Double = 0.0,
    var originY: Double = 0.0,
    var scaleXBy: String = "WIDTH",
    var scaleYBy: String = "HEIGHT"
)

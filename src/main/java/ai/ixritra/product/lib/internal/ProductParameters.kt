/*
 * Groups per-product layout settings, such as the minimum DPI and the page aspect ratio.
 */
package ai.ixritra.product.lib.internal

data class ProductParameters(
    var layoutEngineVersion: Int,
    var useAlternativeSet: Int,
    var supportBleeding: Boolean,
    var minDpi: Float,
    var pageAspectRatio: Float,
)

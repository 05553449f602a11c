/*
 * Holds a product's type and its surfaces; id defaults to 0.
 */
package ai.ixritra.product.lib.internal

data class Product(
    override var type: ProductType,
    var surfaceList: List<Surface>,
    override var id: Long = 0
): TypedItem<ProductType>

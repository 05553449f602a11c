/*
 * Describes an image source with its media string and crop box; its area of interest defaults to
 * the inner 0.1 to 0.9 region.
 */
package ai.ixritra.product.lib.internal

data class Source(
    override var type: SourceType = SourceType.IMAGE,
    var media: String = "",
    var crop: Rect = Rect(),
    override var id: Long = 0,
    var aoi: Rect = Rect(0.1F, 0.1F, 0.9F, 0.9F)
): TypedItem<SourceType>

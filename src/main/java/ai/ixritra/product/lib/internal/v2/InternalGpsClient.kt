/*
 * Builds the print-service cover surface from an internal cover theme, and hands off to the base
 * client when the template yields a theme with an empty id. createCoverSurface walks the theme's
 * COVER elements and turns each one into an IMAGE element. Its source is a fixed asset, one of
 * three rendered title images, or a cover photo from getCoverImageSource. The photo's crop comes
 * from the page's stored rectangle, or else from a centred fit. The three title slots match the
 * ones InternalTextRender draws.
 */
package ai.ixritra.product.lib.internal.v2

import ai.ixritra.product.lib.theme.internal.v2.InternalThemeEngine
import android.content.Context
import android.graphics.RectF
import com.dranoto.common.media.utils.MediaUtils
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase
import com.dranoto.v2.ixritra.LayoutEngine
import com.dranoto.v3.gps.GpsClient
import com.dranoto.v3.gps.model.Product
import com.dranoto.v3.gps.model.Surface
import com.dranoto.v3.ixritra.JsonEngine

object InternalGpsClient : GpsClient() {
    private val TAG = InternalGpsClient::class.java.canonicalName

    override fun createCoverSurface(context: Context?, ixriTra: com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra?, product: Product?, localTest: Boolean): Surface {
        // The theme comes from the collection's cover template; an empty theme id means there is
        // no internal theme for it, so the base client's cover is used instead.
        val theme = InternalThemeEngine.get(context!!, ixriTra?.coverTemplate!!)
        if (theme.id.isEmpty()) {
            return super.createCoverSurface(context, ixriTra, product, localTest)
        }
        val surface = Surface()
        surface.surfaceIndex = "1"
        surface.type = Surface.Type.COVER
        // Changes the caller's product, so the product carries the theme's id after this call.
        product?.coverId = theme.gpsId
        val coverPart = theme["COVER"]
        if (coverPart.background.isNotEmpty()) {
            // Only the first background entry sets the colour; later entries are ignored.
            surface.backgroundColor = intToColor(coverPart.background[0].intColor)
        }
        // The flattened elements are ordered by ancestors() before anything is added, so
        // surface.elements follows that order.
        val elements = coverPart.flatElements().sortedBy { it.ancestors() }
        for (item in elements) {
            val element = com.dranoto.v3.gps.model.Element()
            element.type = com.dranoto.v3.gps.model.Element.Type.IMAGE
            var source: com.dranoto.v3.gps.model.Source? = when {
                item.type == "ASSET_IMAGE" -> com.dranoto.v3.gps.model.Source.AssetSource("coverElement1")
                // The first COVER_PART's TITLE 0 takes the image saved under "title"; its full 0–1
                // crop uses the whole rendered bitmap. The branches below reuse this pattern for
                // TITLE 1 ("sub.title") and for the second COVER_PART's TITLE ("spine").
                item.parent!!.type == "COVER_PART" && item.parent!!.index == 0 && item.type == "TITLE" && item.index == 0 -> {
                    val titleSource = getCoverSource(context, ixriTra, "title")
                    if (titleSource != null) {
                        val rect = com.dranoto.v3.gps.model.Rect()
                        rect.left = 0.0
                        rect.top = 0.0
                        rect.right = 1.0
                        rect.bottom = 1.0
                        titleSource.crop = rect
                    }
                    titleSource
                }
                item.parent!!.type == "COVER_PART" && item.parent!!.index == 0 && item.type == "TITLE" && item.index == 1 -> {
                    val subSource = getCoverSource(context, ixriTra, "sub.title")
                    if (subSource != null) {
                        val rect = com.dranoto.v3.gps.model.Rect()
                        rect.left = 0.0
                        rect.top = 0.0
                        rect.right = 1.0
                        rect.bottom = 1.0
                        subSource.crop = rect
                    }
                    subSource
                }
                item.parent!!.type == "COVER_PART" && item.parent!!.index == 1 && item.type == "TITLE" && item.index == 0 -> {
                    val spineSource = getCoverSource(context, ixriTra, "spine")
                    if (spineSource != null) {
                        val rect = com.dranoto.v3.gps.model.Rect()
                        rect.left = 0.0
                        rect.top = 0.0
                        rect.right = 1.0
                        rect.bottom = 1.0
                        spineSource.crop = rect
                    }
                    spineSource
                }
                // Photo slots use the element's index to pick the matching cover page.
                item.type == "IMAGE" -> getCoverImageSource(context, ixriTra, item.index, item.targetRect(), product)
                else -> null
            }
            // The target rectangle is copied for every element, but only elements whose source
            // resolved are added below.
            val targetRect = item.targetRect()
            val rect = com.dranoto.v3.gps.model.Rect()
            rect.left = targetRect.left.toDouble()
            rect.top = targetRect.top.toDouble()
            rect.right = targetRect.right.toDouble()
            rect.bottom = targetRect.bottom.toDouble()
            rect.originX = targetRect.originX
            rect.originY = targetRect.originY
            rect.scaleXBy = targetRect.scaleXBy
            rect.scaleYBy = targetRect.scaleYBy
            element.target = rect
            // Elements with no source (an unmatched type, or a missing title image or page source)
            // are dropped from the surface.
            if (source != null) {
                element.source = source
                surface.elements.add(element)
            }
        }
        return surface
    }

    private fun getCoverImageSource(context: Context?, ixriTra: com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra?, index: Int, targetRect: ai.ixritra.product.lib.theme.internal.v2.Rect, product: Product?): com.dranoto.v3.gps.model.Source? {
        // Gets the collection's cover page for this slot index; the result is null when the base
        // client gives no source for that page.
        val page = com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages.queryCoverPage(context, ixriTra?.ixriTraId, index)
        ixriTra!!.numberOfPages.toLong()
        val src = getSource(context, page)
        if (src != null) {
            var sourceRect = page.sourceRect
            // A preferred rectangle on the page overrides its stored source rectangle.
            if (page.preferRect != null) {
                sourceRect = page.preferRect
            }
            val pageX = JsonEngine.PageX(page)
            // The user's rotation and horizontal flip from the page are carried onto the source.
            src.rotate = pageX.userRotation
            src.isFlipHorizontal = pageX.flip
            val element = com.dranoto.v3.gps.model.Element()
            element.type = com.dranoto.v3.gps.model.Element.Type.IMAGE
            element.source = src
            val sourceImageSize = MediaUtils.decodeImageFileForSize(context, page.filePath)
            if (sourceRect == null) {
                // The cover spans front and back, so the target is widened horizontally
                val rect = RectF(targetRect.left.toFloat() * 2, targetRect.top.toFloat(), targetRect.right.toFloat() * 2, targetRect.bottom.toFloat())
                var scaleX: Float
                var realScaleY: Float
                // Example: a 4000×3000 image with a target spanning 0.1–0.4 wide and 0.1–0.6 high
                // gives a widened rect of 0.6×0.5, so scaleX ≈ 6667 and scaleY = 6000.
                scaleX = sourceImageSize.width() * 1.0f / rect.width()
                realScaleY = sourceImageSize.height() * 1.0f / rect.height()
                // Taking the smaller scale gives the largest region with the target's aspect ratio
                // that fits inside the image. In the example, 6000 yields 3600×3000 pixels.
                val scale = scaleX.coerceAtMost(realScaleY)
                val width = Math.min(rect.width() * scale, sourceImageSize.width()).toInt()
                val height = Math.min(rect.height() * scale, sourceImageSize.height()).toInt()
                // The region is centred on the image; width / 2 and height / 2 are integer halves.
                // In the example this gives 200–3800 by 0–3000, which normalises to 0.05, 0, 0.95,
                // 1.
                val tempRectF = RectF(sourceImageSize.width() / 2.0f - width / 2, sourceImageSize.height() / 2.0f - height / 2, sourceImageSize.width() / 2.0f + width / 2, sourceImageSize.height() / 2.0f + height / 2)
                run {
                    tempRectF.left /= sourceImageSize.width()
                    tempRectF.top /= sourceImageSize.height()
                    tempRectF.right /= sourceImageSize.width()
                    tempRectF.bottom /= sourceImageSize.height()
                }
                sourceRect = CollectionMediaDescriptorDatabase.Page.Rect()
                        .setLeft(tempRectF.left.toDouble())
                        .setTop(tempRectF.top.toDouble())
                        .setRight(tempRectF.right.toDouble())
                        .setBottom(tempRectF.bottom.toDouble())
            }
            val sourceRectF = RectF()
            sourceRectF.left = sourceRect!!.left.toFloat()
            sourceRectF.top = sourceRect.top.toFloat()
            sourceRectF.right = sourceRect.right.toFloat()
            sourceRectF.bottom = sourceRect.bottom.toFloat()
            // The last argument is the target's width-to-height ratio, because the 4000 factors
            // cancel. The result is the crop, adjusted for the user's rotation.
            val cropRect = LayoutEngine.prepareSourceRect(sourceRectF, sourceImageSize.width(), sourceImageSize.height(), pageX.userRotation.toFloat(), targetRect.width().toFloat() * 4000 / (targetRect.height().toFloat() * 4000))
            src.crop = com.dranoto.v3.gps.model.Rect(cropRect.left.toDouble(), cropRect.top.toDouble(), cropRect.right.toDouble(), cropRect.bottom.toDouble())
            return src
        }
        return null
    }
}

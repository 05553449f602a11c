/*
 * Converts database page records into layout surfaces and checks whether a page image keeps enough
 * resolution at the small book size. toSurface builds one Surface from a list of pages: it takes
 * the surface-level fields from the first page and creates one Element per page.
 * minDpiForSmallBookSize passes the page's source crop and a horizontally doubled layout rect to
 * DpiUtils, and dpiCheck compares that result with the small book size's minimum.
 */
package ai.ixritra.product.lib.internal

import android.content.Context
import android.graphics.RectF
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase
import com.dranoto.v3.ixritra.layout.DpiUtils

internal val spreadStateList =
    listOf<SpreadState>(
        _0,
        _1L1,
        _1L2,
        _1L3,
        _1P1,
        _1P2,
        _21_22
    )

internal val TAG = InternalIxriTraEngine::class.java.canonicalName

/**
 * Needs a non-empty list, since value[0] throws otherwise. Type, pageIndex, layoutHint and
 * alternativeIndex come only from the first page, and null numeric fields become 0. A spread above
 * 1 gives SPREAD, otherwise PAGE. Media prefers replacePath over filePath, and pages that are not
 * BOOK become UNKNOWN elements.
 */
fun toSurface(value: List<CollectionMediaDescriptorDatabase.Page>) =
    value[0].run {
        Surface(
            type = if (spread > 1) SurfaceType.SPREAD else SurfaceType.PAGE,
            elementList =
                value.map { page ->
                    Element(
                        type =
                            if (page.pageType == CollectionMediaDescriptorDatabase.PageType.BOOK)
                                ElementType.BOOK_IMAGE
                            else ElementType.UNKNOWN,
                        source = Source(media = page.replacePath ?: page.filePath ?: ""),
                        id = page.id
                    )
                },
            pageIndex = pageIndex?.toInt() ?: 0,
            layoutHint = layoutHint?.toInt() ?: 0,
            alternativeIndex = alternativeIndex?.toInt() ?: 0
        )
    }

/**
 * Passes when the page's computed DPI reaches the small size's minDip, so an equal value counts as
 * enough.
 */
fun dpiCheck(page: CollectionMediaDescriptorDatabase.Page, context: Context): Boolean =
    page.minDpiForSmallBookSize(context) >= DpiUtils.getSmallBookSize(context).minDip

fun CollectionMediaDescriptorDatabase.Page.minDpiForSmallBookSize(context: Context): Float {
    val filePath = this.filePath

    val crop = RectF(sourceRect.left.toFloat(), sourceRect.top.toFloat(),
        sourceRect.right.toFloat(), sourceRect.bottom.toFloat())

    // Horizontal layout coordinates are doubled
    val horizontalScale = 2f

    // Only left and right are scaled. A layoutRect from 0.25 to 0.5 horizontally becomes 0.5 to
    // 1.0, while top and bottom stay as stored.
    val targetRect = RectF(layoutRect.left.toFloat()*horizontalScale, layoutRect.top.toFloat(),
        layoutRect.right.toFloat()*horizontalScale, layoutRect.bottom.toFloat())

    val dpi = DpiUtils.minDpiForSmallBookSize(context, filePath, crop, targetRect)
    return dpi
}

object InternalIxriTraEngine : AbstractIxriTraEngine()

internal typealias InternalRectV2 = CollectionMediaDescriptorDatabase.Page.Rect

/**
 * Copies each edge into a new page Rect, widening the values to Double.
 */
internal fun Rect.toPageRect() = InternalRectV2().also {
    it.left = left.toDouble()
    it.top = top.toDouble()
    it.right = right.toDouble()
    it.bottom = bottom.toDouble()
}

/*
 * Runs the native layout builder over one or more surfaces and writes the resulting placements
 * back onto their elements. perform maps the engine version to a builder mode and collects every
 * BOOK_IMAGE element of all surfaces, in surface order, into native Image entries with measured
 * size, area of interest and side. It then calls NativeLayoutBuilder.build. Afterwards the same
 * filter and order are walked again, so image i of the build params lines up with element i and
 * gives it a target rect and crop. Each surface's alternativeIndex is stored per side and brought
 * into range before the build.
 */
package ai.ixritra.product.lib.internal

import android.util.Log
import com.dranoto.lb.NativeLayoutBuilder
import com.dranoto.v2.ixritra.LayoutEngine

internal val LayoutEngineTag = InternalLayoutEngine::class.java.canonicalName

/**
 * Reads only the image bounds from the path, with width and height swapped for rotated EXIF
 * orientations.
 */
private fun String.getImageSize(): Size = decodeImageFileForSize(this)

/**
 * Measures the media file on every call. A missing or unreadable file yields a default Size.
 */
internal fun Source.getSize(): NativeLayoutBuilder.Size =
    NativeLayoutBuilder.Size().apply {
        val size = media.getImageSize()
        width = size.width
        height = size.height
    }

private typealias BuilderMode = NativeLayoutBuilder.BuilderMode

internal object InternalLayoutEngine {

    /**
     * perform maps engineVersion to a builder mode, and any version without its own case falls
     * back to GOLDEN_RATIO_LAYOUT_V2.
     */
    data class Params(
            val engineVersion: Int = 3,
            val useAlternativeSet: Int = 0,
            val supportBleeding: Boolean = false,
            val pageAspectRatio: Float = 1.0f
    )

    fun perform(params: Params, vararg surfaceList: Surface) {
        val buildParams = NativeLayoutBuilder.BuildParams()
        buildParams.builderMode = when (params.engineVersion) {
            3 -> BuilderMode.GOLDEN_RATIO_LAYOUT_V3
            4 -> BuilderMode.LAY_FLAT_LAYOUT_V2
            6 -> BuilderMode.GOLDEN_RATIO_LAYOUT_V3_EXT
            13 -> BuilderMode.COLLAGE_BRIC_LAYFLAT
            14 -> BuilderMode.COLLAGE_BRIC_LAYFLAT_NO_TXT
            5 -> BuilderMode.COLLAGE_BRIC_V2
            7 -> BuilderMode.COLLAGE_BRIC_V2_EXT
            else -> BuilderMode.GOLDEN_RATIO_LAYOUT_V2
        }
        /**
         * There are two slots indexed by surface.side, so side must be 0 or 1 or the assignment
         * below throws. If two surfaces share a side, the later one wins.
         */
        buildParams.alternativeIndexList = intArrayOf(0, 0)
        surfaceList.forEach { surface ->
            buildParams.alternativeIndexList[surface.side] = surface.alternativeIndex
        }
        val images = surfaceList
            .map { surface ->
                surface.elementList
                    .filter { it.type == ElementType.BOOK_IMAGE }
                    .map { element ->
                        NativeLayoutBuilder.Image().apply {
                            size = element.source.getSize()
                            pageIndex = surface.side
                            spread = surface.type.spread
                            aoi = element.source.aoi.toRect()
                            layoutHint = surface.layoutHint
                            // The photo rect covers the whole unit square, 0 to 1 on both axes.
                            photoRect = NativeLayoutBuilder.Rect().setLeft(0f).setTop(0f).setRight(1f).setBottom(1f)
                            qualityScore = 0f
                        }
                    }
            }
            .flatten()
        buildParams.images = images.toTypedArray()
        buildParams.useAlternativeSet = params.useAlternativeSet
        buildParams.isSupportBleeding = params.supportBleeding
        buildParams.pageAspectRatio = params.pageAspectRatio
        try {
            // While LayoutEngine.analysing is set, lay-flat mode starts from alternative 0 on both
            // sides, overriding the surfaces' own indices.
            if(LayoutEngine.analysing && buildParams.builderMode == BuilderMode.LAY_FLAT_LAYOUT_V2) {
                buildParams.alternativeIndexList[0] = 0
                buildParams.alternativeIndexList[1] = 0
            }
            Log.i(
                LayoutEngineTag,
                "perform: >> NativeLayoutBuilder.build: buildParams: ${buildParams.alternativeIndexList[0]}, ${buildParams.alternativeIndexList[1]}"
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        for (surface in surfaceList) {
            // Wraps the stored index into the number of alternatives for that side and writes it
            // back to both the surface and the params. For example, index 5 with 3 alternatives
            // becomes 2. When no positive size is present, the index is copied unchanged.
            if (buildParams.alternativeSizeList[surface.side] > 0) {
                surface.alternativeIndex =
                    buildParams.alternativeIndexList[surface.side] % buildParams.alternativeSizeList[surface.side]
                buildParams.alternativeIndexList[surface.side] = surface.alternativeIndex
            } else {
                surface.alternativeIndex = buildParams.alternativeIndexList[surface.side]
            }
        }
        /**
         * Fills targetRect and sourceRect on the entries of buildParams.images.
         */
        NativeLayoutBuilder.build(buildParams)
        /**
         * This must repeat the same filter and surface order used to build images, because results
         * are matched to elements purely by position.
         */
        val elements = surfaceList
            .map { surface ->
                surface.elementList.filter { element -> element.type == ElementType.BOOK_IMAGE }
            }
            .flatten()
        elements.forEachIndexed { i, element ->
            val targetRect = buildParams.images[i].targetRect
            // A null rect leaves the element's earlier targetRect or crop untouched.
            if (targetRect != null)
                element.targetRect = targetRect.toRect()
            val sourceRect = buildParams.images[i].sourceRect
            if (sourceRect != null)
                element.source.crop = sourceRect.toRect()
        }
    }
}

/**
 * Copies the four edges of a native rect into a plain Rect.
 */
private fun NativeLayoutBuilder.Rect.toRect() = Rect().also {
    it.left = left
    it.top = top
    it.right = right
    it.bottom = bottom
}

/**
 * Copies the four edges of a Rect into a new native rect through its setters.
 */
private fun Rect.toRect() = NativeLayoutBuilder.Rect().also {
    it.setLeft(left)
    it.setTop(top)
    it.setRight(right)
    it.setBottom(bottom)
}

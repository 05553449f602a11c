/*
 * Raises the alternative layout index of surfaces whose book images would print below the
 * product's minimum DPI, and runs InternalLayoutEngine after each change so the new element rects
 * can be measured. updateAlternative works per side, using a BooleanArray indexed by Surface.side,
 * and lays out all surfaces together. checkForDpiAndUpdateAlternativeIndex does the same for a
 * single surface. Both measure each BOOK_IMAGE element with DpiUtils.minDpiForSmallBookSize and
 * compare the result with ProductParameters.minDpi. Surfaces are changed in place, and every
 * change to alternativeIndex is followed by a layout pass before DPI is measured again.
 */
package ai.ixritra.product.lib.internal

import android.content.Context
import android.graphics.RectF
import android.util.Log

import com.dranoto.v3.ixritra.layout.DpiUtils

object InternalProductEngine {

    /**
     * Mutates the surfaces in place and returns nothing. side must be non-empty, because reduce
     * throws on an empty array. Every surface.side must be 0 or 1, because counter and newCounter
     * have only two slots.
     */
    fun updateAlternative(side: BooleanArray, surfaces: List<Surface>, productParameters: ProductParameters, context: Context) {
        var currentSide = side.clone()
        // Holds the starting alternativeIndex for each side. When several surfaces share a side,
        // the last one in the list wins. It is never refreshed inside the loop, so each later
        // comparison is against these starting values.
        val counter = arrayOf(0, 0)
        for (surface in surfaces) {
            counter[surface.side] = surface.alternativeIndex
        }
        // Caps the loop at one pass per entry in side, for example two passes for a two-entry
        // array, even if low DPI remains.
        val maxIteration = side.size
        Log.i("InternalProductEngine", "updateAlternative: maxIterations: $maxIteration")
        var index = 0
        while (currentSide.reduce { acc, b -> acc || b } && index < maxIteration) {
            for (surface in surfaces) {
                if (currentSide[surface.side]) {
                    surface.alternativeIndex++
                }
            }
            // All surfaces are laid out together, not only the flagged ones, so rects on unflagged
            // sides can change as well.
            InternalLayoutEngine.perform(
                InternalLayoutEngine.Params(productParameters.layoutEngineVersion, productParameters.useAlternativeSet, productParameters.supportBleeding, productParameters.pageAspectRatio),
                *surfaces.toTypedArray()
            )
            // Surfaces are checked one by one, and a side is skipped once its flag is cleared. A
            // side therefore stays flagged only if every surface on it still has a low-DPI image.
            // With surfaces A then B on side 0, A returning true keeps the flag and B returning
            // false clears it.
            for (surface in surfaces) {
                if (currentSide[surface.side]) {
                    currentSide[surface.side] = checkForDip(surface, context, productParameters)
                }
            }
            val newCounter: Array<Int> = arrayOf(0, 0)
            for (surface in surfaces) {
                newCounter[surface.side] = surface.alternativeIndex
            }
            // A side stays active only while it still has low DPI and its alternative index has moved
            currentSide = currentSide.indices.map { idx -> currentSide[idx] && newCounter[idx] != counter[idx] }.toBooleanArray()
            index++
        }
        // This check uses the original side flags, not currentSide, so a side that left the loop
        // early can still trigger the extra step below.
        var hasDip = false
        for (surface in surfaces) {
            if (side[surface.side]) {
                for (element in surface.elementList) {
                    if (element.type == ElementType.BOOK_IMAGE) {
                        val media =
                            element.source.media
                        val crop =
                            RectF(
                                element.source.crop.left,
                                element.source.crop.top,
                                element.source.crop.right,
                                element.source.crop.bottom
                            )
                        // The target width is doubled before computing the DPI
                        val dpi =
                            DpiUtils.minDpiForSmallBookSize(
                                context,
                                media,
                                crop,
                                RectF(
                                    element.targetRect.left * 2,
                                    element.targetRect.top,
                                    element.targetRect.right * 2,
                                    element.targetRect.bottom
                                )
                            )
                        // The comparison is strict, so a dpi exactly equal to minDpi counts as
                        // enough.
                        if (dpi < productParameters.minDpi) {
                            hasDip = true
                        }
                    }
                }
            }
        }
        Log.i("InternalProductEngine", "updateAlternative: needMoreApply: $hasDip")
        // Applies one more step to every originally flagged side, followed by a layout pass. DPI
        // is not measured again afterwards.
        if (hasDip) {
            val flaggedSide = side.clone()

            for (surface in surfaces) {
                if (flaggedSide[surface.side]) {
                    surface.alternativeIndex++
                }
            }
            InternalLayoutEngine.perform(
                InternalLayoutEngine.Params(productParameters.layoutEngineVersion, productParameters.useAlternativeSet, productParameters.supportBleeding, productParameters.pageAspectRatio),
                *surfaces.toTypedArray()
            )
        }
    }

    /**
     * Returns true when any BOOK_IMAGE element falls below minDpi, and false when the surface has
     * no such element. It reads the current targetRect, so it is only meaningful after a layout
     * pass.
     */
    private fun checkForDip(surface: Surface, context: Context, productParameters: ProductParameters): Boolean {
        val filter = surface.elementList.filter { element ->
            element.type == ElementType.BOOK_IMAGE
        }
        var hasDip = false
        filter.onEach { element ->
            val media =
                element.source.media
            val crop =
                RectF(
                    element.source.crop.left,
                    element.source.crop.top,
                    element.source.crop.right,
                    element.source.crop.bottom
                )
            // The target width is doubled before computing the DPI
            val dpi =
                DpiUtils.minDpiForSmallBookSize(
                    context,
                    media,
                    crop,
                    RectF(
                        element.targetRect.left * 2,
                        element.targetRect.top,
                        element.targetRect.right * 2,
                        element.targetRect.bottom
                    )
                )
            if (dpi < productParameters.minDpi) {
                hasDip = true
            }
        }
        return hasDip
    }

    /**
     * Single-surface variant: lays out the surface, measures its images, and bumps
     * alternativeIndex while any book image is below minDpi.
     */
    fun checkForDpiAndUpdateAlternativeIndex(surface: Surface, productParameters: ProductParameters, context: Context) {
        var hasDip: Boolean
        var conditionAlternative = 0
        val oldAlternativeIndex = surface.alternativeIndex
        // A do-while loop, so the surface is always laid out at least once, even when no change
        // follows.
        do {
            InternalLayoutEngine.perform(
                InternalLayoutEngine.Params(productParameters.layoutEngineVersion, productParameters.useAlternativeSet, productParameters.supportBleeding, productParameters.pageAspectRatio),
                surface
            )
            val filter =
                surface.elementList.filter { element -> element.type == ElementType.BOOK_IMAGE }
            hasDip = false
            filter.onEach { element ->
                val media =
                    element.source.media
                val crop =
                    RectF(
                        element.source.crop.left,
                        element.source.crop.top,
                        element.source.crop.right,
                        element.source.crop.bottom
                    )
                // The target width is doubled before computing the DPI
                val dpi = DpiUtils.minDpiForSmallBookSize(
                    context,
                    media,
                    crop,
                    RectF(
                        element.targetRect.left * 2,
                        element.targetRect.top,
                        element.targetRect.right * 2,
                        element.targetRect.bottom
                    )
                )
                if (dpi < productParameters.minDpi) {
                    hasDip = true
                }
            }
            // conditionAlternative grows only on passes where alternativeIndex equals its starting
            // value. The first pass always counts. The loop ends when no image is below minDpi, or
            // when the index is found at its starting value for the third time.
            if (oldAlternativeIndex == surface.alternativeIndex) {
                conditionAlternative++
            }
            // Uses the same bound as the loop condition, so the index is not bumped on the pass
            // that ends the loop.
            if (hasDip && conditionAlternative <= 2) {
                surface.alternativeIndex++
            }
        } while (hasDip && conditionAlternative <= 2)
    }
}

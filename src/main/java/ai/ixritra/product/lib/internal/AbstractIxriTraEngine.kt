/*
 * Keeps a photo book's page records in step with the layout engine and checks them for low print
 * resolution. The update methods load the book and its pages and build one ProductParameters from
 * the book and screen density. They turn each page-index group of pages into a surface with
 * toSurface and hand the surfaces to InternalProductEngine. They then copy each surface's
 * alternative index and each element's target and crop rectangles back onto the page whose id
 * matches the element, and save it. The warning methods run dpiCheck only on pages that already
 * have both rectangles.
 */
package ai.ixritra.product.lib.internal

import android.content.Context
import android.util.Log

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PageType
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PhotoBooks
import com.dranoto.v2.ixritra.LayoutEngine
import com.dranoto.v3.ma.MediaAnalyzer
import com.dranoto.v3.ma.MediaAnalyzer.Property
import com.dranoto.v3.ixritra.layout.DpiUtils

abstract class AbstractIxriTraEngine : IxriTraEngine {
    override fun updateAlternative(context: Context, ixriTraId: String, startPage: Int, side: BooleanArray) {
        // The smallest screen dimension of the small book size, in dip, passed to the layout
        // engine as its density input.
        val dpi = DpiUtils.getSmallBookSize(context).minDip

        // With no side selected the indices stay null and the query is left unfiltered
        var selectedPageIndices: IntArray? = null
        // side[0] stands for startPage and side[1] for startPage + 1, so startPage 4 with both
        // sides gives [4, 5] and with only side[1] gives [5].
        if (side[0] && side[1])
            selectedPageIndices = intArrayOf(startPage, startPage + 1)

        else if (side[0]) {
            selectedPageIndices = intArrayOf(startPage)

        } else if (side[1])
            selectedPageIndices = intArrayOf(startPage + 1)

        // Throws NullPointerException when no book exists for this id.
        val ixriTra = PhotoBooks.query(context, ixriTraId)!!
        // A book with no layout engine version or alternative set flag is treated as 0 for each.
        val productParameters = ProductParameters(
            (ixriTra.layoutEngineVersion ?: 0L).toInt(),
            (ixriTra.layoutEngineUseAlternativeSet ?: 0L).toInt(),
            LayoutEngine.isSupportBleeding(),
            dpi,
            ixriTra.ixriTraParameters.pageAspectRatio
        )
        val selectedPageList =
            Pages.queryAll(context, ixriTraId, selectedPageIndices)

        // groupBy keeps the order in which page indices first appear, and every group of pages
        // sharing an index becomes one surface.
        val selectedSurfaceList =
            selectedPageList
                .groupBy {
                    it.pageIndex
                }
                .values
                .map {
                    toSurface(it)
                }

        // The surfaces are read back after this call, so the alternative index and rectangles it
        // leaves on them are what the loop below stores.
        InternalProductEngine.updateAlternative(side, selectedSurfaceList, productParameters, context)
        // Element ids are matched against page ids, and elements with no matching page are
        // skipped.
        val idToPageMap = selectedPageList.associateBy { it.id }

        for (surface in selectedSurfaceList) {
            for (element in surface.elementList) {
                idToPageMap[element.id]?.let {
                    Log.i(TAG, "updateAlternative ${it.alternativeIndex} ${surface.alternativeIndex}")

                    // Every page on one surface gets the same alternative index, the surface's
                    // own.
                    it.alternativeIndex = surface.alternativeIndex.toLong()
                    it.layoutRect = element.targetRect.toPageRect()
                    it.sourceRect = element.source.crop.toPageRect()
                }
                idToPageMap[element.id]?.apply {
                    Pages.insertOrUpdate(context, this)
                }
            }
        }
    }

    /**
     * Lays out only those book pages that do not all have a layout rectangle yet, one page-index
     * group at a time, and saves the result.
     */
    override fun checkForDpiAndUpdateAlternativeIndex(context: Context, ixriTraId: String) {
        val dpi = DpiUtils.getSmallBookSize(context).minDip
        val ixriTra = PhotoBooks.query(context, ixriTraId)!!
        val productParameters = ProductParameters(
            (ixriTra.layoutEngineVersion ?: 0L).toInt(),
            (ixriTra.layoutEngineUseAlternativeSet ?: 0L).toInt(),
            LayoutEngine.isSupportBleeding(),
            dpi,
            ixriTra.ixriTraParameters.pageAspectRatio
        )
        val pages = Pages.queryAll(context, ixriTraId)

        // Book pages grouped by page index, keeping only groups with a page not laid out yet
        val pageGroups = pages
            .filter {
                // A page with no page type is handled as a book page.
                it.pageType == null || it.pageType == PageType.BOOK
            }
            .filter {
                // Throws if a book page has no page index; negative indices are left out.
                it.pageIndex!! >= 0
            }
            .groupBy { it.pageIndex }.filter {
                it.value.any {
                    it.layoutRect == null
                }
            }
            .values.toList()

        for (selectedPageList in pageGroups) {
            val surface = toSurface(selectedPageList)
            InternalProductEngine.checkForDpiAndUpdateAlternativeIndex(surface, productParameters, context)
            // Built from the full page list, so lookups also reach pages outside this group.
            val idToPageMap = pages.associateBy { it.id }

            for (element in surface.elementList) {

                idToPageMap[element.id]?.let {
                    it.alternativeIndex = surface.alternativeIndex.toLong()
                    it.layoutRect = element.targetRect.toPageRect()
                    it.sourceRect = element.source.crop.toPageRect()
                }

                idToPageMap[element.id]?.apply {
                    Log.i(TAG, "checkForDpiAndUpdateAlternativeIndex: SAVINGTEST >> insertOrUpdate")
                    Pages.insertOrUpdate(context, this)
                }
            }
        }
    }

    /**
     * Returns the page index of the first book page, in query order, that has both rectangles and
     * fails dpiCheck, or -1 when none does.
     */
    override fun findFirstPageWithDpiWarning(context: Context, ixriTraId: String): Long {
        val pages = Pages.queryAll(context, ixriTraId)
        for (page in pages) {
            if (page.pageType == null || page.pageType == PageType.BOOK) {
                if (page.pageIndex!! >= 0) {
                    if (page.sourceRect != null && page.layoutRect != null) {
                        if (!dpiCheck(page, context))
                            return page.pageIndex!!
                    }
                }
            }
        }
        return -1
    }

    /**
     * Checks the front cover (0) and then the back cover (1) and returns true at the first one
     * that fails dpiCheck. A cover with no file path or without both rectangles counts as passing.
     */
    override fun isCoverPageDpiWarning(context: Context, ixriTraId: String): Boolean {
        val frontPage = Pages.queryCoverPage(context, ixriTraId, 0)
        if (frontPage.filePath != null) {
            if (frontPage.sourceRect != null && frontPage.layoutRect != null) {
                val isLowResolution = !dpiCheck(frontPage, context)
                if (isLowResolution) {
                    Log.i(TAG, "frontCover is low resolution!")
                    return true
                }
            }
        }
        val backPage = Pages.queryCoverPage(context, ixriTraId, 1)
        if (backPage.filePath != null) {
            if (backPage.sourceRect != null && backPage.layoutRect != null) {
                val isLowResolution = !dpiCheck(backPage, context)
                if (isLowResolution) {
                    Log.i(TAG, "backCover is low resolution!")
                    return true
                }
            }
        }
        Log.i(TAG, "cover is not low resolution")
        return false
    }

    override fun onAddPhoto(context: Context, pathList: Array<String>, ixriTra: IxriTra, addPageIndex: Int, addPageSpread: Int, onUpdate: Runnable?) {
        val currentTimeMillis = System.currentTimeMillis()
        for (path in pathList) {
            // Each path becomes its own page, all at the same index and spread and stamped with
            // one shared timestamp. The page is saved before analysis so that the record exists
            // before the callback updates it.
            val page = Page()
            page.filePath = path
            page.lastUpdate = currentTimeMillis
            page.ixriTraId = ixriTra.ixriTraId
            page.pageIndex = addPageIndex.toLong()
            page.spread = addPageSpread.toLong()
            page.pageType = PageType.BOOK
            Pages.insertOrUpdate(context, page)
            // The callback saves the same page object again with the analysis results and runs
            // onUpdate once for each analysed path.
            MediaAnalyzer.getInstance().get(
                context,
                path,
                listOf(Property.FACE, Property.QUALITY, Property.BORDER)
            ) { resultMedia ->
                page.salientFaceRegionList = resultMedia.salientFaceRegionList
                // Converts x, y, width and height to edges: x 10 and width 100 give left 10 and
                // right 110.
                val photoRect = Page.Rect()
                    .setLeft(resultMedia.photoRect.x)
                    .setTop(resultMedia.photoRect.y)
                    .setRight(resultMedia.photoRect.x + resultMedia.photoRect.width)
                    .setBottom(resultMedia.photoRect.y + resultMedia.photoRect.height)
                page.photoRect = photoRect
                page.qualityScore = resultMedia.quality.toFloat()
                Log.i(TAG, "onAddPhoto photoRect " + page.photoRect)
                Log.i(TAG, "onAddPhoto qualityScore " + page.qualityScore)
                page.lastUpdate = System.currentTimeMillis()
                Pages.insertOrUpdate(context, page)
                onUpdate?.run()
            }
        }
    }

    override fun onRemoveMediaConfirmed(context: Context, page: Page) {
        // Only the page record is removed, looked up by its id.
        Pages.delete(context, page.id)
    }
}

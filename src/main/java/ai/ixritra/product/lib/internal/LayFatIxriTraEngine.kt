/*
 * Provides a singleton engine that adds spread handling on top of the shared abstract engine. In
 * updateAlternative it runs the base step first, then loads both pages of the spread and applies
 * the layout of the first spread state that matches. In onAddPhoto it finds the two-page spread
 * that holds the target page. If that spread has no stored pages and the first image is at least
 * as wide as it is tall, the photo is placed at the spread's first page with a spread of 2.
 */
package ai.ixritra.product.lib.internal

import android.content.Context
import android.util.Log

import com.dranoto.common.media.utils.MediaUtils
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase

object LayFatIxriTraEngine: AbstractIxriTraEngine() {
    override fun updateAlternative(context: Context, ixriTraId: String, startPage: Int, side: BooleanArray) {
        super.updateAlternative(context, ixriTraId, startPage, side)
        // The two indexes follow the interface rule that startPage opens a spread; for example,
        // startPage 6 loads pages 6 and 7.
        val pageIndexes = intArrayOf(startPage, startPage + 1)
        val pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTraId, pageIndexes)
        // The first state that matches wins, so the order of spreadStateList decides which layout
        // is used; if no state matches, nothing more is laid out.
        val state = spreadStateList.firstOrNull { it.match(context, startPage, pageList) }
        if (state != null) {
            Log.i(TAG, "updateAlternative $state ${pageList.size} ${pageIndexes.map { it.toString() }}")
            state.layout(context, pageList)
        }
    }

    override fun onAddPhoto(context: Context, pathList: Array<String>, ixriTra: CollectionMediaDescriptorDatabase.IxriTra, addPageIndex: Int, addPageSpread: Int, onUpdate: Runnable?) {
        Log.i(TAG, "onAddPhoto")
        // In a book that starts with a single page, spreads pair odd pages with the next page (4
        // gives 3,4 and 5 gives 5,6); otherwise even pages pair with the next (4 or 5 gives 4,5);
        // addPageIndex 0 with a single start gives -1,0.
        val pageIndexes = if (ixriTra.isStartWithSinglePage) {
            if (addPageIndex % 2 == 0) {
                intArrayOf(addPageIndex - 1, addPageIndex)
            } else {
                intArrayOf(addPageIndex, addPageIndex + 1)
            }
        } else {
            if (addPageIndex % 2 == 0) {
                intArrayOf(addPageIndex, addPageIndex + 1)
            } else {
                intArrayOf(addPageIndex - 1, addPageIndex)
            }
        }
        Log.i(TAG, "onAddPhoto ${pageIndexes.map { it.toString() }}")
        val pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTra.ixriTraId, pageIndexes)
        Log.i(TAG, "onAddPhoto ${pageList.size}")
        if (pageList.isEmpty()) {
            // Only pathList[0] is decoded for its size, so pathList must not be empty.
            val rect = MediaUtils.decodeImageFileForSize(context, pathList[0])
            Log.i(TAG, "onAddPhoto $rect")
            // A square image counts as landscape; 3000x2000 goes to pageIndexes[0] with spread 2,
            // while 2000x3000 keeps the caller's index and spread.
            if (rect.width() >= rect.height()) {
                super.onAddPhoto(context, arrayOf(pathList[0]), ixriTra, pageIndexes[0], 2, onUpdate)
            } else {
                super.onAddPhoto(context, arrayOf(pathList[0]), ixriTra, addPageIndex, addPageSpread, onUpdate)
            }
        } else {
            super.onAddPhoto(context, arrayOf(pathList[0]), ixriTra, addPageIndex, addPageSpread, onUpdate)
        }
    }
}

/*
 * Declares the operations that an engine over a collection's pages offers: adding photos at a
 * page, removing media, checking pages for DPI warnings, and re-laying out spreads with
 * alternative layouts.
 */
package ai.ixritra.product.lib.internal

import android.content.Context

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase

interface IxriTraEngine {
    /**
     * addPageIndex and addPageSpread say where the added photos go; onUpdate is nullable, so
     * callers may pass no callback.
     */
    fun onAddPhoto(context: Context, pathList: Array<String>, ixriTra: CollectionMediaDescriptorDatabase.IxriTra, addPageIndex: Int, addPageSpread: Int, onUpdate: Runnable?)
    fun onRemoveMediaConfirmed(context: Context, page: CollectionMediaDescriptorDatabase.Page)
    fun isCoverPageDpiWarning(context: Context, ixriTraId: String): Boolean
    fun findFirstPageWithDpiWarning(context: Context, ixriTraId: String): Long
    /**
     * startPage is the first page of a spread; LayFatIxriTraEngine reads pages startPage and
     * startPage + 1 together.
     */
    fun updateAlternative(context: Context, ixriTraId: String, startPage: Int, side: BooleanArray)
    fun checkForDpiAndUpdateAlternativeIndex(context: Context, ixriTraId: String)
}

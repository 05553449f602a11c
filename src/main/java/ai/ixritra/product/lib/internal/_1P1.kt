/*
 * A SpreadState for one portrait image with spread 1 at startPage. layout shifts the page one
 * index later, leaves spread unchanged and saves it through Pages.insertOrUpdate.
 */
package ai.ixritra.product.lib.internal

import android.content.Context

import com.dranoto.common.media.utils.MediaUtils
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages

object _1P1 : SpreadState {

    override fun match(
        context: Context,
        startPage: Int,
        pageList: List<Page>
    ): Boolean {
        if (pageList.size != 1) return false
        pageList[0].let {
            val bitmapSize = MediaUtils.decodeImageFileForSize(context, it.filePath)
            // A square image fails this check, because width equal to height does not count as
            // portrait.
            if (bitmapSize.width() >= bitmapSize.height()) return false
            if (it.spread != 1L) return false
            // For example, with startPage 2 only pageIndex 2 matches, and layout saves the page as
            // index 3.
            if (it.pageIndex != startPage.toLong()) return false
        }
        return true
    }

    override fun layout(context: Context, pageList: List<Page>) {
        pageList[0].let {
            it.pageIndex += 1
            Pages.insertOrUpdate(context, it)
        }
    }

}

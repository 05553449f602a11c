/*
 * A SpreadState for one image at least as wide as tall, with spread 1, placed at startPage itself.
 * layout keeps spread 1, moves the page one index later and saves it through Pages.insertOrUpdate.
 */
package ai.ixritra.product.lib.internal

import android.content.Context

import com.dranoto.common.media.utils.MediaUtils
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages

object _1L2 : SpreadState {

    override fun match(
        context: Context,
        startPage: Int,
        pageList: List<Page>
    ): Boolean {
        if (pageList.size != 1) return false
        pageList[0].let {
            val bitmapSize = MediaUtils.decodeImageFileForSize(context, it.filePath)
            if (bitmapSize.width() < bitmapSize.height()) return false
            if (it.spread != 1L) return false
            // For example, with startPage 4 only pageIndex 4 matches, and layout then stores the
            // page at pageIndex 5.
            if (it.pageIndex != startPage.toLong()) return false
        }
        return true
    }

    override fun layout(context: Context, pageList: List<Page>) {
        pageList[0].let {
            it.spread = 1
            it.pageIndex += 1
            Pages.insertOrUpdate(context, it)
        }
    }

}

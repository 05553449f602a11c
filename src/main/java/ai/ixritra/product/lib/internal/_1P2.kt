/*
 * A SpreadState for one portrait image with spread 1 at startPage + 1. layout moves the page one
 * index earlier, keeps its spread and saves it.
 */
package ai.ixritra.product.lib.internal

import android.content.Context

import com.dranoto.common.media.utils.MediaUtils
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages

object _1P2 : SpreadState {

    override fun match(
        context: Context,
        startPage: Int,
        pageList: List<Page>
    ): Boolean {
        if (pageList.size != 1) return false
        pageList[0].let{
            val bitmapSize = MediaUtils.decodeImageFileForSize(context, it.filePath)
            if (bitmapSize.width() >= bitmapSize.height()) return false
            if (it.spread != 1L) return false
            // For example, with startPage 2 only pageIndex 3 matches, and layout stores the page
            // as index 2.
            if (it.pageIndex != (startPage + 1).toLong()) return false
        }
        return true
    }

    override fun layout(context: Context, pageList: List<Page>) {
        pageList[0].let {
            it.pageIndex -= 1
            Pages.insertOrUpdate(context, it)
        }
    }

}

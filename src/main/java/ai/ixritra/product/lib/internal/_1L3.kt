/*
 * A SpreadState for one image at least as wide as tall, with spread 1, placed at startPage + 1.
 * layout moves the page back one index, marks it spread 2 and saves it.
 */
package ai.ixritra.product.lib.internal

import android.content.Context

import com.dranoto.common.media.utils.MediaUtils
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages

object _1L3 : SpreadState {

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
            // For example, with startPage 4 only pageIndex 5 matches. layout stores the page at
            // index 4 with spread 2, which is a combination that _1L1's match accepts.
            if (it.pageIndex != (startPage + 1).toLong()) return false
        }
        return true
    }

    override fun layout(context: Context, pageList: List<Page>) {
        pageList[0].let {
            it.spread = 2
            it.pageIndex -= 1
            Pages.insertOrUpdate(context, it)
        }
    }

}

/*
 * A SpreadState for one image stored with spread 2. match reads the image size from the page's
 * file and ignores startPage. layout turns the page back to spread 1 and saves it through
 * Pages.insertOrUpdate.
 */
package ai.ixritra.product.lib.internal

import android.content.Context

import com.dranoto.common.media.utils.MediaUtils
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages

object _1L1 : SpreadState {

    override fun match(
        context: Context,
        startPage: Int,
        pageList: List<Page>
    ): Boolean {
        if (pageList.size != 1) return false
        pageList[0].let {
            val bitmapSize = MediaUtils.decodeImageFileForSize(context, it.filePath)
            // Only portrait images are rejected. A square image, such as 800 by 800, still passes.
            if (bitmapSize.width() < bitmapSize.height()) {
                return false
            }
            if (it.spread == 2L) return true
        }
        return false
    }

    override fun layout(context: Context, pageList: List<Page>) {
        // layout reads pageList[0] without checking the size, so it relies on match having
        // returned true first.
        pageList[0].let {
            it.spread = 1
            Pages.insertOrUpdate(context, it)
        }
    }

}

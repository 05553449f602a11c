/*
 * A SpreadState that matches any two-page list, without reading images or startPage. Its layout
 * moves the earlier page one index later and the later page one index earlier.
 */
package ai.ixritra.product.lib.internal

import android.content.Context

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages

object _21_22 : SpreadState {

    override fun match(context: Context, startPage: Int, pageList: List<Page>): Boolean {
        if (pageList.size != 2) return false
        return true
    }

    override fun layout(context: Context, pageList: List<Page>) {
        // Sorting by pageIndex decides which page moves forward, so indices 6 and 7 swap to 7 and
        // 6. Pages that are further apart each shift by only one, so 6 and 9 become 7 and 8.
        pageList.sortedBy {
            it.pageIndex
        }.let {
            it[0].apply {
                pageIndex += 1
                Pages.insertOrUpdate(context, this)
            }
            it[1].apply {
                pageIndex -= 1
                Pages.insertOrUpdate(context, this)
            }
        }
    }

}

/*
 * A SpreadState whose match accepts only an empty page list and whose layout changes nothing.
 */
package ai.ixritra.product.lib.internal

import android.content.Context

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page

object _0 : SpreadState {

    override fun match(
        context: Context,
        startPage: Int,
        pageList: List<Page>
    ): Boolean {

        // The context and startPage are ignored, so any empty list matches.
        return pageList.isEmpty()
    }

    override fun layout(context: Context, pageList: List<Page>) {
    }

}

/*
 * Describes a layout rule for a two-page spread: match tests whether the rule fits the pages that
 * begin at startPage, and layout arranges those pages.
 */
package ai.ixritra.product.lib.internal

import android.content.Context

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase

interface SpreadState {
    fun match(context: Context, startPage: Int, pageList: List<CollectionMediaDescriptorDatabase.Page>): Boolean
    fun layout(context: Context, pageList: List<CollectionMediaDescriptorDatabase.Page>)
}

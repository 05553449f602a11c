/*
 * Callback for a long press on a list item, with its view, position and item.
 */
package com.dranoto.asset.ixritra.ui.adapter.v4;

import android.view.View;

public interface RecyclerItemLongClickListener<T> {

    void onLongClick(View view, int position, T item);

}

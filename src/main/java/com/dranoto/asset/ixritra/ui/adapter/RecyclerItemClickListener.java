/*
 * Callback receiving the tapped view, its position and the bound item.
 */
package com.dranoto.asset.ixritra.ui.adapter;

import android.view.View;

public interface RecyclerItemClickListener<T> {
    void onClick(View v, int position, T data);
}

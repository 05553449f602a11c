/*
 * Base for list adapters that holds one click and one long-click listener and hands both to every
 * holder on each bind, after the subclass's onBindHolder has filled the row.
 */
package com.dranoto.asset.ixritra.ui.adapter.v4;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.adapter.RecyclerItemClickListener;

public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<T>> {
    private RecyclerItemClickListener<T> clickListener;
    private RecyclerItemLongClickListener<T> longClickListener;

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder<T> holder, int position) {
        onBindHolder(holder, position);
        // The listeners are set after the subclass bind, so a listener changed on the adapter
        // reaches a row only when that row is bound again.
        holder.setClickListener(clickListener);
        holder.setLongClickListener(longClickListener);
    }

    protected abstract void onBindHolder(@NonNull BaseViewHolder<T> holder, int position);

    public void setClickListener(RecyclerItemClickListener<T> listener) {
        clickListener = listener;
    }

    public void setLongClickListener(RecyclerItemLongClickListener<T> listener) {
        longClickListener = listener;
    }
}

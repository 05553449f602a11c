package com.dranoto.asset.ixritra.ui.adapter;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Binds rows through onBindHolder and hands the one shared click listener to every holder.
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<BaseViewHolder<T>> {

    /**
     * Click Listener
     */
    private RecyclerItemClickListener<T> clickListener;

    /**
     * {@link RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)}
     * Calls onBindHolder and Sets the #clickListener to {@link BaseViewHolder}
     *
     * @param holder {@link BaseViewHolder}
     * @param position   Integer
     */
    @Override
    public void onBindViewHolder(BaseViewHolder<T> holder, int position) {
        onBindHolder(holder, position);
        // Set on every bind, so a recycled holder always carries the current listener. A listener
        // changed later reaches a holder only when that holder is bound again.
        holder.setClickListener(clickListener);
    }

    /**
     * Sets the ClickListener
     *
     * @param clickListener {@link RecyclerItemClickListener}
     */
    public void setClickListener(RecyclerItemClickListener<T> clickListener) {
        // May be null, in which case holders drop clicks.
        this.clickListener = clickListener;
    }

    /**
     * {@link #onBindViewHolder(BaseViewHolder, int)}
     *
     * @param holder {@link BaseViewHolder}
     * @param position   Integer
     */
    protected abstract void onBindHolder(BaseViewHolder<T> holder, int position);
}

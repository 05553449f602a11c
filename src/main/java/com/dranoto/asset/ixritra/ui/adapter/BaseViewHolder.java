package com.dranoto.asset.ixritra.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    /**
     * Click Listener
     */
    private RecyclerItemClickListener<T> clickListener;

    /**
     * Constructor to Initialize ViewHolder
     *
     * @param parent        {@link ViewGroup} of the Adapter
     * @param layoutResId   View Id to be inflated
     */
    public BaseViewHolder(ViewGroup parent, int layoutResId) {
        // attachToRoot is false because RecyclerView attaches item views itself. The parent still
        // supplies the layout params.
        super(LayoutInflater.from(parent.getContext()).inflate(layoutResId , parent, false));
    }

    /**
     * Sets The Click Listener
     *
     * @param clickListener Click Listener
     */
    void setClickListener(RecyclerItemClickListener<T> clickListener) {
        // Package-private, so only classes in this package, such as BaseAdapter, can set the
        // listener.
        this.clickListener = clickListener;
    }

    /**
     * Bind Data To Holder
     *
     * @param data Data to be bind
     */
    public abstract void bindHolder(T data, View.OnClickListener onClickListener);

    /**
     * Gets Calls When ViewHolder Is Recycled
     */
    public void onRecycled(){

    }

    /**
     * Element Clicked By User.
     *
     * @param clickedElement Element Clicked By User
     */
    protected void invokeClickListener(View clickedElement, T data) {
        // With no listener set, the click is dropped.
        if (clickListener == null) {
            return;
        }
        // getAdapterPosition can return RecyclerView.NO_POSITION (-1) if the item was removed
        // before the click.
        clickListener.onClick(clickedElement, getAdapterPosition(), data);
    }
}

/*
 * View holder that inflates its own row layout and carries the adapter's listeners. Subclasses
 * fill the row in bindHolder and call invokeClickListener or invokeLongClickListener to report a
 * tap with the holder's current adapter position.
 */
package com.dranoto.asset.ixritra.ui.adapter.v4;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.adapter.RecyclerItemClickListener;

public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
    private RecyclerItemClickListener<T> clickListener;
    private RecyclerItemLongClickListener<T> longClickListener;

    /**
     * Inflates with attachToRoot false so the RecyclerView, not this constructor, adds the row to
     * the parent.
     */
    public BaseViewHolder(ViewGroup viewGroup, @LayoutRes int res) {
        super(LayoutInflater.from(viewGroup.getContext()).inflate(res, viewGroup, false));
    }

    public abstract void bindHolder(@NonNull T data, @Nullable View.OnClickListener clickListener, @Nullable View.OnLongClickListener longClickListener);

    void setClickListener(RecyclerItemClickListener<T> listener) {
        clickListener = listener;
    }

    void setLongClickListener(RecyclerItemLongClickListener<T> listener) {
        longClickListener = listener;
    }

    protected void invokeClickListener(View v, T data) {
        if (clickListener == null)
            return;
        // The position is read at tap time, so it follows moves made since the bind; it is
        // NO_POSITION (-1) while the row is being removed.
        clickListener.onClick(v, getAdapterPosition(), data);
    }

    protected void invokeLongClickListener(View v, T data) {
        if (longClickListener == null)
            return;
        longClickListener.onLongClick(v, getAdapterPosition(), data);
    }

    public void onRecycled() {

    }
}

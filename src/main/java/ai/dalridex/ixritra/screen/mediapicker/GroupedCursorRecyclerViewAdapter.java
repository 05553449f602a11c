/*
 * Feeds a GroupedCollection into a RecyclerView as headers and items. It asks the collection for
 * each position's type and element and leaves view creation to subclass hooks. createLayoutManager
 * returns a grid whose span lookup calls this adapter's getItemViewType, so it belongs with this
 * same adapter. Holders receive the collection element directly through their own onBindViewHolder
 * and are told when they are recycled.
 */
package ai.dalridex.ixritra.screen.mediapicker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class GroupedCursorRecyclerViewAdapter<Item> extends RecyclerView.Adapter<GroupedCursorRecyclerViewAdapter.ViewHolder> {
    public static final int TYPE_GROUP = 0;
    public static final int TYPE_ITEM = 1;

    private GroupedCollection<Item> groupedCollection;
    private int numberOfColumns = 4;


    public GroupedCursorRecyclerViewAdapter(GroupedCollection<Item> groupedCollection) {
        this.groupedCollection = groupedCollection;

    }

    public GroupedCursorRecyclerViewAdapter(
            GroupedCollection<Item> groupedCollection,
            int numberOfColumns
    ) {
        this.groupedCollection = groupedCollection;

        this.numberOfColumns = numberOfColumns;
    }

    @Override
    public GroupedCursorRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType produces only TYPE_GROUP and TYPE_ITEM, so the null return is not
        // reached for view types that come from this adapter.
        switch (viewType) {
            case TYPE_GROUP:
                return onCreateGroupViewHolder(parent);
            case TYPE_ITEM:
                return onCreateItemViewHolder(parent);
        }

        return null;
    }

    public abstract ViewHolder<Item> onCreateGroupViewHolder(ViewGroup parent);

    public abstract ViewHolder<Item> onCreateItemViewHolder(ViewGroup parent);

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The element handed over is whatever the collection returns, such as a GroupInfo or
        // ItemInfo wrapper for GroupedCursor, and it may be null if the collection could not build
        // one.
        holder.onBindViewHolder(groupedCollection.get(position), position);
    }

    @Override
    public int getItemCount() {
        return groupedCollection.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (groupedCollection.isGroup(position)) {
            return TYPE_GROUP;
        }

        return TYPE_ITEM;
    }

    /**
     * Base holder with empty hooks; subclasses override onBindViewHolder to fill their views and
     * onViewRecycled to release per-row resources.
     */
    public static class ViewHolder<T> extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        private Context getContext() {
            return itemView.getContext();
        }

        public void onBindViewHolder(T item, int position) {
        }

        public void onViewRecycled() {
        }
    }

    public GridLayoutManager createLayoutManager(Context context) {
        // Group headers span the full row, items take one column each.
        final GridLayoutManager layoutManager = new GridLayoutManager(context, numberOfColumns);
        // Example with 4 columns: a header takes a full row, and a group of 6 items fills one row
        // of 4 and one row of 2, because the next header needs all 4 spans and starts a new row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (getItemViewType(position)) {
                    case TYPE_GROUP:
                        return numberOfColumns;
                    case TYPE_ITEM:
                        return 1;
                    default:
                        return -1;
                }
            }
        });

        return layoutManager;
    }

    /**
     * Replaces the data and redraws every row. Nothing is done to the previous collection here, so
     * closing it is left to the caller.
     */
    public GroupedCursorRecyclerViewAdapter setGroupedCursor(GroupedCollection<Item> groupedCollection) {
        this.groupedCollection = groupedCollection;
        this.notifyDataSetChanged();

        return this;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);

        holder.onViewRecycled();
    }
}

/*
 * Adapts a GroupedCollection to a RecyclerView: each position becomes a header or item view type,
 * subclasses supply the holder for each type, and binding hands the collection's value at that
 * position to the holder. createLayoutManager builds a grid whose span lookup makes headers fill a
 * whole row while items take one column each, so the adapter and its layout manager share
 * numberOfColumns.
 */
package ai.dalridex.ixritra.utils.debug.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class GroupedCursorRecyclerViewAdapter<Item> extends RecyclerView.Adapter<GroupedCursorRecyclerViewAdapter.ViewHolder>
{
    public final static int TYPE_GROUP = 0;
    public final static int TYPE_ITEM = 1;

    private GroupedCollection<Item> groupedCollection;
    /**
     * Default column count; ItemViewHolder also sizes its cells from a quarter of the screen
     * width.
     */
    private int numberOfColumns = 4;


    public GroupedCursorRecyclerViewAdapter(GroupedCollection<Item> groupedCollection)
    {
        this.groupedCollection = groupedCollection;
    }

    public GroupedCursorRecyclerViewAdapter(GroupedCollection<Item> groupedCollection, int numberOfColumns)
    {
        this.groupedCollection = groupedCollection;
        this.numberOfColumns = numberOfColumns;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup prent, int viewType)
    {
        // getItemViewType only returns TYPE_GROUP or TYPE_ITEM, so one of these two branches is
        // taken for each type it reports.
        switch (viewType)
        {
            case TYPE_GROUP:
            {
                return onCreateGroupViewHolder(prent);
            }
            case TYPE_ITEM:
            {
                return onCreateItemViewHolder(prent);
            }
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int i)
    {
        try
        {
            // Any exception from the collection lookup or the holder's bind is printed here
            // instead of reaching RecyclerView.
            holder.onBindViewHolder(groupedCollection.get(i), i);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount()
    {
        return groupedCollection.getCount();
    }

    @Override
    public int getItemViewType(int position)
    {
        try
        {
            // On a failed lookup the position is treated as an item, which also gives it a
            // single-column span.
            return groupedCollection.isGroup(position) ? TYPE_GROUP : TYPE_ITEM;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return TYPE_ITEM;
    }

    public abstract ViewHolder<Item> onCreateGroupViewHolder(ViewGroup prent);

    public abstract ViewHolder<Item> onCreateItemViewHolder(ViewGroup prent);

    public GridLayoutManager createLayoutManager(Context context)
    {
        GridLayoutManager layoutManager = new GridLayoutManager(context, numberOfColumns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // Headers return the full column count, so with 4 columns a header takes the whole
                // row and the next 4 items share the following row.
                switch (getItemViewType(position))
                {
                    case TYPE_GROUP:
                    {
                        return numberOfColumns;
                    }
                    case TYPE_ITEM:
                    {
                        return 1;
                    }
                }
                return -1;
            }
        });
        return layoutManager;
    }

    /**
     * Swaps the collection and refreshes every row; returns the adapter for chaining.
     */
    public GroupedCursorRecyclerViewAdapter setGroupedCursor(GroupedCollection<Item> groupedCollection)
    {
        this.groupedCollection = groupedCollection;
        notifyDataSetChanged();
        return this;
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder)
    {
        super.onViewRecycled(holder);
        // Lets the holder release per-row state; both holder classes shown only call the empty
        // base method.
        holder.onViewRecycled();
    }

    public static class ViewHolder<Data> extends RecyclerView.ViewHolder
    {

        public ViewHolder(View itemView)
        {
            super(itemView);
        }

        public void onBindViewHolder(Data data, int position) {}
        public void onViewRecycled() {}

        private Context getContext()
        {
            return itemView.getContext();
        }

    }
}

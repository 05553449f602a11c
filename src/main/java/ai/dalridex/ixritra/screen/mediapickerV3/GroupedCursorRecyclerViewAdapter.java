/*
 * Adapts a GroupedCollection, a flat sequence in which each position is either a group header or
 * an item, to a RecyclerView. The view type comes from the collection's isGroup test, and the
 * subclass's two factory methods create the holders. Each holder is bound with whatever object the
 * collection returns for its position. createLayoutManager supplies a grid where headers fill a
 * whole row and items take either a fixed share of the row or a width worked out from their own
 * orientation and their neighbour's. setGroupedCursor swaps the data and rebinds every row.
 */
package ai.dalridex.ixritra.screen.mediapickerV3;

import ai.dalridex.ixritra.screen.mediapicker.GroupedCollection;
import ai.dalridex.ixritra.screen.mediapicker.MediaItemInfo;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class GroupedCursorRecyclerViewAdapter<Item>
        extends RecyclerView.Adapter<GroupedCursorRecyclerViewAdapter.ViewHolder> {
    public static final String TAG = "GroupedCursorRecyclerViewAdapter";

    // View types of the list items.
    public static final int TYPE_GROUP = 0;
    public static final int TYPE_ITEM = 1;

    private GroupedCollection<Item> groupedCollection;

    //grid columns
    private int numberOfColumns = 4;



    public GroupedCursorRecyclerViewAdapter(GroupedCollection<Item> groupedCollection) {
        this.groupedCollection = groupedCollection;
    }

    public GroupedCursorRecyclerViewAdapter(GroupedCollection<Item> groupedCollection, int numberOfColumns) {
        this.groupedCollection = groupedCollection;
        this.numberOfColumns = numberOfColumns;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // Only the two declared view types are handled, and any other value yields null.
        switch (type) {
            case TYPE_GROUP:
                return onCreateGroupViewHolder(parent);
            case TYPE_ITEM:
                return onCreateItemViewHolder(parent);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final @NonNull ViewHolder holder, final int position) {
        // The holder receives the raw element, so the header holder and the item holder each cast
        // it to the type they expect.
        holder.onBindViewHolder(groupedCollection.get(position), position);
    }

    @Override
    public int getItemCount() {
        return groupedCollection.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return groupedCollection.isGroup(position) ? TYPE_GROUP : TYPE_ITEM;
    }


    /**
     * The grid always uses numberOfColumns as its span count, and the spanCount argument only
     * chooses the sizing mode. With spanCount 4 each item takes numberOfColumns/4, so with the
     * default 4 columns four items share a row. Any other value switches to the orientation-based
     * pairing in the private getSpanSize.
     */
    public GridLayoutManager createLayoutManager(final Context context, final int spanCount) {
        GridLayoutManager layoutManager = new GridLayoutManager(context, numberOfColumns);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Log.i(TAG, "getSpanSize: position: "+position+", getItemViewType("+position+"): "+getItemViewType(position));
                switch (getItemViewType(position)) {
                    case TYPE_GROUP:
                        return numberOfColumns;
                    case TYPE_ITEM:
                        if(spanCount == 4){
                            //fixed span size
                            return numberOfColumns/4;
                        }else {
                            //dynamic calculate span size
                            return GroupedCursorRecyclerViewAdapter.this.getSpanSize(context, position);
                        }
                }
                // This is reached only for a view type other than the two above.
                return -1;
            }
        });
        return layoutManager;
    }




    /**
     * Subclasses build the item holder here; it is bound with elements for which isGroup is false.
     */
    public abstract ViewHolder<Item> onCreateItemViewHolder(ViewGroup parent);

    public abstract ViewHolder<Item> onCreateGroupViewHolder(ViewGroup parent);

    /**
     * Base holder with empty hooks: subclasses override onBindViewHolder to show an element and
     * onViewRecycled to react when the row is recycled.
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

    /**
     * Replaces the collection and calls notifyDataSetChanged so that every visible row is rebound,
     * then returns the adapter for chaining.
     */
    public GroupedCursorRecyclerViewAdapter setGroupedCursor(GroupedCollection<Item> groupedCollection) {
        this.groupedCollection = groupedCollection;
        notifyDataSetChanged();
        return this;
    }

    /**
     * Passes the recycle event on to the holder after the framework's own handling.
     */
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.onViewRecycled();
    }

    /**
     * Lays items out in pairs that together fill one row, starting afresh after each group header.
     * A scan of the positions before this one finds the nearest header, and the parity of the
     * distance from it says whether this item is the left or right member of its pair. For N
     * columns, two portraits or two landscapes get N/2 each, and a portrait next to a landscape
     * gets N/4 while the landscape gets N - N/4, so 2 and 6 when N is 8. Both members of a pair
     * reach the same split from their own side.
     */
    private int getSpanSize(final Context context, final int position){
        int resultSpanSize = -1;
        MediaItemInfo currentItem = null, nextItem = null, lastItem = null;

        Log.i(TAG, "getSpanSize: ++");
        final int numberOfColumns = this.numberOfColumns;
        int lastGroupPosition = 0;
        // This scan is linear in position and runs on every span lookup; when no header comes
        // before, position 0 counts as the header position.
        for(int i = 0; i < position; i ++){
            if(groupedCollection.isGroup(i)){
                lastGroupPosition = i;
            }
        }
        Log.i(TAG, "getSpanSize: lastGroupPosition: "+lastGroupPosition);
        // For example, with a header at 10, position 11 is at distance 1 and is a left item, while
        // position 12 is at distance 2 and is a right item.
        boolean isOddNumberItem = ((position - lastGroupPosition) % 2) == 1;
        if(isOddNumberItem){
            //the left item of the span size
            currentItem = null;
            Object item = groupedCollection.get(position);
            if (item instanceof MediaItemInfo) {
                currentItem = (MediaItemInfo) item;
            }

            boolean isLeftPortrait = false;

            // An item is portrait when getIsLandscape returns 0; without a unique value it keeps
            // the landscape default.
            if (currentItem.getUnique() != null) {
                try {
                    //tall or wide
                    isLeftPortrait = currentItem.getIsLandscape() == 0;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            //the item is the last one when the next position is a group or out of range
            boolean isLastItem = true;
            try {
                // If the next position is a header, or the lookup throws past the end, the item
                // has no partner and isLastItem stays true.
                boolean isNextGroup = groupedCollection.isGroup(position+1);
                isLastItem = isNextGroup;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            if(isLastItem == false) {
                nextItem = null;
                boolean isRightPortrait = false;

                try {
                    item = groupedCollection.get(position + 1);
                    if (item instanceof MediaItemInfo) {
                        nextItem = (MediaItemInfo) item;
                    }
                    if (nextItem != null && nextItem.getUnique() != null) {
                        //tall or wide
                        isRightPortrait = nextItem.getIsLandscape() == 0;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if(isLeftPortrait && isRightPortrait){
                    Log.i(TAG, "getSpanSize: BOTH ARE PORTRAIT!");
                    resultSpanSize = numberOfColumns/2;
                }else if(isLeftPortrait){
                    Log.i(TAG, "getSpanSize: LEFT PORTRAIT, RIGHT LANDSCAPE!");
                    resultSpanSize = numberOfColumns/4;
                }else{
                    if(isRightPortrait){
                        Log.i(TAG, "getSpanSize: LEFT LANDSCAPE, RIGHT PORTRAIT!");
                        resultSpanSize = numberOfColumns - (numberOfColumns/4);
                    }else{
                        Log.i(TAG, "getSpanSize: BOTH ARE LANDSCAPE!");
                        resultSpanSize = numberOfColumns/2;
                    }
                }
            }else{
                //the last item
                if(isLeftPortrait){
                    Log.i(TAG, "getSpanSize: POSITION: "+position+", LEFT PHOTO ONLY, PORTRAIT!");
                    resultSpanSize = numberOfColumns/2;
                }else{
                    Log.i(TAG, "getSpanSize: POSITION: "+position+", LEFT PHOTO ONLY, LANDSCAPE!");
                    resultSpanSize = numberOfColumns/2;
                }
            }
        }else{
            //the right item of the span size
            currentItem = null;
            Object item = groupedCollection.get(position);
            if (item instanceof MediaItemInfo) {
                currentItem = (MediaItemInfo) item;
            }

            boolean isLeftPortrait = false;

            if (currentItem.getUnique() != null) {
                try {
                    //tall or wide
                    isLeftPortrait = currentItem.getIsLandscape() == 0;
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            boolean isRightPortrait = false;
            lastItem = null;

            try {
                // If the previous element can't be read or has no unique value, it counts as
                // landscape.
                item = groupedCollection.get(position - 1);
                if (item instanceof MediaItemInfo) {
                    lastItem = (MediaItemInfo) item;
                }
                if (lastItem != null && lastItem.getUnique() != null) {
                    //tall or wide
                    isRightPortrait = lastItem.getIsLandscape() == 0;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if(isRightPortrait && isLeftPortrait){
                Log.i(TAG, "getSpanSize: BOTH ARE PORTRAIT!");
                resultSpanSize = numberOfColumns/2;
            }else if(isRightPortrait){
                Log.i(TAG, "getSpanSize: LEFT PORTRAIT, RIGHT LANDSCAPE!");
                resultSpanSize = numberOfColumns - (numberOfColumns/4);
            }else{
                if(isLeftPortrait){
                    Log.i(TAG, "getSpanSize: LEFT LANDSCAPE, RIGHT PORTRAIT!");
                    resultSpanSize = numberOfColumns/4;
                }else{
                    Log.i(TAG, "getSpanSize: BOTH ARE LANDSCAPE!");
                    resultSpanSize = numberOfColumns/2;
                }
            }
        }


        Log.i(TAG, "getSpanSize: position: "+position+", resultSpanSize: "+resultSpanSize);

        return resultSpanSize;
    }
}

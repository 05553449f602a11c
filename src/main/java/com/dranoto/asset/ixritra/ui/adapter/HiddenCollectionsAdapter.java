/*
 * Shows hidden collections in a RecyclerView, newest event first, and reports taps on a row's
 * unhide control to an OnItemClickListener along with the row position. onResume loads the hidden
 * collections from CollectionMediaDescriptorDatabase and passes them to init. init sorts them,
 * then replaces the adapter's list on the main thread and notifies the view. The backing list is
 * also the lock object that the count, bind and lookup methods synchronize on.
 */
package com.dranoto.asset.ixritra.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CollectionWithIxriTra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HiddenCollectionsAdapter extends BaseAdapter<CollectionWithIxriTra> {

    private String TAG = "HiddenCollectionsAdapter";

    private OnItemClickListener onItemClickListener;
    private List<CollectionWithIxriTra> hiddenCollectionList = new ArrayList<>();
    /**
     * Bound to the main looper, so the list swap and notifyDataSetChanged run on the UI thread
     * even when init is called from another thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The context argument is not kept; data comes in only through onResume.
     */
    public HiddenCollectionsAdapter(Context applicationContext) {

    }

    public void onResume(Context applicationContext) {
        List<CollectionWithIxriTra> list = CollectionMediaDescriptorDatabase.Collections.getAllHiddenCollections(applicationContext);
        init(list);
    }

    /**
     * Sorts the given list in place before handing it to the posted task, so the caller's list is
     * reordered too.
     */
    private void init(final List<CollectionWithIxriTra> list) {
        Log.d(TAG, "init: +");
        // Newest event first; a missing start time counts as 0
        Collections.sort(list, new Comparator<CollectionWithIxriTra>() {
            @Override
            public int compare(CollectionWithIxriTra o1, CollectionWithIxriTra o2) {
                // For start times 5 and null, o1time is 5 and o2time is 0, so the comparator
                // returns -1 and the item with 5 sorts first; two nulls compare equal.
                long o1time = 0L, o2time = 0L;
                if (o1.getEventStartTime() != null)
                    o1time = o1.getEventStartTime();
                if (o2.getEventStartTime() != null)
                    o2time = o2.getEventStartTime();
                if (o1time == o2time)
                    return 0;
                else if (o1time > o2time)
                    return -1;
                else
                    return 1;
            }
        });
        // The lock is held only while posting. The clear, addAll and notify run later on the main
        // looper, together inside that runnable.
        synchronized (hiddenCollectionList) {
            Log.d(TAG, "init: +");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "run: addAll");
                    hiddenCollectionList.clear();
                    hiddenCollectionList.addAll(list);
                    notifyDataSetChanged();
                }
            });
        }
        Log.d(TAG, "init: -");
    }

    @NonNull
    @Override
    public BaseViewHolder<CollectionWithIxriTra> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder: ");
        return new HiddenCollectionsViewHolder(parent);
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount: " + hiddenCollectionList.size());
        synchronized (hiddenCollectionList) {
            return hiddenCollectionList.size();
        }
    }

    public HiddenCollectionsAdapter setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;

        return this;
    }

    @Override
    protected void
    onBindHolder(@NonNull BaseViewHolder<CollectionWithIxriTra> holder, int position) {
        Log.d(TAG, "onBindHolder: ");
        synchronized (hiddenCollectionList) {

            try {
                // Reset first, because a recycled holder may still be invisible from an earlier
                // failed bind.
                holder.itemView.setVisibility(View.VISIBLE);
                holder.bindHolder(hiddenCollectionList.get(position), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onItemClickListener != null) {
                            // Passes the position captured at bind time, not a value read at click
                            // time.
                            onItemClickListener.onUnhideClick(view, position);
                        }
                    }
                });
            } catch (Exception e) {
                // A failed bind is logged and the row is hidden, so it cannot show or act on
                // another item's content.
                Log.e(TAG, "onBindHolder: bind failed at " + position, e);
                holder.itemView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public CollectionWithIxriTra get(int position) {
        synchronized (hiddenCollectionList) {
            // Throws IndexOutOfBoundsException for a position outside the current list, as
            // ArrayList.get does.
            return hiddenCollectionList.get(position);
        }
    }

    public List<CollectionWithIxriTra> getHiddenCollectionList() {
        // Returns the backing list itself, the same object that init clears and refills and that
        // the other methods lock on.
        return hiddenCollectionList;
    }

    public interface OnItemClickListener {
        public void onUnhideClick(View v, int position);
    }
}

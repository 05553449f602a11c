/*
 * Shows highlighted collections, latest event first, capped at a maximum count for the main screen
 * while still counting every highlight received. onResume starts the highlights query with an
 * observer registered without a lifecycle owner. Each update is sorted, the capped list is rebuilt
 * under its lock, and a change notice is posted to the main looper. onPause removes that observer
 * and expects onResume to have run first.
 */
package com.dranoto.asset.ixritra.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecentHighlightsAdapterSquare extends BaseAdapter<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> {
    private String TAG = RecentHighlightsAdapterSquare.class.getCanonicalName();
    private LiveData<List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra>> liveData;
    private Observer<List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra>> observer;
    private OnItemClickListener onItemClickListener;

    private List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> storyList = new ArrayList<>();

    /**
     * Set from the constructor; a negative value other than -1 leaves the list empty, since the
     * list size can never be below it.
     */
    private int maxItemInMainScreen = -1;

    private Handler handler;
    private int totalItemCount;

    public RecentHighlightsAdapterSquare(Context context, int maxItemInMainScreen) {

        handler = new Handler(Looper.getMainLooper());
        this.maxItemInMainScreen = maxItemInMainScreen;

    }

    /**
     * isDescending is not passed on; the highlights query takes only the context, and the order
     * comes from the sort in init.
     */
    public void onResume(Context context, boolean isDescending)
    {
        liveData = CollectionMediaDescriptorDatabase.Collections.queryAllHighlights(context);
        observer = new Observer<List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra>>() {
            @Override
            public void onChanged(List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> stories) {
                init(stories);
            }
        };
        liveData.observeForever(observer);
    }

    private void init(List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> colls){
        Log.d(TAG, "init: +");
        // Same in-place sort as the recent-collections list: latest start time first, null counted
        // as 0, and ties keep their order.
        Collections.sort(colls, new Comparator<CollectionMediaDescriptorDatabase.CollectionWithIxriTra>(){
            public int compare(CollectionMediaDescriptorDatabase.CollectionWithIxriTra one, CollectionMediaDescriptorDatabase.CollectionWithIxriTra other) {
                long one_time = one.getEventStartTime() != null ?  one.getEventStartTime() : 0;
                long other_time = other.getEventStartTime() != null ?  other.getEventStartTime() : 0;
                if(one_time == other_time){
                    return 0;
                }
                return one_time > other_time ? -1 : 1;
            }
        });
        synchronized (storyList) {
            Log.d(TAG, "init: +");
            Log.d(TAG, "init: +++");
            storyList.clear();
            totalItemCount = 0;
            // With maxItemInMainScreen 3 and 5 collections, the first 3 in sorted order are kept
            // and totalItemCount ends at 5.
            for (CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection : colls) {
                totalItemCount++;
                // -1 means no limit on the number of items shown
                if (storyList.size() < maxItemInMainScreen || maxItemInMainScreen == -1) {
                    Log.i(TAG, "init: collection.getEventType(): " + collection.getEventType() + ", collection.getEventStartTime(): " + collection.getEventStartTime());
                    storyList.add(collection);
                }
            }
            // Only the change notice is posted here; the list itself was already rebuilt on the
            // calling thread while holding the lock.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
        Log.d(TAG, "init: -");
    }

    @Override
    public BaseViewHolder<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder: ");
        return new RecentHighlightsViewHolderSquare(parent);
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount: " + storyList.size());
        synchronized (storyList) {
            return storyList.size();
        }
    }

    public RecentHighlightsAdapterSquare setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    @Override
    protected void onBindHolder(BaseViewHolder<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> holder, final int position) {
        Log.d(TAG, "onBindHolder: ");
        synchronized (storyList) {
            // Binding errors are printed and swallowed, as in the recent-collections adapter.
            try {
                 holder.bindHolder(storyList.get(position), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the clicked view together with the position captured at bind
                        // time.
                        onItemClickListener.OnCollectionItemClick(v, position);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public CollectionMediaDescriptorDatabase.CollectionWithIxriTra get(int position) {
        synchronized (storyList) {
            return storyList.get(position);
        }
    }

    public void onPause() {
        liveData.removeObserver(observer);

    }

    /**
     * Counts every collection in the last update, including those beyond the cap; it stays 0 until
     * the first update arrives.
     */
    public int getTotalItemCount() {
        Log.i(TAG, ": getTotalItemCount: " + totalItemCount);
        return totalItemCount;
    }

    public interface OnItemClickListener {
        void OnCollectionItemClick(View v, int position);
    }
}

/*
 * Shows all collections, latest event first, in rows built by RecentCollectionViewHolder. onResume
 * starts a query and an observer registered without a lifecycle owner. Each update is sorted and
 * then copied into the adapter's list on the main thread. onPause removes that observer, so it
 * expects onResume to have run first, and each onResume replaces the previous query and observer.
 */
package com.dranoto.asset.ixritra.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecentCollectionAdapter extends BaseAdapter<CollectionMediaDescriptorDatabase.CollectionWithIxriTra>
{
    private String TAG = RecentCollectionAdapter.class.getCanonicalName();
    private LiveData<List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra>> liveData;
    private Observer<List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra>> observer;
    private AdapterView.OnItemClickListener onItemClickListener;
    private List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> storyList = new ArrayList<>();
    private Handler handler;

    /**
     * The constructor only sets up the main-thread handler; both arguments go unused, and no data
     * arrives until onResume.
     */
    public RecentCollectionAdapter(Context context, boolean isWithExplorePhotoBooks)
    {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Pairs with onPause: observeForever keeps this observer receiving updates until onPause
     * removes it.
     */
    public void onResume(Context context, boolean isDescending)
    {
        liveData = CollectionMediaDescriptorDatabase.Collections.queryAll(context,isDescending,true);
        observer = new Observer<List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra>>()
        {
            @Override
            public void onChanged(List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> stories)
            {
                init(stories);
            }
        };

        liveData.observeForever(observer);
    }

    private void init(List<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> colls){
        Log.d(TAG, "init: +");
        // Sorts the received list in place by event start time, latest first, with a null time
        // treated as 0. For times 100, null and 300 the order becomes 300, 100, null. Equal times
        // return 0, and because Collections.sort is stable they keep the query's order.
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
            // The clear, refill and notify run together in one task posted to the main looper, so
            // the list is swapped in the same pass that signals the change.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    storyList.clear();
                    storyList.addAll(colls);
                    notifyDataSetChanged();
                }
            });
        }
        Log.d(TAG, "init: -");
    }

    @Override
    public BaseViewHolder<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Log.d(TAG, "onCreateViewHolder: ");
        return new RecentCollectionViewHolder(parent);
    }

    @Override
    public int getItemCount()
    {
        Log.d(TAG, "getItemCount: " + storyList.size());
        synchronized (storyList) {
            return storyList.size();
        }
    }

    public RecentCollectionAdapter setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener)
    {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    @Override
    protected void onBindHolder(BaseViewHolder<CollectionMediaDescriptorDatabase.CollectionWithIxriTra> holder, final int position)
    {
        Log.d(TAG, "onBindHolder: ");
        synchronized (storyList) {
            try {
                // Exceptions thrown while binding are printed and swallowed, leaving the row as
                // the holder left it.
                holder.bindHolder(storyList.get(position), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the bound position both as the position and as the id, with no
                        // parent or view.
                        onItemClickListener.onItemClick(null, null, position, position);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public CollectionMediaDescriptorDatabase.CollectionWithIxriTra get(int position)
    {
        synchronized (storyList) {
            return storyList.get(position);
        }
    }

    public void onPause(){
        liveData.removeObserver(observer);

    }
}

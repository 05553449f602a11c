/*
 * Shows collections newest first. onResume starts an observeForever query, and each delivery goes
 * through init, which sorts the list and posts the swap into storyList to the main looper, where
 * the adapter is redrawn. Nothing is observed until onResume runs. onPause must follow it to
 * detach the observer, because observeForever is not tied to any lifecycle. Row taps are forwarded
 * to AdapterView-style listeners.
 */
package com.dranoto.asset.ixritra.ui.adapter.v4;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CollectionWithIxriTra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecentCollectionAdapter extends BaseAdapter<CollectionWithIxriTra> {
    private String TAG = RecentCollectionAdapter.class.getCanonicalName();
    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    private List<CollectionWithIxriTra> storyList = new ArrayList<>();
    private LiveData<List<CollectionWithIxriTra>> liveData;
    private Observer<List<CollectionWithIxriTra>> observer;
    /**
     * Bound to the main looper, so the list swap and redraw always run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Registers nothing; callers must call onResume before the adapter shows any data.
     */
    public RecentCollectionAdapter(Context context, boolean onlyShowCollectionWithStory) {

    }

    /**
     * Each call creates a new LiveData and observer and overwrites both fields, so calls must
     * alternate with onPause or the older observer stays registered.
     */
    public void onResume(Context context, boolean onlyShowCollectionWithStory) {
        liveData = CollectionMediaDescriptorDatabase.Collections.queryAll(context, onlyShowCollectionWithStory, true);
        observer = new Observer<List<CollectionWithIxriTra>>() {
            @Override
            public void onChanged(@Nullable List<CollectionWithIxriTra> collectionList) {
                init(collectionList);
            }
        };
        liveData.observeForever(observer);
    }

    /**
     * ret must be non-null, because Collections.sort throws on null; the list is sorted in place
     * on the calling thread before the swap is posted.
     */
    private void init(List<CollectionWithIxriTra> ret) {
        Log.d(TAG, "init: +");
        // newest event start time first; a missing time counts as 0
        Collections.sort(ret, new Comparator<CollectionWithIxriTra>() {
            @Override
            public int compare(CollectionWithIxriTra o1, CollectionWithIxriTra o2) {
                long o1_time = 0;
                if (o1.getEventStartTime() != null) {
                    o1_time = o1.getEventStartTime();
                }
                long o2_time = 0;
                if (o2.getEventStartTime() != null) {
                    o2_time = o2.getEventStartTime();
                }
                // Example: times 9, null and 5 sort as 9, 5, null, because null counts as 0 and
                // larger times come first.
                return o1_time == o2_time ? 0 : o1_time > o2_time ? -1 : 1;
            }
        });

        synchronized (storyList) {
            Log.d(TAG, "init: +");
            // The lock covers only the post; the clear and addAll run later on the main thread,
            // outside the lock.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "run: addAll");
                    storyList.clear();
                    storyList.addAll(ret);

                    notifyDataSetChanged();
                }
            });
        }
        Log.d(TAG, "init: -");
    }


    @NonNull
    @Override
    public BaseViewHolder<CollectionWithIxriTra> onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        Log.d(TAG, "onCreateViewHolder: ");
        return new RecentCollectionViewHolder(viewGroup);
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount: " + storyList.size());
        synchronized (storyList) {
            int ret = storyList.size();
            return ret;
        }
    }

    public RecentCollectionAdapter setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public RecentCollectionAdapter setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }

    @Override
    protected void onBindHolder(@NonNull BaseViewHolder<CollectionWithIxriTra> holder, int position) {
        Log.d(TAG, "onBindHolder: ");
        synchronized (storyList) {
            try {
                // Any exception from the lookup or the subclass bind is printed and skipped, so
                // the row is left as it was.
                holder.bindHolder(storyList.get(position), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onItemClickListener != null) {
                            // Passes null for parent and view, and the bound position as both
                            // position and id.
                            onItemClickListener.onItemClick(null, null, position, position);
                        }
                    }
                }, onItemLongClickListener == null ? null : new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        Log.i(TAG, "onLongClick: >> onItemLongClick");
                        if (onItemLongClickListener != null) {
                            onItemLongClickListener.onItemLongClick(null, null, position, position);
                        }
                        return true;
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }


    public CollectionWithIxriTra get(int position) {
        synchronized (storyList) {
            return storyList.get(position);
        }
    }

    public List<CollectionWithIxriTra> getRecentCollectionList() {
        // Returns the adapter's own list, not a copy, so changes made by the caller alter what is
        // shown without a redraw.
        return storyList;
    }

    public void onPause() {
        // Throws NullPointerException if onResume has not run, since liveData is set only there.
        liveData.removeObserver(observer);
    }
}

/*
 * Keeps a sorted, optionally capped list of location collections for a RecyclerView and refreshes
 * it whenever the database's LiveData emits. onResume subscribes with observeForever and onPause
 * unsubscribes, so the two must be called in pairs. Each emission runs init, which sorts newest
 * first, rebuilds storyList under its own lock and posts notifyDataSetChanged to the main looper.
 * Rows are bound by RecentLocationsViewHolderSquare, and taps are reported with their position
 * through OnItemClickListener.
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
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CollectionWithIxriTra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RecentLocationsAdapterSquare extends BaseAdapter<CollectionWithIxriTra> {
    private String TAG = RecentLocationsAdapterSquare.class.getCanonicalName();

    /**
     * Rows currently shown; it is also the lock for reads and rebuilds, so a bind does not
     * interleave with a rebuild.
     */
    private List<CollectionWithIxriTra> storyList;
    private LiveData<List<CollectionWithIxriTra>> liveData;
    private Observer<List<CollectionWithIxriTra>> observer;
    /**
     * A value of -1 means no cap; otherwise at most this many rows are kept.
     */
    private int maxItemInMainScreen;
    /**
     * Counts every item the database delivered, including ones dropped by the cap or the title
     * filter; example: cap 3 and 5 items, none titled "My Book", gives 3 rows but a total of 5.
     */
    private int totalItemCount;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void OnLocationsItemClick(View view, int position);
    }

    private Handler handler;

    public RecentLocationsAdapterSquare(Context context, int max) {
        this.storyList = new ArrayList<>();
        // The field is preset to -1 and then replaced by max, so passing -1 disables the cap.
        this.maxItemInMainScreen = -1;
        this.handler = new Handler(Looper.getMainLooper());
        this.maxItemInMainScreen = max;
    }

    /**
     * Queries a fresh LiveData on each call and observes it without a lifecycle owner, so the
     * subscription lasts until onPause removes it.
     */
    public void onResume(Context context, boolean hasStoragePermission) {
        liveData = CollectionMediaDescriptorDatabase.Collections.queryAllLocations(context);
        observer = (list) -> init(list);
        liveData.observeForever(observer);
    }

    private void init(List<CollectionWithIxriTra> list) {
        Log.d(TAG, "init: +");
        // newest event first; a missing start time counts as 0
        Collections.sort(list, new Comparator<CollectionWithIxriTra>() {
            @Override
            public int compare(CollectionWithIxriTra a, CollectionWithIxriTra b) {
                long a_eventStartTime = 0;
                long b_eventStartTime = 0;

                if (a.getEventStartTime() != null) {
                    a_eventStartTime = a.getEventStartTime();
                }

                if (b.getEventStartTime() != null) {
                    b_eventStartTime = b.getEventStartTime();
                }

                // Example: start times 200, null and 500 sort as 500, 200, null; equal times keep
                // their order because Collections.sort is stable.
                if (a_eventStartTime == b_eventStartTime) {
                    return 0;
                } else {
                    if (a_eventStartTime > b_eventStartTime) {
                        return -1;
                    } else {
                        return 1;
                    }
                }
            }
        });

        synchronized (storyList) {
            Log.d(TAG, "init: +");
            Log.d(TAG, "init: +++");
            storyList.clear();
            this.totalItemCount = 0;
            for (CollectionWithIxriTra collection : list) {
                this.totalItemCount++;
                // The cap is checked on storyList size before the title filter, so a skipped "My
                // Book" entry does not use up a slot.
                if (this.storyList.size() < maxItemInMainScreen || maxItemInMainScreen == -1) {
                    Log.i(TAG, "init: collection.getEventType(): " + collection.getEventType() + ", collection.getEventStartTime(): " + collection.getEventStartTime());
                    if (collection != null && !collection.getTitle().equals("My Book")) {
                        storyList.add(collection);
                    }
                }
            }

            // The notify call is posted to the main looper rather than run inline, so it runs on
            // the UI thread after this lock is released.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    RecentLocationsAdapterSquare.this.notifyDataSetChanged();
                }
            });

        }
        Log.d(TAG, "init: -");
    }

    @Override
    public BaseViewHolder<CollectionWithIxriTra> onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder: ");
        return new RecentLocationsViewHolderSquare(parent);
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount: " + storyList.size());
        synchronized (storyList) {
            return storyList.size();
        }
    }

    public RecentLocationsAdapterSquare setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    @Override
    protected void onBindHolder(BaseViewHolder<CollectionWithIxriTra> holder, int position) {
        Log.d(TAG, "onBindHolder: ");
        synchronized (storyList) {
            try {
                // The listener reports the position captured at bind time; any exception from
                // binding is printed instead of propagated.
                holder.bindHolder(storyList.get(position), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemClickListener.OnLocationsItemClick(view, position);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the shown row at position; like List.get, it throws for an index outside 0 to
     * getItemCount() - 1.
     */
    public CollectionWithIxriTra get(int position) {
        synchronized (storyList) {
            return storyList.get(position);
        }
    }

    /**
     * Uses the liveData and observer set by onResume, so call it only after onResume.
     */
    public void onPause() {
        liveData.removeObserver(observer);
    }

    /**
     * Unlike getItemCount, this reports every delivered item from before capping and filtering.
     */
    public int getTotalItemCount() {
        Log.i(TAG, ": getTotalItemCount: " + this.totalItemCount);
        return this.totalItemCount;
    }
}

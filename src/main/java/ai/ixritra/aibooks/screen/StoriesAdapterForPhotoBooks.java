/*
 * Feeds a RecyclerView with one header row followed by photo-book collections loaded from a
 * LiveData query. onResume starts observing the query with observeForever, and onPause detaches
 * that same observer, so the two are meant to be called in pairs. Each delivered list is sorted
 * newest event first and then handed to the main thread. There, DiffUtil compares it with the
 * current storyList, the updates are dispatched, and storyList is replaced. Adapter position 0 is
 * the header and position p above 0 shows storyList entry p - 1, which is why getItemCount adds
 * one and the diff callback puts a null at index 0 of both lists.
 */
package ai.ixritra.aibooks.screen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.adapter.v4.BaseAdapter;
import com.dranoto.asset.ixritra.ui.adapter.v4.BaseViewHolder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.CollectionWithIxriTra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StoriesAdapterForPhotoBooks extends BaseAdapter<CollectionWithIxriTra> {
    private String TAG = StoriesAdapterForPhotoBooks.class.getCanonicalName();
    /**
     * Story rows in display order; adapter position p above 0 shows entry p - 1. It is also the
     * monitor for the synchronized blocks, and it is only changed in place with clear and addAll,
     * so the lock object stays the same.
     */
    private List<CollectionWithIxriTra> storyList = new ArrayList<>();
    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    /**
     * When true, the next list applied on the main thread also triggers notifyDataSetChanged after
     * the diff dispatch. onResume sets it, so the first delivery after each resume forces a full
     * rebind, and the posted runnable clears it after use.
     */
    private boolean isNeedToUpdate = false;
    /**
     * Bound to the main looper, so diffing, dispatching and swapping storyList run on the UI
     * thread whichever thread init is called from.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Kept so that onPause can remove exactly the observer that onResume registered; both fields
     * are null until onResume runs.
     */
    private LiveData<List<CollectionWithIxriTra>> liveData;
    private Observer<List<CollectionWithIxriTra>> observer;

    /**
     * Compares two snapshots for DiffUtil. Both lists are copied and given a null header at index
     * 0, so old and new positions match adapter positions directly. Example: old storyList [A, B]
     * and new list [B, A, C] become [null, A, B] and [null, B, A, C], with sizes 3 and 4.
     */
    public class CollectionsDiffUtilCallback extends DiffUtil.Callback {
        List<CollectionWithIxriTra> oldCollections = new ArrayList<>();
        List<CollectionWithIxriTra> newCollections = new ArrayList<>();


        public CollectionsDiffUtilCallback(List<CollectionWithIxriTra> oldCollectionList, List<CollectionWithIxriTra> newCollectionList) {
            Log.i(TAG, "CollectionsDiffUtilCallback: new()");
            // Index 0 stands for the header row
            oldCollections.clear();
            oldCollections.addAll(oldCollectionList);
            oldCollections.add(0, null);

            newCollections.clear();
            newCollections.addAll(newCollectionList);
            newCollections.add(0, null);
        }

        @Override
        public int getOldListSize() {
            Log.i(TAG, "CollectionsDiffUtilCallback: getOldListSize: oldCollections.size(): " + oldCollections.size());
            return oldCollections.size();
        }

        @Override
        public int getNewListSize() {
            Log.i(TAG, "CollectionsDiffUtilCallback: getNewListSize: newCollections.size(): " + newCollections.size());
            return newCollections.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // The header only matches the header. Old 0 with new 0 gives true, while 0 paired with
            // any story position gives false, so the header is never moved or merged with a story.
            if (oldItemPosition == 0 || newItemPosition == 0) {
                return oldItemPosition == newItemPosition;
            } else {
                // Stories count as the same item when their collection ids are equal. Only a
                // comparison that completes and finds different ids returns false; if the
                // comparison throws, the exception is printed and the pair is reported as the same
                // item.
                try {
                    if (!oldCollections.get(oldItemPosition).getCollectionId().equals(newCollections.get(newItemPosition).getCollectionId())) {
                        Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: getCollectionId is different!, position: " + oldItemPosition);
                        return false;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: result true, position: " + oldItemPosition);
                return true;
            }
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // DiffUtil only asks about pairs that areItemsTheSame accepted, so index 0 here is the
            // header paired with itself and has no content to compare.
            if (oldItemPosition == 0) {
                return true;
            } else {
                // Each field check has its own try, so an exception in one check only skips that
                // check and the rest still run. Progress is compared only when both values are
                // non-null, by intValue: 40 against 41 reports a change, while null against 40 is
                // not checked here.
                try {
                    if (oldCollections != null && newCollections != null && oldCollections.get(oldItemPosition) != null && newCollections.get(newItemPosition) != null && oldCollections.get(oldItemPosition).getCurrentProgress() != null && newCollections.get(newItemPosition).getCurrentProgress() != null) {
                        if (oldCollections.get(oldItemPosition).getCurrentProgress().intValue() != newCollections.get(newItemPosition).getCurrentProgress().intValue()) {
                            Log.i(TAG, "CollectionsDiffUtilCallback: areContentsTheSame: currentProgress is different!, position: " + oldItemPosition);
                            return false;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    if (oldCollections != null && newCollections != null && oldCollections.get(oldItemPosition) != null && newCollections.get(newItemPosition) != null) {
                        // Status values are compared with != rather than equals.
                        if (oldCollections.get(oldItemPosition).getCurrentStatus() != newCollections.get(newItemPosition).getCurrentStatus()) {
                            Log.i(TAG, "CollectionsDiffUtilCallback: areContentsTheSame: currentStatus is different!, position: " + oldItemPosition);
                            return false;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    if (oldCollections != null && newCollections != null && oldCollections.get(oldItemPosition) != null && newCollections.get(newItemPosition) != null) {
                        // Changed when both covers exist and differ, or exactly one of them is
                        // null. Title and subtitle below follow the same rule.
                        if (oldCollections.get(oldItemPosition).getCoverPhoto() != null && newCollections.get(newItemPosition).getCoverPhoto() != null && !oldCollections.get(oldItemPosition).getCoverPhoto().equals(newCollections.get(newItemPosition).getCoverPhoto())
                                || (oldCollections.get(oldItemPosition).getCoverPhoto() == null) != (newCollections.get(newItemPosition).getCoverPhoto() == null)) {
                            Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: diff coverPhoto is different!, position: " + oldItemPosition);
                            return false;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    if (oldCollections != null && newCollections != null && oldCollections.get(oldItemPosition) != null && newCollections.get(newItemPosition) != null) {
                        if (oldCollections.get(oldItemPosition).getTitle() != null && newCollections.get(newItemPosition).getTitle() != null && !oldCollections.get(oldItemPosition).getTitle().equals(newCollections.get(newItemPosition).getTitle())
                                || (oldCollections.get(oldItemPosition).getTitle() == null) != (newCollections.get(newItemPosition).getTitle() == null)) {
                            Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: diff title is different!, position: " + oldItemPosition);
                            return false;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    if (oldCollections != null && newCollections != null && oldCollections.get(oldItemPosition) != null && newCollections.get(newItemPosition) != null) {
                        if (oldCollections.get(oldItemPosition).getSubtitle() != null && newCollections.get(newItemPosition).getSubtitle() != null && !oldCollections.get(oldItemPosition).getSubtitle().equals(newCollections.get(newItemPosition).getSubtitle())
                                || (oldCollections.get(oldItemPosition).getSubtitle() == null) != (newCollections.get(newItemPosition).getSubtitle() == null)) {
                            Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: diff subTitle is different!, position: " + oldItemPosition);
                            return false;
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Reaching here means no checked field differs, so DiffUtil leaves the row alone;
                // a difference found above makes it dispatch a change for that row instead.
                Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: result true, position: " + oldItemPosition);
                return true;
            }
        }

    }


    public StoriesAdapterForPhotoBooks(Context context, boolean isYearBook) {
    }

    /**
     * Each call registers a fresh observer with observeForever, which stays attached with no
     * lifecycle owner until onPause removes it. Setting the flag first makes the first delivered
     * list refresh the whole view.
     */
    public void onResume(Context context, boolean isYearBook) {
        isNeedToUpdate = true;
        liveData = CollectionMediaDescriptorDatabase.Collections.queryAll(context, isYearBook, true);
        observer = new androidx.lifecycle.Observer<List<CollectionWithIxriTra>>() {

            @Override
            public void onChanged(final List<CollectionWithIxriTra> list) {
                init(list);
            }
        };
        liveData.observeForever(observer);
    }

    /**
     * Called with each list the query delivers. The list is sorted in place, then the diff and
     * swap are posted to the main thread, so the adapter changes only after init has returned.
     */
    private void init(final List<CollectionWithIxriTra> list) {
        Log.d(TAG, "init: +");


        // Newest event first. Start times are compared directly rather than subtracted, and a null
        // start time counts as 0, so it sorts after any positive time. Example: 300, null, 500
        // sort to 500, 300, null.
        Collections.sort(list, new Comparator<CollectionWithIxriTra>() {
            @Override
            public int compare(CollectionWithIxriTra sort1, CollectionWithIxriTra sort2) {
                long s1 = sort1.getEventStartTime() != null ? sort1.getEventStartTime() : 0;
                long s2 = sort2.getEventStartTime() != null ? sort2.getEventStartTime() : 0;
                if (s1 == s2) {
                    return 0;
                } else if (s1 > s2) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });


        synchronized (storyList) {
            Log.d(TAG, "init: +");
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Log.i(TAG, "run: addAll");

                    // The diff must be computed and dispatched before storyList is replaced,
                    // because the old snapshot is read from storyList itself.
                    CollectionsDiffUtilCallback newDiffUtilCallback = new CollectionsDiffUtilCallback(storyList, list);
                    DiffUtil.calculateDiff(newDiffUtilCallback).dispatchUpdatesTo(StoriesAdapterForPhotoBooks.this);

                    Log.i(TAG, "run: storyList.isEmpty(): " + storyList.isEmpty() + ", storyList.size(): " + storyList.size() + ", list.size(): " + list.size());
                    // A first load or a change in count also forces a full refresh on top of the
                    // dispatched diff. Example: 2 stories replaced by 3 sets the flag, while 3
                    // stories replaced by 3 with new titles rely on the diff alone.
                    if (storyList.isEmpty() || (storyList != null && list != null && storyList.size() != list.size())) {
                        isNeedToUpdate = true;
                    }
                    // Cleared and refilled rather than reassigned, so the list handed out by
                    // getRecentCollectionList and the synchronized monitor remain the same object.
                    storyList.clear();
                    storyList.addAll(list);
                    if (isNeedToUpdate) {
                        Log.i(TAG, "run: isNeedToUpdate true case");
                        notifyDataSetChanged();
                    }
                    // Reset so that later deliveries rely on the diff alone unless the count
                    // changes or onResume runs again.
                    isNeedToUpdate = false;
                }
            });
        }
        Log.d(TAG, "init: -");
    }

    @Override
    public BaseViewHolder<CollectionWithIxriTra> onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder: ");
        // Every row, the header included, uses the same holder type; the header is told apart by
        // the null item passed to bindHolder.
        return new StoriesViewHolderForPhotoBooks(parent);
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount: " + storyList.size());
        synchronized (storyList) {
            // One extra row for the header, so an empty storyList still gives a count of 1.
            return storyList.size() + 1;
        }
    }

    public StoriesAdapterForPhotoBooks setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public StoriesAdapterForPhotoBooks setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
        return this;
    }

    /**
     * Story row listeners read the holder's current adapter position at click time. Both callbacks get null for parent and view,
     * and the position is passed as the id as well.
     */
    @Override
    protected void onBindHolder(final BaseViewHolder<CollectionWithIxriTra> holder, final int position) {
        Log.d(TAG, "onBindHolder: ");
        synchronized (storyList) {
            try {
                // The header binds a null item, and its listeners pass the position captured at
                // bind time, which is 0 here.
                if (position == 0) {
                    holder.bindHolder(null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (onItemClickListener != null) {
                                        onItemClickListener.onItemClick(null, null, position, position);
                                    }
                                }
                            },
                            onItemLongClickListener != null ? new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    Log.i(TAG, "onLongClick: >> onItemLongClick");
                                    if (onItemLongClickListener != null) {
                                        onItemLongClickListener.onItemLongClick(null, null, position, position);
                                    }
                                    return true;
                                }
                            } : null
                    );
                } else {
                    // Story rows are offset by one: adapter position 3 shows storyList entry 2.
                    holder.bindHolder(
                            storyList.get(position - 1),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    int current = holder.getAdapterPosition();
                                    if (onItemClickListener != null && current != RecyclerView.NO_POSITION) {
                                        onItemClickListener.onItemClick(null, null, current, current);
                                    }
                                }
                            },
                            onItemLongClickListener != null ? new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    Log.i(TAG, "onLongClick: >> onItemLongClick");
                                    int current = holder.getAdapterPosition();
                                    if (onItemLongClickListener != null && current != RecyclerView.NO_POSITION) {
                                        onItemLongClickListener.onItemLongClick(null, null, current, current);
                                    }
                                    return true;
                                }
                            } : null
                    );
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Indexes storyList directly with no header offset, so a caller holding adapter position p
     * should pass p - 1. An index out of range is printed and null is returned.
     */
    public CollectionWithIxriTra get(int position) {
        try {
            synchronized (storyList) {
                return storyList.get(position);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the adapter's own list, not a copy, so it reflects later updates, and changing it
     * changes what the adapter shows without any notification.
     */
    public List<CollectionWithIxriTra> getRecentCollectionList() {
        return storyList;
    }

    /**
     * Removes the observer registered by the last onResume; calling this before any onResume
     * throws a NullPointerException because liveData is still null.
     */
    public void onPause() {
        liveData.removeObserver(observer);
    }

}

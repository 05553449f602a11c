/*
 * Shows a list of collections from a LiveData query, ordered by event start time with the newest
 * first. onResume starts the query and observes it without a lifecycle owner. Each result goes to
 * init, which sorts the list and posts a step to the main thread. That step diffs the list against
 * the held storyList, dispatches the changes, replaces storyList's contents, and may force a full
 * refresh. onPause detaches the observer and needs a prior onResume. Binding reads storyList under
 * its lock and wraps clicks so that they report the holder's current adapter position.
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

public class RecentCollectionAdapter extends BaseAdapter<CollectionWithIxriTra> {

    private String TAG = RecentCollectionAdapter.class.getCanonicalName();
    /**
     * Rows shown by the adapter, also used as the lock object; the instance is assigned once and
     * only its contents are replaced, on the main thread.
     */
    private List<CollectionWithIxriTra> storyList;
    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    private Observer<List<CollectionWithIxriTra>> observer;
    private LiveData<List<CollectionWithIxriTra>> liveData;
    /**
     * When set, the posted update calls notifyDataSetChanged after the diff dispatch; onResume and
     * a size change set it, and every posted update clears it.
     */
    private boolean isNeedToUpdate;
    /**
     * Bound to the main looper so that replacing storyList and notifying the RecyclerView happen
     * on the main thread.
     */
    private Handler handler;

    public RecentCollectionAdapter(final Context context, final boolean yearBook) {
        this.storyList = new ArrayList<>();
        isNeedToUpdate = false;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Each call builds a new query and observer and overwrites the stored ones, so pair each call
     * with onPause, which removes only the latest observer; setting the flag makes the first
     * delivery after resuming refresh every row.
     */
    public void onResume(final Context context, final boolean yearBook) {
        isNeedToUpdate = true;
        liveData = CollectionMediaDescriptorDatabase.Collections
                .queryAll(context, yearBook, true);

        observer = new Observer<List<CollectionWithIxriTra>>() {
            @Override
            public void onChanged(List<CollectionWithIxriTra> collections) {
                init(collections);
            }
        };

        // observeForever is not tied to a lifecycle owner, so deliveries continue, even while
        // hidden, until onPause removes the observer.
        liveData.observeForever(observer);
    }

    /**
     * Sorts the delivered list in place, so the list passed to the observer is reordered too.
     */
    private void init(final List<CollectionWithIxriTra> list) {
        Log.d(TAG, "init: +");
        // Newest event first; a missing start time counts as 0
        Collections.sort(list, new Comparator<CollectionWithIxriTra>() {
            @Override
            public int compare(CollectionWithIxriTra s1, CollectionWithIxriTra s2) {
                long startTime1 = 0;
                long startTime2 = 0;
                if (s1.getEventStartTime() != null)
                    startTime1 = s1.getEventStartTime();
                if (s2.getEventStartTime() != null)
                    startTime2 = s2.getEventStartTime();

                if (startTime1 == startTime2) return 0;

                if (startTime1 > startTime2) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        // The lock covers only posting the runnable; the runnable runs later on the main thread
        // without holding it.
        synchronized (this.storyList) {
            Log.d(TAG, "init: +");
            handler.post(new Runnable() {

                @Override
                public void run() {
                    Log.i(TAG, "run: addAll");
                    // The callback copies both lists, so the diff compares a snapshot of the old
                    // rows even though storyList is cleared a few lines below.
                    DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(
                            new CollectionsDiffUtilCallback(storyList, list));
                    // Changes are dispatched while storyList still holds the old rows, before its
                    // contents are overwritten.
                    diffResult.dispatchUpdatesTo(RecentCollectionAdapter.this);
                    Log.i(TAG, "run: storyList.isEmpty(): " + storyList.isEmpty() + ", storyList.size(): " + storyList.size() + ", list.size(): " + list.size());
                    // && binds tighter than ||, so this holds when storyList is empty or the sizes
                    // differ. Example: old 3 rows, new 4 gives a full refresh; old 3, new 3 with
                    // one title changed relies on the diff's change event alone.
                    if (storyList.isEmpty() || ((storyList != null) && (list != null)) && (storyList.size() != list.size())) {
                        isNeedToUpdate = true;
                    }
                    // clear and addAll keep the same instance, so a list obtained earlier from
                    // getRecentCollectionList sees the new rows.
                    storyList.clear();
                    storyList.addAll(list);
                    if (isNeedToUpdate) {
                        Log.i(TAG, "run: isNeedToUpdate true case");
                        notifyDataSetChanged();
                    }
                    // Cleared so that later deliveries of the same size rely only on the diff
                    // until the next onResume.
                    isNeedToUpdate = false;
                }
            });
        }

        Log.d(TAG, "init: -");
    }

    @Override
    public BaseViewHolder<CollectionWithIxriTra> onCreateViewHolder(final ViewGroup parent, final int viewType) {
        Log.d(TAG, "onCreateViewHolder: ");
        // The view type is ignored; every row uses the same holder class.
        return new RecentCollectionViewHolder(parent);
    }

    @Override
    public int getItemCount() {
        // The size is logged before the lock is taken.
        Log.d(TAG, "getItemCount: " + storyList.size());
        synchronized (this.storyList) {
            return storyList.size();
        }
    }

    public RecentCollectionAdapter setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public RecentCollectionAdapter setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
        return this;
    }

    @Override
    protected void onBindHolder(final BaseViewHolder<CollectionWithIxriTra> holder, final int position) {
        Log.d(TAG, "onBindHolder: ");
        // An exception while binding, such as a position beyond storyList, is printed and the row
        // is left unbound.
        synchronized (storyList) {
            try {
                // The click handlers read the holder's adapter position at click time. They pass null for the
                // view arguments and the position as both position and id.
                holder.bindHolder(storyList.get(position), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Read at click time, so rows that moved after binding report
                                // their new position; NO_POSITION, which a holder has while being
                                // removed, drops the click.
                                int adapterPosition = holder.getAdapterPosition();
                                if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION)
                                    onItemClickListener.onItemClick(null, null, adapterPosition, adapterPosition);
                            }
                        }, onItemLongClickListener != null ? new View.OnLongClickListener() {
                            // Created only if a long-click listener was set at bind time, so a
                            // listener set later reaches only rows bound afterwards; it returns
                            // true to consume the press even when no callback runs.
                            @Override
                            public boolean onLongClick(View v) {
                                Log.i(TAG, "onLongClick: >> onItemLongClick");
                                int adapterPosition = holder.getAdapterPosition();
                                if (onItemLongClickListener != null && adapterPosition != RecyclerView.NO_POSITION)
                                    onItemLongClickListener.onItemLongClick(null, null, adapterPosition, adapterPosition);
                                return true;
                            }
                        } : null
                );
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null instead of throwing for a position outside storyList, so callers must check the
     * result.
     */
    public CollectionWithIxriTra get(int position) {
        try {
            synchronized (storyList) {
                return storyList.get(position);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the adapter's own list, not a copy; its contents change whenever a posted update
     * runs.
     */
    public List<CollectionWithIxriTra> getRecentCollectionList() {
        return storyList;
    }

    public void onPause() {
        // Requires a prior onResume, since liveData and observer are null until then.
        liveData.removeObserver(observer);
    }

    /**
     * Row identity is the collection id; content equality covers progress, status, cover photo,
     * title and subtitle.
     */
    public class CollectionsDiffUtilCallback extends DiffUtil.Callback {
        List<CollectionWithIxriTra> oldCollections = new ArrayList<>();
        List<CollectionWithIxriTra> newCollections = new ArrayList<>();

        public CollectionsDiffUtilCallback(List<CollectionWithIxriTra> savedCollections, List<CollectionWithIxriTra> currentList) {
            Log.i(TAG, "CollectionsDiffUtilCallback: new()");
            this.oldCollections.clear();
            this.oldCollections.addAll(savedCollections);
            this.newCollections.clear();
            this.newCollections.addAll(currentList);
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

            try {
                // If either lookup throws, for example on a null id, the exception is printed and
                // the pair still counts as the same item.
                if (!oldCollections.get(oldItemPosition).getCollectionId().equals(newCollections.get(newItemPosition).getCollectionId())) {
                    Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: getCollectionId is different!, position: " + oldItemPosition);
                    return false;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: result true, position: " + oldItemPosition);
            return true;
        }

        /**
         * Null-safe equality: two nulls are equal, and a null and a non-null are not.
         */
        private boolean isSameValue(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {

            try {
                // Progress is compared by int value; if a check throws, for example on a null
                // progress, it is treated as passed and the next field is checked.
                if (oldCollections.get(oldItemPosition).getCurrentProgress().intValue() != newCollections.get(newItemPosition).getCurrentProgress().intValue()) {
                    Log.i(TAG, "CollectionsDiffUtilCallback: areContentsTheSame: currentProgress is different!, position: " + oldItemPosition);
                    return false;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            try {
                // Each field check returns false at the first difference, so later fields are not
                // read once one differs.
                if (oldCollections.get(oldItemPosition).getCurrentStatus() != newCollections.get(newItemPosition).getCurrentStatus()) {
                    Log.i(TAG, "CollectionsDiffUtilCallback: areContentsTheSame: currentStatus is different!, position: " + oldItemPosition);
                    return false;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            try {
                // The cover photo, title and subtitle use isSameValue, so a null on both sides
                // counts as unchanged.
                if (!isSameValue(oldCollections.get(oldItemPosition).getCoverPhoto(), newCollections.get(newItemPosition).getCoverPhoto())) {
                    Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: diff coverPhoto is different!, position: " + oldItemPosition);
                    return false;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            try {
                if (!isSameValue(oldCollections.get(oldItemPosition).getTitle(),
                        newCollections.get(newItemPosition).getTitle())) {
                    Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: diff title is different!, position: " + oldItemPosition);
                    return false;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            try {
                if (!isSameValue(oldCollections.get(oldItemPosition).getSubtitle(),
                        newCollections.get(newItemPosition).getSubtitle())) {
                    Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: diff subTitle is different!, position: " + oldItemPosition);
                    return false;
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            // All five checks passed or threw, so the row keeps its bound view without a change
            // event.
            Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: result true, position: " + oldItemPosition);
            return true;
        }
    }
}

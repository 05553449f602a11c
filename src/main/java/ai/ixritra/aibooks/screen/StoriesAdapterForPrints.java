/*
 * Feeds a RecyclerView with collections from a LiveData query and places a header slot at adapter
 * position 0, ahead of them. onResume starts observing the query. Each emission goes to init,
 * which sorts the entries newest first and then posts a runnable to the main thread. That runnable
 * diffs the sorted entries against storyList, dispatches the diff and replaces storyList's
 * contents. Because of the header, adapter position p maps to storyList index p - 1 in
 * onBindHolder. onPause removes the observer that the latest onResume registered, so onResume must
 * run first.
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

public class StoriesAdapterForPrints extends BaseAdapter<CollectionWithIxriTra> {
    private String TAG = StoriesAdapterForPrints.class.getCanonicalName();
    /**
     * Backing list of the collections shown after the header, and the lock object used by init,
     * getItemCount, onBindHolder and get. Its contents are replaced only inside the runnable that
     * init posts.
     */
    private List<CollectionWithIxriTra> storyList = new ArrayList<>();
    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    /**
     * The LiveData and observer are kept in fields so that onPause can remove the same observer
     * instance that onResume registered.
     */
    private LiveData<List<CollectionWithIxriTra>> liveData;
    private Observer<List<CollectionWithIxriTra>> observer;
    /**
     * Set by onResume, and also by the posted runnable when storyList was empty or changed size.
     * When it is true, the runnable calls notifyDataSetChanged after the diff and then clears it.
     */
    private boolean isNeedToUpdate = false;

    /**
     * Bound to the main looper, so the diff and the list replacement run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public StoriesAdapterForPrints(final Context context, boolean isYearBook) {

    }

    /**
     * Compares two snapshots that each have a null header prepended, so diff positions line up
     * with adapter positions. Items are matched by collection id, and contents by progress,
     * status, cover, title and subtitle.
     */
    public class CollectionsDiffUtilCallback extends DiffUtil.Callback
    {
        List<CollectionWithIxriTra> oldCollections = new ArrayList<>();
        List<CollectionWithIxriTra> newCollections = new ArrayList<>();

        /**
         * Both lists are copied into the callback's own ArrayLists, so clearing storyList later
         * does not alter the snapshot the diff reads.
         */
        public CollectionsDiffUtilCallback(List<CollectionWithIxriTra> oldList, List<CollectionWithIxriTra> newList) {
            Log.i(TAG, "CollectionsDiffUtilCallback: new()");
            // Index 0 is the header slot, so real items are shifted by one
            oldCollections.clear();
            oldCollections.addAll(oldList);
            oldCollections.add(0, null);

            newCollections.clear();
            newCollections.addAll(newList);
            newCollections.add(0, null);
        }

        @Override
        public int getOldListSize() {
            Log.i(TAG, "CollectionsDiffUtilCallback: getOldListSize: oldCollections.size(): " + oldCollections.size());
            // The size includes the header, so 3 stored collections give 4.
            return oldCollections.size();
        }

        @Override
        public int getNewListSize() {
            Log.i(TAG, "CollectionsDiffUtilCallback: getNewListSize: newCollections.size(): " + newCollections.size());
            return newCollections.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // Both lists hold a null header at index 0, so that slot matches only the other header.
            // If any lookup below throws, the item is reported as the same.
            if(oldItemPosition == 0 || newItemPosition == 0)
            {
                return oldItemPosition == newItemPosition;
            }
            try {
                // Different ids make DiffUtil treat the pair as a removal plus an insertion rather
                // than a change.
                if(!oldCollections.get(oldItemPosition).getCollectionId().equals(newCollections.get(newItemPosition).getCollectionId()))
                {
                    Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: getCollectionId is different!, position: " + oldItemPosition);
                    return false;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: result true, position: " + oldItemPosition);

            return true;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {


            // DiffUtil only asks about pairs that areItemsTheSame matched, and the header matches
            // only the header, so checking the old position alone is enough here.
            if(oldItemPosition == 0)
            {
                return true;
            }
            // Each check returns false at the first difference it finds. A later check runs only
            // when the earlier ones passed, skipped or threw.
            try {
                // Progress is compared only when both sides are non-null, by int value, so 40
                // against 55 reports a change while null against 55 does not.
                if(oldCollections != null && newCollections != null && oldCollections.get(oldItemPosition) != null && newCollections.get(newItemPosition) != null && oldCollections.get(oldItemPosition).getCurrentProgress() != null && newCollections.get(newItemPosition).getCurrentProgress() != null)
                {
                    if(oldCollections.get(oldItemPosition).getCurrentProgress().intValue() != newCollections.get(newItemPosition).getCurrentProgress().intValue())
                    {
                        Log.i(TAG, "CollectionsDiffUtilCallback: areContentsTheSame: currentProgress is different!, position: " + oldItemPosition);
                        return false;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if(oldCollections != null && newCollections != null && oldCollections.get(oldItemPosition) != null && newCollections.get(newItemPosition) != null)
                {
                    if(oldCollections.get(oldItemPosition).getCurrentStatus() != newCollections.get(newItemPosition).getCurrentStatus())
                    {
                        Log.i(TAG, "CollectionsDiffUtilCallback: areContentsTheSame: currentStatus is different!, position: " + oldItemPosition);
                        return false;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if(oldCollections != null && newCollections != null && oldCollections.get(oldItemPosition) != null && newCollections.get(newItemPosition) != null)
                {
                    // A change counts when both covers are non-null and unequal, or when exactly
                    // one of them is null. Title and subtitle below follow the same rule.
                    if(
                            (oldCollections.get(oldItemPosition).getCoverPhoto() != null && newCollections.get(newItemPosition).getCoverPhoto() != null && !oldCollections.get(oldItemPosition).getCoverPhoto().equals(newCollections.get(newItemPosition).getCoverPhoto()))
                                    ||
                                    ((oldCollections.get(oldItemPosition).getCoverPhoto() == null) != (newCollections.get(newItemPosition).getCoverPhoto() == null))
                    )
                    {
                        Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: diff coverPhoto is different!, position: " + oldItemPosition);
                        return false;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if(oldCollections != null && newCollections != null && oldCollections.get(oldItemPosition) != null && newCollections.get(newItemPosition) != null)
                {
                    // An old title of null against a new title "Trip" counts as changed through
                    // the null test, while two null titles count as unchanged.
                    if(
                            (oldCollections.get(oldItemPosition).getTitle() != null && newCollections.get(newItemPosition).getTitle() != null && !oldCollections.get(oldItemPosition).getTitle().equals(newCollections.get(newItemPosition).getTitle()))
                                    ||
                                    ((oldCollections.get(oldItemPosition).getTitle() == null) != (newCollections.get(newItemPosition).getTitle() == null))
                    )
                    {
                        Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: diff title is different!, position: " + oldItemPosition);
                        return false;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if(oldCollections != null && newCollections != null && oldCollections.get(oldItemPosition) != null && newCollections.get(newItemPosition) != null)
                {
                    if(
                            (oldCollections.get(oldItemPosition).getSubtitle() != null && newCollections.get(newItemPosition).getSubtitle() != null && !oldCollections.get(oldItemPosition).getSubtitle().equals(newCollections.get(newItemPosition).getSubtitle()))
                                    ||
                                    ((oldCollections.get(oldItemPosition).getSubtitle() == null) != (newCollections.get(newItemPosition).getSubtitle() == null))
                    )
                    {
                        Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: diff subTitle is different!, position: " + oldItemPosition);
                        return false;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: result true, position: " + oldItemPosition);

            // Reaching here means every check passed, was skipped or threw, so the row is not
            // rebound.
            return true;
        }
    }

    /**
     * Setting the flag makes the first emission after resuming end in a full notifyDataSetChanged,
     * even when the size is unchanged.
     */
    public void onResume(final Context context, boolean isYearBook)
    {
        isNeedToUpdate = true;

        liveData = CollectionMediaDescriptorDatabase.Collections.queryAll(context, isYearBook, true);
        observer = new Observer<List<CollectionWithIxriTra>>() {
            @Override
            public void onChanged(List<CollectionWithIxriTra> entries) {
                init(entries);
            }
        };
        // observeForever has no lifecycle owner, so the observer stays registered until onPause
        // removes it.
        liveData.observeForever(observer);
    }


    /**
     * Sorts the caller's list in place and hands that same list to the posted runnable.
     */
    private void init(final List<CollectionWithIxriTra> list)
    {
        Log.d(TAG, "init: +");
        // The order is newest start time first, and a null start time counts as 0, so 300, null,
        // 100 sorts to 300, 100, null. Explicit comparisons avoid casting a long difference to an
        // int.
        Collections.sort(list, new Comparator<CollectionWithIxriTra>() {
            @Override
            public int compare(CollectionWithIxriTra s1, CollectionWithIxriTra s2) {
                long start1 = s1.getEventStartTime() != null ? s1.getEventStartTime() : 0;
                long start2 = s2.getEventStartTime() != null ? s2.getEventStartTime() : 0;
                if (start1 == start2) {
                    return 0;
                } else if (start1 > start2) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });

        synchronized (storyList) {
            Log.d(TAG, "init: +");

            // The runnable runs later on the main thread, so storyList is read and replaced there
            // and not on the calling thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "run: addAll");
                    // The diff is computed and dispatched against the old storyList contents
                    // before they are replaced. Its notifications use header-shifted positions.
                    final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new CollectionsDiffUtilCallback(storyList, list));
                    diffResult.dispatchUpdatesTo(StoriesAdapterForPrints.this);
                    Log.i(TAG, "run: storyList.isEmpty(): " + storyList.isEmpty() + ", storyList.size(): " + storyList.size() + ", list.size(): " + list.size());
                    // An empty old list or a size change forces a full refresh on top of the diff;
                    // for example, going from 5 to 6 items sets the flag.
                    if(storyList.isEmpty() || (storyList != null && list != null && (storyList.size() != list.size())))
                    {
                        isNeedToUpdate = true;
                    }

                    // The contents are replaced in place, so the same list object stays the lock
                    // and is what getRecentCollectionList returns.
                    storyList.clear();
                    storyList.addAll(list);

                    if(isNeedToUpdate)
                    {
                        Log.i(TAG, "run: isNeedToUpdate true case");
                        notifyDataSetChanged();
                    }
                    // Cleared so that later same-size emissions rely on the diff alone, until the
                    // next onResume.
                    isNeedToUpdate = false;
                }
            });
        }

        Log.d(TAG, "init: -");
    }

    @Override
    public BaseViewHolder<CollectionWithIxriTra> onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder: ");
        return new StoriesViewHolderForPrints(parent);
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount: " + storyList.size());
        // The count is storyList.size() + 1, so an empty list still yields 1 for the header.
        synchronized (storyList) {
            // One extra slot for the header item at position 0
            return storyList.size() + 1;
        }
    }

    public StoriesAdapterForPrints setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public StoriesAdapterForPrints setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
        return this;
    }

    @Override
    protected void onBindHolder(final BaseViewHolder<CollectionWithIxriTra> holder, final int position) {
        Log.d(TAG, "onBindHolder: ");
        synchronized (storyList) {
            try {
                // The header is bound with a null item, and its click reports the position
                // captured at bind time, which is 0.
                if (position == 0) {
                    holder.bindHolder((CollectionWithIxriTra) null, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (onItemClickListener != null) {
                                onItemClickListener.onItemClick(null, null, position, position);
                            }
                        }
                    }, onItemLongClickListener != null ? new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            Log.i(TAG, "onLongClick: >> onItemLongClick");
                            if (onItemLongClickListener != null)
                                onItemLongClickListener.onItemLongClick(null, null, position, position);
                            return true;
                        }
                    } : null);
                } else {
                    // Adapter position p shows storyList index p - 1, so position 3 shows the item
                    // at index 2.
                    holder.bindHolder(storyList.get(position - 1), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is read at click time because rows can move after a
                            // diff; NO_POSITION means the row is being removed, so the click is
                            // skipped. The reported position still includes the header offset.
                            if (onItemClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                                onItemClickListener.onItemClick(null, null, holder.getAdapterPosition(), holder.getAdapterPosition());
                            }
                        }
                    }, onItemLongClickListener != null ? new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            Log.i(TAG, "onLongClick: >> onItemLongClick");
                            if (onItemLongClickListener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                                onItemLongClickListener.onItemLongClick(null, null, holder.getAdapterPosition(), holder.getAdapterPosition());
                            // Returning true consumes the long click.
                            return true;
                        }
                    } : null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads storyList at the given index with no header shift; an index out of range is caught and
     * yields null.
     */
    public CollectionWithIxriTra get(int position) {
        try {
            synchronized (storyList) {
                return storyList.get(position);
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the backing list itself, so later replacements by init show through to the caller.
     */
    public List<CollectionWithIxriTra> getRecentCollectionList()
    {
        return storyList;
    }

    /**
     * liveData stays null until onResume runs, so onPause relies on an earlier onResume.
     */
    public void onPause()
    {
        liveData.removeObserver(observer);
    }
}

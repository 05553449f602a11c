/*
 * Feeds a RecyclerView with collections from a LiveData query, sorted by event start time with the
 * newest first, behind one fixed leading slot at adapter position 0 that binds no item and carries
 * the add state. onResume subscribes with observeForever, and each emission goes through init.
 * init sorts the list, then posts to the main thread a diff against the rows shown so far, and
 * then copies the new rows into storyList. onPause removes the observer and needs onResume to have
 * run first, because it uses the liveData and observer fields that onResume sets. Data row n in
 * the adapter maps to storyList index n - 1.
 */
package ai.dalridex.ixritra.screen;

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
import java.util.Objects;

public class RecentCollectionAdapter extends BaseAdapter<CollectionWithIxriTra> {
    private String TAG = RecentCollectionAdapter.class.getCanonicalName();

    private AdapterView.OnItemClickListener onItemClickListener;
    private AdapterView.OnItemLongClickListener onItemLongClickListener;

    private List<CollectionWithIxriTra> storyList = new ArrayList<>();
    private LiveData<List<CollectionWithIxriTra>> liveData;
    /**
     * Set by onResume, and also set when the row count changes. When set, the next posted update
     * calls notifyDataSetChanged on top of the diff, and the flag is cleared after every posted
     * update.
     */
    private boolean isNeedToUpdate = false;
    private Observer<List<CollectionWithIxriTra>> observer;
    /**
     * Handed to the holder at position 0 each time it is bound. Changing it calls no notify
     * method, so the change shows only on that holder's next bind.
     */
    private boolean addEnabled = true;
    /**
     * Bound to the main looper, so the diff, the change notifications and the storyList swap in
     * init run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Neither argument is stored, and nothing subscribes here, so the adapter shows only the
     * leading slot until onResume is called.
     */
    public RecentCollectionAdapter(final Context context, final boolean yearBook) {
    }

    /**
     * Each call builds a new query LiveData and a new observer and overwrites both fields. onPause
     * removes only the latest pair, so each onResume needs its own onPause.
     */
    public void onResume(final Context context, final boolean yearBook) {
        this.isNeedToUpdate = true;
        this.liveData = CollectionMediaDescriptorDatabase.Collections.queryAll(context, yearBook, true);
        observer = new Observer<List<CollectionWithIxriTra>>() {
            @Override
            public void onChanged(List<CollectionWithIxriTra> list) {
                init(list);
            }
        };
        liveData.observeForever(observer);
    }

    private void init(final List<CollectionWithIxriTra> list) {
        Log.d(TAG, "init: +");
        // Newest event first; a missing start time counts as 0
        Collections.sort(list, new Comparator<CollectionWithIxriTra>() {
            @Override
            public int compare(CollectionWithIxriTra s1, CollectionWithIxriTra s2) {
                long lTimeStandard1 = 0l;
                long lTimeStandard2 = 0l;
                if (s1.getEventStartTime() != null)
                    lTimeStandard1 = s1.getEventStartTime();
                if (s2.getEventStartTime() != null)
                    lTimeStandard2 = s2.getEventStartTime();

                // Example: times 200 and 100 give -1, so 200 sorts first. A null time against 50
                // compares as 0 against 50, which gives 1, so the row with no time sorts after.
                if (lTimeStandard1 == lTimeStandard2) {
                    return 0;
                } else if (lTimeStandard1 > lTimeStandard2) {
                    return -1;
                }
                return 1;
            }
        });
        // The lock covers only the posting. The runnable runs later on the main thread and does
        // not hold this lock while it reads and writes storyList.
        synchronized (storyList) {
            Log.d(TAG, "init: +");
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "run: addAll");
                    // The callback copies both lists, so clearing storyList below does not change
                    // the diff input. It also prepends the slot entry, so the reported positions
                    // line up with adapter positions.
                    CollectionsDiffUtilCallback diffUtilCallBack = new CollectionsDiffUtilCallback(storyList, list);
                    DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffUtilCallBack);
                    diffResult.dispatchUpdatesTo(RecentCollectionAdapter.this);
                    Log.i(TAG, "run: storyList.isEmpty(): " + storyList.isEmpty() + ", storyList.size(): " + storyList.size() + ", list.size(): " + list.size());
                    // Forces a full refresh when nothing was shown before or the row count
                    // changed. For example, 3 old rows and 4 new rows set the flag, while 4 and 4
                    // rely on the diff alone unless onResume set the flag.
                    if (storyList.isEmpty() ||
                            (storyList != null && list != null && storyList.size() != list.size())) {
                        isNeedToUpdate = true;
                    }
                    storyList.clear();
                    storyList.addAll(list);
                    if (isNeedToUpdate) {
                        Log.i(TAG, "run: isNeedToUpdate true case");
                        RecentCollectionAdapter.this.notifyDataSetChanged();
                    }
                    isNeedToUpdate = false;
                }
            });
        }
        Log.d(TAG, "init: -");
    }

    /**
     * 0: for add button
     * 1-n : data
     */
    @Override
    public BaseViewHolder<CollectionWithIxriTra> onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.d(TAG, "onCreateViewHolder: ");
        return new RecentCollectionViewHolder(parent);
    }

    @Override
    public int getItemCount() {
        Log.d(TAG, "getItemCount: " + storyList.size());
        synchronized (storyList) {
            // One extra item for the leading slot, so an empty list still reports 1.
            return storyList.size() + 1;
        }
    }

    /**
     * Returns this so the two listener setters can be chained. The listener is read when a click
     * happens, so setting it after binding still takes effect.
     */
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
        synchronized (storyList) {
            try {
                // Position 0 is the leading slot. It binds a null item, and its callbacks report
                // position 0 as both the position and the id.
                if (position == 0) {
                    if (holder instanceof RecentCollectionViewHolder) {
                        ((RecentCollectionViewHolder) holder).setAddEnabled(addEnabled);
                    }
                    holder.bindHolder(null,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (onItemClickListener != null)
                                        onItemClickListener.onItemClick(null, null, position, position);
                                }
                            },
                            (onItemLongClickListener != null ? new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    Log.i(TAG, "onLongClick: >> onItemLongClick");
                                    if (RecentCollectionAdapter.this.onItemLongClickListener != null)
                                        RecentCollectionAdapter.this.onItemLongClickListener.onItemLongClick(null, null, position, position);
                                    return true;
                                }
                            } : null)
                    );
                } else {
                    // Adapter position p shows storyList index p - 1. For example, position 1
                    // shows the first sorted collection.
                    holder.bindHolder(storyList.get(position - 1),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The position is read at click time instead of using the
                                    // bound position, so rows moved by a diff report where they
                                    // are now. NO_POSITION, for a holder in the middle of removal,
                                    // skips the callback.
                                    int adapterPosition = holder.getAdapterPosition();
                                    if (onItemClickListener != null && adapterPosition != RecyclerView.NO_POSITION)
                                        onItemClickListener.onItemClick(null, null, adapterPosition, adapterPosition);
                                }
                            },
                            (onItemLongClickListener != null ? new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View view) {
                                    Log.i(TAG, "onLongClick: >> onItemLongClick");
                                    int adapterPosition = holder.getAdapterPosition();
                                    if (RecentCollectionAdapter.this.onItemLongClickListener != null && adapterPosition != RecyclerView.NO_POSITION)
                                        RecentCollectionAdapter.this.onItemLongClickListener.onItemLongClick(null, null, adapterPosition, adapterPosition);
                                    return true;
                                }
                            } : null)
                    );
                }
            } catch (Exception e) {
                // Any exception while binding, such as an out-of-range index, is printed, and the
                // holder keeps whatever it showed before.
                e.printStackTrace();
            }
        }
    }

    /**
     * Indexes storyList directly, without the one-slot offset that the click callbacks report, so
     * a caller holding adapter position p passes p - 1. An out-of-range index prints the stack
     * trace and returns null.
     */
    public CollectionWithIxriTra get(int position) {
        try {
            synchronized (storyList) {
                return storyList.get(position);
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<CollectionWithIxriTra> getRecentCollectionList() {
        // Returns the backing list itself, which each posted update clears and refills.
        return storyList;
    }

    public void onPause() {
        // Needs an earlier onResume, which sets both liveData and observer.
        liveData.removeObserver(observer);
    }

    public void setAddEnabled(boolean addEnabled) {
        // Only stored. The slot picks up the new value when position 0 is next bound.
        this.addEnabled = addEnabled;
    }

    /**
     * Compares two snapshot lists for DiffUtil. Index 0 of each holds null for the leading slot,
     * so the indices here equal adapter positions.
     */
    public class CollectionsDiffUtilCallback extends DiffUtil.Callback{
        List<CollectionWithIxriTra> oldCollections = new ArrayList<>();
        List<CollectionWithIxriTra> newCollections = new ArrayList<>();

        public CollectionsDiffUtilCallback(List<CollectionWithIxriTra> oldCollections, List<CollectionWithIxriTra> newCollections) {
            Log.i(TAG, "CollectionsDiffUtilCallback: new()");
            this.oldCollections.clear();
            this.oldCollections.addAll(oldCollections);
            // The null entry stands for the leading slot in the old list, with the matching entry
            // added to the new list below.
            this.oldCollections.add(0, null);
            this.newCollections.clear();
            this.newCollections.addAll(newCollections);
            this.newCollections.add(0, null);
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
            // Only the old index is checked for the slot. The slot is never compared field by
            // field, so it is never reported as moved or changed.
            if (oldItemPosition == 0)
                return true;

            try {
                // Rows match by collection id. If reading the id throws, for example when an id is
                // null, the exception is printed and the rows are treated as the same item.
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

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Each field below is checked on its own. A null title, subtitle or cover photo differs
            // from a set one; a field whose comparison throws counts as unchanged.
            if (oldItemPosition == 0)
                return true;

            try {
                // Progress is compared as int values, so two equal boxed values match even if they
                // are different objects. A null progress makes this comparison throw.
                if (oldCollections.get(oldItemPosition).getCurrentProgress().intValue() != newCollections.get(newItemPosition).getCurrentProgress().intValue()) {
                    Log.i(TAG, "CollectionsDiffUtilCallback: areContentsTheSame: currentProgress is different!, position: " + oldItemPosition);
                    return false;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if (oldCollections.get(oldItemPosition).getCurrentStatus() != newCollections.get(newItemPosition).getCurrentStatus()) {
                    Log.i(TAG, "CollectionsDiffUtilCallback: areContentsTheSame: currentStatus is different!, position: " + oldItemPosition);
                    return false;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                // Objects.equals treats two nulls as equal, so a cover photo that stays unset is
                // not a change.
                if (!Objects.equals(oldCollections.get(oldItemPosition).getCoverPhoto(), newCollections.get(newItemPosition).getCoverPhoto())) {
                    Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: diff coverPhoto is different!, position: " + oldItemPosition);
                    return false;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if (!Objects.equals(oldCollections.get(oldItemPosition).getTitle(), newCollections.get(newItemPosition).getTitle())) {
                    Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: diff title is different!, position: " + oldItemPosition);
                    return false;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                if (!Objects.equals(oldCollections.get(oldItemPosition).getSubtitle(), newCollections.get(newItemPosition).getSubtitle())) {
                    Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: diff subTitle is different!, position: " + oldItemPosition);
                    return false;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            Log.i(TAG, "CollectionsDiffUtilCallback: areItemsTheSame: result true, position: " + oldItemPosition);
            return true;
        }

    }
}

/*
 * Base for photo-book lists. Each constructor picks a query from IxriTraUiEngine and registers an
 * observer that rewrites photoBooksList on every delivery, either unfiltered or filtered by saved
 * status or by the ids in ongoingAlbum. getItemCount, get and onBindHolder read that list under
 * its own lock. onBindHolder wires row taps to the two listener interfaces declared at the end of
 * the class. The context must be a LifecycleOwner, because each constructor casts it to one.
 */
package com.dranoto.asset.ixritra.ui.adapter.v4;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.UserEditStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a snapshot of photo books fed by a LiveData that each constructor observes for the
 * lifetime of the screen passed as its context. Subclasses supply the view holders.
 */
public abstract class IxriTraAdapter extends BaseAdapter<IxriTra> {
    private String TAG = "IxriTraAdapter";

    private Observer<List<IxriTra>> observer;
    private LiveData<List<IxriTra>> liveData;
    /**
     * Rows the adapter shows; it is also the lock object, so it is only cleared and refilled and
     * never reassigned.
     */
    private List<IxriTra> photoBooksList = new ArrayList<>();
    /**
     * Unfiltered copy of the last delivery, filled only by the two filtering constructors.
     */
    private List<IxriTra> photoBooksListTotal = new ArrayList<>();
    /**
     * Handler() binds to the looper of the thread that builds the adapter, so the extra refresh
     * posted below runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Limited query: limit is passed through to the engine, and every delivery is shown
     * unfiltered.
     */
    public IxriTraAdapter(Context context, int collectionId, int limit, boolean isFavourite, boolean ixriTraOnly) {
        liveData = IxriTraUiEngine.getInstance().getIxriTraListLiveData(context, collectionId, limit, isFavourite, ixriTraOnly);
        observer = new Observer<List<IxriTra>>() {
            @Override
            public void onChanged(@Nullable List<IxriTra> list) {
                synchronized (photoBooksList) {
                    Log.i(TAG, "IxriTraAdapter: onChanged: limit: " + limit);
                    // Every delivery replaces the shown list, so edited books are redrawn even
                    // when their count stays the same.
                    if (photoBooksList != null && list != null) {
                        photoBooksList.clear();
                        photoBooksList.addAll(list);
                        // The redraw is told in the same main-thread call that swapped the list, so
                        // no layout pass sees the new count before it.
                        notifyDataSetChanged();
                    }

                    // An empty result, such as the first delivery, posts one more refresh.
                    if (photoBooksList != null && list != null && photoBooksList.size() == 0 && list.size() == 0) {
                        photoBooksList.clear();
                        photoBooksList.addAll(list);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        };
        // The cast throws ClassCastException if context is not a LifecycleOwner; LiveData drops
        // the observer when that owner is destroyed.
        liveData.observe((LifecycleOwner) context, observer);
    }

    /**
     * Same as the limited constructor, but it uses the engine overload that takes no limit.
     */
    public IxriTraAdapter(Context context, int collectionId, boolean isFavourite, boolean ixriTraOnly) {
        liveData = IxriTraUiEngine.getInstance().getIxriTraListLiveData(context, collectionId, isFavourite, ixriTraOnly);
        observer = new Observer<List<IxriTra>>() {
            @Override
            public void onChanged(@Nullable List<IxriTra> list) {
                synchronized (photoBooksList) {
                    Log.i(TAG, "IxriTraAdapter: onChanged: " );
                    if (photoBooksList != null && list != null) {
                        photoBooksList.clear();
                        photoBooksList.addAll(list);
                        notifyDataSetChanged();
                    }

                    // photoBooksList was just refilled from list, so this holds only for an empty
                    // delivery.
                    if (photoBooksList != null && list != null && photoBooksList.size() == 0 && list.size() == 0) {
                        photoBooksList.clear();
                        photoBooksList.addAll(list);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        };
        liveData.observe((LifecycleOwner) context, observer);
    }

    /**
     * A negative limit selects the unlimited query, so -1 behaves like the four-argument
     * constructor; with isSaved true, only SAVED books reach the view.
     */
    public IxriTraAdapter(Context context, int collectionId, boolean isFavourite, boolean ixriTraOnly, int limit, boolean isSaved) {
        if (limit < 0)
            liveData = IxriTraUiEngine.getInstance().getIxriTraListLiveData(context, collectionId, isFavourite, ixriTraOnly);
        else
            liveData = IxriTraUiEngine.getInstance().getIxriTraListLiveData(context, collectionId, limit, isFavourite, ixriTraOnly);
        observer = new Observer<List<IxriTra>>() {
            @Override
            public void onChanged(@Nullable List<IxriTra> list) {
                synchronized (photoBooksList) {
                    // Each delivery refills the unfiltered total and the shown list. With 10
                    // books of which 4 are SAVED, total holds 10 and the view 4.
                    if (photoBooksList != null && list != null) {
                        photoBooksListTotal.clear();
                        photoBooksListTotal.addAll(list);
                        photoBooksList.clear();
                        for (IxriTra ixriTra : list) {
                                if (isSaved) {
                                    if (ixriTra.getUserEditStatus() == UserEditStatus.SAVED) {
                                        photoBooksList.add(ixriTra);
                                    }
                                } else {
                                    photoBooksList.add(ixriTra);
                                }
                        }
                        notifyDataSetChanged();
                    }

                    // Here the view can be empty while list is not, for example 3 books with none
                    // SAVED; the extra refresh is posted only when the delivery itself is empty.
                    if (photoBooksList != null && list != null && photoBooksList.size() == 0 && list.size() == 0) {
                        photoBooksList.clear();
                        photoBooksList.addAll(list);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        };
        liveData.observe((LifecycleOwner) context, observer);
    }


    /**
     * Splits books by the ongoingAlbum ids. With A and B SAVED, C not SAVED, and ongoingAlbum
     * holding B, isOngoing true shows A and false shows B. The query always passes false for
     * ixriTraOnly.
     */
    public IxriTraAdapter(Context context, int collectionId, boolean isFavourite, boolean ixriTraOnly, ArrayList<String> ongoingAlbum, boolean isOngoing) {
        liveData = IxriTraUiEngine.getInstance().getIxriTraListLiveData(context, collectionId, isFavourite, false);
        observer = new Observer<List<IxriTra>>() {
            @Override
            public void onChanged(@Nullable List<IxriTra> list) {
                synchronized (photoBooksList) {
                    if (photoBooksList != null && list != null) {
                        photoBooksListTotal.clear();
                        photoBooksListTotal.addAll(list);
                        if (isOngoing) {
                            photoBooksList.clear();
                            for (IxriTra ixriTra : list) {
                                if (ixriTra.getUserEditStatus() == UserEditStatus.SAVED && !ongoingAlbum.contains(ixriTra.getIxriTraId())) {
                                    photoBooksList.add(ixriTra);
                                }
                            }
                        } else {
                            photoBooksList.clear();
                            for (IxriTra ixriTra : list) {
                                if (ongoingAlbum.contains(ixriTra.getIxriTraId())) {
                                    photoBooksList.add(ixriTra);
                                }
                            }
                        }
                        notifyDataSetChanged();
                    }

                    if (photoBooksList != null && list != null && photoBooksList.size() == 0 && list.size() == 0) {
                        photoBooksList.clear();
                        photoBooksList.addAll(list);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        };
        liveData.observe((LifecycleOwner) context, observer);
    }

    /**
     * Reads under the same lock the observer holds while refilling, so the count is never taken
     * from a half-filled list.
     */
    @Override
    public int getItemCount() {
        synchronized (photoBooksList) {
            return photoBooksList.size();
        }
    }

    public IxriTra get(int position){
        synchronized (photoBooksList) {
            // Throws IndexOutOfBoundsException for a position outside the current list.
            return photoBooksList.get(position);
        }
    }

    @Override
    protected void onBindHolder(@NonNull BaseViewHolder<IxriTra> holder, int position) {
        synchronized (photoBooksList) {
            // The click handler is always created but does nothing while onIxriTraClickListener is
            // null. The long-click handler is created only if a listener was set at bind time, so
            // a listener set later reaches a row only on its next bind.
            holder.bindHolder(photoBooksList.get(position), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onIxriTraClickListener != null) {
                        // position is the value captured at bind time, and the list is read again
                        // when the tap happens, so the book passed on is whatever sits at that
                        // index now.
                        IxriTra ixriTra = photoBooksList.get(position);
                        onIxriTraClickListener.onClickIxriTra(v, position, ixriTra);
                    }
                }
            }, onIxriTraLongClickListener == null ? null : new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onIxriTraLongClickListener != null) {
                        IxriTra ixriTra = photoBooksList.get(position);
                        onIxriTraLongClickListener.onLongClickIxriTra(v, position, ixriTra);
                    }

                    // Returning true marks the long press as consumed, so no click follows it.
                    return true;
                }
            });
        }
    }

    /**
     * These are separate from BaseAdapter's RecyclerItemClickListener pair; onBindHolder uses only
     * these two listeners.
     */
    private OnIxriTraClickListener onIxriTraClickListener;

    public void setOnIxriTraClickListener(OnIxriTraClickListener onIxriTraClickListener) {
        this.onIxriTraClickListener = onIxriTraClickListener;
    }

    public interface OnIxriTraClickListener {
        void onClickIxriTra(View view, int position, IxriTra ixriTra);
    }

    private OnIxriTraLongClickListener onIxriTraLongClickListener;

    public void setOnIxriTraLongClickListener(OnIxriTraLongClickListener onIxriTraLongClickListener) {
        this.onIxriTraLongClickListener = onIxriTraLongClickListener;
    }

    public interface OnIxriTraLongClickListener {
        void onLongClickIxriTra(View view, int position, IxriTra ixriTra);
    }
}

/*
 * Keeps a local list of IxriTra entries in step with a LiveData query from IxriTraUiEngine and
 * serves it to the rows of an adapter built on BaseAdapter. Each constructor picks a query variant
 * by its arguments, then registers an observer that replaces the list's contents on every non-null
 * update. getItemCount, onBindHolder and get all read that same list under its lock. The context
 * given to any constructor must be a LifecycleOwner, since the observer is tied to it, and
 * subclasses still supply the view holders.
 */
package com.dranoto.asset.ixritra.ui.adapter;

import android.content.Context;
import android.view.View;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class IxriTraAdapter extends BaseAdapter<CollectionMediaDescriptorDatabase.IxriTra>
{
    private String TAG = IxriTraAdapter.class.getSimpleName();

    private OnIxriTraClickListener onIxriTraClickListener;
    /**
     * Held for the adapter's lifetime; the adapter never removes the observer itself, leaving that
     * to the lifecycle of the owner passed to observe.
     */
    private final LiveData<List<CollectionMediaDescriptorDatabase.IxriTra>> liveData;
    private final Observer<List<CollectionMediaDescriptorDatabase.IxriTra>> observer;
    /**
     * Created once here and only cleared and refilled afterwards, so the same object serves as the
     * lock that the observer and every reader share.
     */
    private List<CollectionMediaDescriptorDatabase.IxriTra> photoBooksList = new ArrayList<>();

    /**
     * Queries by page: searchLimit and searchOffset go straight to the engine along with the
     * highlight and sort flags.
     */
    public IxriTraAdapter(Context context, int searchLimit, int searchOffset, boolean searchHighlightsOnly, boolean setDataDescending)
    {
        liveData = IxriTraUiEngine.getInstance().getIxriTraListLiveData(context, searchLimit, searchOffset, searchHighlightsOnly, setDataDescending);
        observer = new Observer<List<CollectionMediaDescriptorDatabase.IxriTra>>()
        {
            @Override
            public void onChanged(List<CollectionMediaDescriptorDatabase.IxriTra> events)
            {
                synchronized (photoBooksList) {
                    // Null updates are ignored; every other update replaces the copy.
                    if(photoBooksList != null && events != null) {
                        photoBooksList.clear();
                        photoBooksList.addAll(events);
                        // The redraw is told in the same main-thread call that replaced the copy, so
                        // no layout pass sees the new count before it.
                        notifyDataSetChanged();
                    }
                }
            }
        };
        // The observer is bound to the screen that creates the adapter, so it is removed when
        // that screen is destroyed.
        liveData.observe((LifecycleOwner) context, observer);
    }
    /**
     * Same wiring as the paged constructor, but the engine query takes a single count instead of a
     * limit and an offset.
     */
    public IxriTraAdapter(Context context, int searchCount, boolean searchHighlightsOnly, boolean setDataDescending)
    {
        liveData = IxriTraUiEngine.getInstance().getIxriTraListLiveData(context, searchCount, searchHighlightsOnly, setDataDescending);
        observer = new Observer<List<CollectionMediaDescriptorDatabase.IxriTra>>()
        {
            @Override
            public void onChanged(List<CollectionMediaDescriptorDatabase.IxriTra> events)
            {
                synchronized (photoBooksList) {
                    if(photoBooksList != null && events != null) {
                        photoBooksList.clear();
                        photoBooksList.addAll(events);
                        notifyDataSetChanged();
                    }
                }
            }
        };

        liveData.observe((LifecycleOwner) context, observer);
    }

    /**
     * Same wiring again, with the query narrowed by a category value and a completed-books flag
     * besides the highlight and sort flags.
     */
    public IxriTraAdapter(Context context, int searchIxriTraByCategory, boolean flagHighlightsOnly,
                            boolean flagIsFilterCompletedBooks, boolean setDataDescending)
    {
        liveData = IxriTraUiEngine.getInstance().getIxriTraListLiveData(context, searchIxriTraByCategory, flagHighlightsOnly, flagIsFilterCompletedBooks, setDataDescending);
        observer = new Observer<List<CollectionMediaDescriptorDatabase.IxriTra>>()
        {
            @Override
            public void onChanged(List<CollectionMediaDescriptorDatabase.IxriTra> events)
            {
                synchronized (photoBooksList) {
                    if(photoBooksList != null && events != null) {
                        photoBooksList.clear();
                        photoBooksList.addAll(events);
                        notifyDataSetChanged();
                    }
                }
            }
        };

        liveData.observe((LifecycleOwner) context, observer);
    }

    @Override
    public int getItemCount()
    {
        synchronized (photoBooksList) {
                return photoBooksList.size();
        }
    }

    @Override
    protected void onBindHolder(BaseViewHolder<CollectionMediaDescriptorDatabase.IxriTra> holder, int position)
    {
        synchronized (photoBooksList) {
            // The listener captures the position at bind time and reads the entry again at click
            // time, so a click reports whatever sits at that index when tapped.
            holder.bindHolder(photoBooksList.get(position), new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // With no listener set, clicks on a row do nothing.
                    if(onIxriTraClickListener != null)
                    {
                        CollectionMediaDescriptorDatabase.IxriTra ixriTra = photoBooksList.get(position);
                        onIxriTraClickListener.onClickIxriTra(v, position, ixriTra);
                    }
                }
            });
        }
    }

    public CollectionMediaDescriptorDatabase.IxriTra get(int position)
    {
        synchronized (photoBooksList) {
            return photoBooksList.get(position);
        }
    }

    public void setOnIxriTraClickListener(OnIxriTraClickListener onIxriTraClickListener)
    {
        this.onIxriTraClickListener = onIxriTraClickListener;
    }

    public interface OnIxriTraClickListener
    {
        void onClickIxriTra(View v, int position, CollectionMediaDescriptorDatabase.IxriTra ixriTra);
    }
}

/*
 * Keeps the list of preview page numbers for the book that IxriTraUiEngine currently holds, one
 * RecyclerView item each, bound to a PreviewPageViewHolder. Each item's clicks go to one
 * AdapterView.OnItemClickListener. The constructor fills the list, and each later update rebuilds
 * it on the main thread and then posts notifyDataSetChanged.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dranoto.asset.ixritra.ui.adapter.BaseAdapter;
import com.dranoto.asset.ixritra.ui.adapter.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

public class PreviewPageAdapter extends BaseAdapter<Integer> {
    private String TAG = PreviewPageAdapter.class.getSimpleName();
    private Context context;
    /**
     * The same instance is cleared and refilled on each update and is handed out directly by
     * getPreviewPageNumberList.
     */
    private List<Integer> previewPageNumberList = new ArrayList<>();
    private AdapterView.OnItemClickListener onItemClickListener;

    public PreviewPageAdapter(Context context) {
        this.context = context;
        updatePreviewPageNumberList();
    }

    /**
     * Rebuilds the list from the engine's current photo book. With no book or no page count, the
     * list stays empty and a refresh is still posted.
     */
    public void updatePreviewPageNumberList() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    updatePreviewPageNumberList();
                }
            });
            return;
        }
        if (previewPageNumberList != null) {
            previewPageNumberList.clear();
        }
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        int totalPageCount = 0;
        if (ixriTra != null) {
            if (ixriTra.getNumberOfPages() != null) {
                totalPageCount = ixriTra.getNumberOfPages().intValue();

                // Starts at -3 and steps by 2, so 6 pages give -3, -1, 1, 3, 5. A book of 0 pages
                // still gets -3 and -1.
                for (int i = -3; i < totalPageCount; i += 2) {
                    Log.i(TAG, "PreviewPageAdapter: i: " + i);
                    previewPageNumberList.add(i);
                }
            }
        }
        // The list changes on the main thread; a call from another thread is first posted to the
        // main looper. The refresh is posted to the main looper as well.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
        Log.i(TAG, "PreviewPageAdapter: totalPageNumber: " + totalPageCount);
    }

    @Override
    public BaseViewHolder<Integer> onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "BaseViewHolder: ");
        return new PreviewPageViewHolder(parent);
    }

    @Override
    public int getItemCount() {
        Log.i(TAG, "getItemCount: "+previewPageNumberList.size());
        // Stays 0 until the engine has a book with a page count.
        return previewPageNumberList.size();
    }

    public PreviewPageAdapter setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        Log.i(TAG, "setOnItemClickListener: ");
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    @Override
    protected void onBindHolder(BaseViewHolder<Integer> holder, int position) {
        Log.i(TAG, "onBindHolder: position: " + position);
        // The position is passed as both position and id, with a null parent.
        // setOnItemClickListener must run before any item is clicked, since the listener is used
        // without a null check.
        holder.bindHolder(previewPageNumberList.get(position), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemClick(null, v, position, position);
            }
        });
    }

    public Integer get(int position) {
        Log.i(TAG, "get: position: " + position);
        // Reads under the list's lock. A position outside the list throws
        // IndexOutOfBoundsException.
        synchronized (previewPageNumberList) {
            return previewPageNumberList.get(position);
        }
    }

    public List<Integer> getPreviewPageNumberList() {
        Log.i(TAG, "getPreviewPageNumberList: ");
        // Returns the live list, not a copy, so callers see later rebuilds and their own changes
        // reach the adapter.
        return previewPageNumberList;
    }
}

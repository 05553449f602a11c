/*
 * Adapter over a list of integers, one per page spread of the book currently held by
 * IxriTraUiEngine. updatePreviewPageNumberList rebuilds that list from the book's page count,
 * applies it on the main thread and notifies the view. Each bind hands its number to a
 * BookEditPageViewHolder, forwards clicks to the AdapterView-style listener, and records the
 * holder under its position so getCurrentHolder can reach a visible page. The allowEdit flag is
 * passed to holders on creation and on every bind, so a change reaches them only after a rebind.
 */
package ai.dalridex.ixritra.screen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dranoto.asset.ixritra.ui.adapter.BaseAdapter;
import com.dranoto.asset.ixritra.ui.adapter.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.List;

public class BookEditPageAdapter extends BaseAdapter<Integer> {
    private String TAG = "BookEditPageAdapter";

    private Context context;


    /**
     * Changed only inside the main-thread runnable in updatePreviewPageNumberList;
     * getPreviewPageNumberList hands out this same instance.
     */
    private List<Integer> previewPageNumberList = new ArrayList<>();
    private AdapterView.OnItemClickListener onItemClickListener;
    private View.OnClickListener onDipWarningClickListener;

    private boolean allowEdit = false;

    /**
     * Maps an adapter position to the holder last bound there, filled in onBindHolder.
     */
    private SparseArray<BookEditPageViewHolder> pageViewHolderSparseArray = new SparseArray<>();


    public BookEditPageAdapter(final Context context, boolean allowEdit) {
        super();
        this.context = context;
        this.allowEdit = allowEdit;
        // The list is filled at construction; the string argument is used only in the log line.
        updatePreviewPageNumberList("new PreviewPageAdapter");

    }


    public void updatePreviewPageNumberList(String fromWhere) {
        Log.i(TAG, "updatePreviewPageNumberList: fromWhere: " + fromWhere);
        // The new list is built separately, so the shared list is replaced in one clear-and-add
        // step on the main thread.
        final List<Integer> newPageNumberList = new ArrayList<>();

        // Stays 0 when no book is loaded or its page count is null, leaving the new list empty.
        int totalPageNumber = 0;
        CollectionMediaDescriptorDatabase.IxriTra ixriTra;
        if ((ixriTra = IxriTraUiEngine.getInstance().getIxriTra()) != null) {
            if (ixriTra.getNumberOfPages() != null) {
                totalPageNumber = ixriTra.getNumberOfPages().intValue();
                // one entry per spread, starting before the first page
                for (int i = -3; i < totalPageNumber; i = i + 2) {
                    Log.i(TAG, "updatePreviewPageNumberList: i: " + i);
                    // Worked example: 6 pages gives i = -3, -1, 1, 3, 5, so five entries; 0 pages
                    // still gives -3 and -1, so two entries.
                    newPageNumberList.add(i);
                }

            }
        }

        // The list and notifyDataSetChanged must change on the main thread, so from another
        // thread the refresh is posted there and this method can be called from another thread.
        Runnable applyList = new Runnable() {
            @Override
            public void run() {
                if (previewPageNumberList != null) {
                    previewPageNumberList.clear();
                    previewPageNumberList.addAll(newPageNumberList);
                }
                notifyDataSetChanged();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyList.run();
        } else {
            new Handler(Looper.getMainLooper()).post(applyList);
        }
        // When called off the main thread, the posted runnable may not have run yet, so the
        // adapter can still show the old list here.
        Log.i(TAG, "updatePreviewPageNumberList: totalPageNumber: " + totalPageNumber);
    }

    @Override
    public BaseViewHolder<Integer> onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Log.i(TAG, "BaseViewHolder: ");
        // The holder takes the allowEdit value current at creation and the dip-warning listener
        // set at that time.
        BookEditPageViewHolder bookEditPageViewHolder = new BookEditPageViewHolder(viewGroup, isAllowEdit());
        bookEditPageViewHolder.setOnDipWarningClickListener(onDipWarningClickListener);
        return bookEditPageViewHolder;
    }

    @Override
    public int getItemCount() {
        Log.i(TAG, "getItemCount: " + previewPageNumberList.size());
        return previewPageNumberList.size();
    }

    public BookEditPageAdapter setOnItemClickListener(final AdapterView.OnItemClickListener onItemClickListener) {
        Log.i(TAG, "setOnItemClickListener: ");
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    @Override
    protected void onBindHolder(BaseViewHolder<Integer> baseViewHolder, final int position) {
        Log.i(TAG, "onBindHolder: position: " + position);
        // Re-applying allowEdit on each bind lets setAllowEdit reach recycled holders.
        if (baseViewHolder instanceof BookEditPageViewHolder){
            ((BookEditPageViewHolder) baseViewHolder).setAllowEdit(isAllowEdit());
        }

        baseViewHolder.bindHolder(previewPageNumberList.get(position), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is captured at bind time and passed as both position and id, with a
                // null parent view.
                onItemClickListener.onItemClick(null, view, position, position);
            }
        });

        // Keyed by the position last bound; a holder rebound at another position leaves its old one.
        int oldIndex = pageViewHolderSparseArray.indexOfValue((BookEditPageViewHolder) baseViewHolder);
        // Removing the holder's old key first means each holder is stored under at most one
        // position.
        if (oldIndex >= 0) {
            pageViewHolderSparseArray.removeAt(oldIndex);
        }
        // Afterwards getCurrentHolder(position) returns this holder until it is bound elsewhere; a
        // position that was never bound, or whose holder has moved, gives null.
        pageViewHolderSparseArray.put(position, (BookEditPageViewHolder) baseViewHolder);
    }

    public Integer get(int position) {
        Log.i(TAG, "get: position: " + position);
        synchronized (previewPageNumberList) {
            return previewPageNumberList.get(position);
        }
    }

    public List<Integer> getPreviewPageNumberList() {
        Log.i(TAG, "getPreviewPageNumberList: ");
        return previewPageNumberList;
    }

    public boolean isAllowEdit() {
        return allowEdit;
    }

    /**
     * Does not rebind; holders see the new value on their next bind or creation.
     */
    public void setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    /**
     * Returns null when no holder is currently recorded for the position.
     */
    public BookEditPageViewHolder getCurrentHolder(int position) {
        Log.i(TAG, "getCurrentHolder: position: " + position);
        return pageViewHolderSparseArray.get(position);
    }

    public void setOnDipWarningClickListener(View.OnClickListener onDipWarningClickListener) {
        this.onDipWarningClickListener = onDipWarningClickListener;
    }
}

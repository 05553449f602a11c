/*
 * Builds and serves the rows of a book page editor, where each PageDetail stands for one single
 * page or one multi-page spread. updateEditPageNumberList fills the list in two passes. The first
 * is an immediate pass of placeholder rows from the book's page count. The second comes from the
 * engine's page-list callback, which replaces the placeholders, adds editable-text flags and
 * publishes the list to StoryApplication. pageDetailList is the shared state, and most accesses
 * lock on it. UI refreshes are posted to the main looper. Holders are created per spread width,
 * used as the view type, and remembered by position so callers can reach the holder bound to a
 * row.
 */
package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.Activity;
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

public class EditPageAdapter extends BaseAdapter<EditPageAdapter.PageDetail> {

    /**
     * Must be set before any row is clicked, because the row click handler calls it without a null
     * check.
     */
    private AdapterView.OnItemClickListener onItemClickListener;
    private String TAG = "EditPageAdapter";
    private Context context;
    /**
     * Guarded by its own monitor, because the page-list callback may clear and refill it on
     * another thread.
     */
    private List<PageDetail> pageDetailList = new ArrayList<>();
    private Runnable onListUpdated;
    private View.OnClickListener onDipWarningClickListener;

    /**
     * Holders keyed by the position they were last bound to. Rebinding a position replaces its
     * entry, so a lookup returns the most recent holder for that row.
     */
    private SparseArray<EditPageViewHolder> pageViewHolderSparseArray = new SparseArray<>();

    /**
     * The context must be an Activity, because the page-list callback casts it to reach the
     * StoryApplication.
     */
    public EditPageAdapter(final Context context) {
        this.context = context;
        // Loading starts at construction. Rows appear once placeholders are added or the page list
        // arrives.
        updateEditPageNumberList();
    }

    /**
     * The page-list callback may run on any thread. It clears and rebuilds pageDetailList under
     * its lock, stores the list in StoryApplication, then notifies on the main looper. The code
     * after getPageList adds placeholders without clearing, unless the page list has already arrived.
     */
    public void updateEditPageNumberList() {
        try {
            final CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
            // A one-element array lets the anonymous callback set the flag. Once it is set, the
            // placeholder loop further down stops adding rows.
            final boolean[] pageListArrived = {false};
            IxriTraUiEngine.getInstance().getPageList(context, new IxriTraUiEngine.OnPageListCallback() {
                @Override
                public void onPageList(final List<CollectionMediaDescriptorDatabase.Page> pageList) {

                    // Maps each page index to its spread width and to whether it is an enabled
                    // caption page. An index missing from either map means there is no data for
                    // that page.
                    final SparseArray<Integer> pageSpreads = new SparseArray();

                    final SparseArray<Boolean> editableTextPages = new SparseArray();
                    for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                        // getPageIndex and getSpread are unboxed, so every page in the list must
                        // carry both values.
                        pageSpreads.put(page.getPageIndex().intValue(), page.getSpread().intValue());
                        if (page.getPageType() != null) {
                            // Only enabled CAPTION pages count as editable text; every other page
                            // type is ignored.
                            switch (page.getPageType()) {
                                case CAPTION:
                                    if (page.isEnable()) {
                                        editableTextPages.put(page.getPageIndex().intValue(), true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    Log.d(TAG, "onPageList: hasEditableText = " + editableTextPages);
                    synchronized (pageDetailList) {
                        pageDetailList.clear();
                        pageListArrived[0] = true;
                        // Without a page count, the list stays empty after the clear, and that
                        // empty list is still published and shown.
                        if (ixriTra != null && ixriTra.getNumberOfPages() != null) {
                            int totalPageNumber = ixriTra.getNumberOfPages().intValue();
                            Log.i(TAG, "onPageList: totalPageNumber: " + totalPageNumber);
                            // Layflat books always get two-page rows stepping by 2, and the stored
                            // spreads are ignored. For a book of 6 pages, a single-page start
                            // gives rows -1, 1, 3 and 5, and any other start gives 1, 3 and 5.
                            boolean isLayflat = ProductUtils.isLayflatBookForSelectedProduct(context);
                            boolean hasEditableText;
                            if (isLayflat) {
                                boolean isStartWithSinglePage = ProductUtils.isStartWithSinglePageForSelectedProduct(context);
                                if (isStartWithSinglePage) {
                                    for (int i = -1; i < totalPageNumber; i += 2) {
                                        Boolean hasValue = editableTextPages.get(i);
                                        // Editable text is looked up only at the first index of
                                        // each two-page row.
                                        hasEditableText = hasValue != null ? hasValue.booleanValue() : false;
                                        pageDetailList.add(new PageDetail(i, 2, hasEditableText));
                                    }
                                } else {
                                    for (int i = 1; i < totalPageNumber; i += 2) {

                                        Boolean hasValue = editableTextPages.get(i);
                                        hasEditableText = hasValue != null ? hasValue.booleanValue() : false;
                                        pageDetailList.add(new PageDetail(i, 2, hasEditableText));
                                    }
                                }
                            } else {
                                // Other books follow each page's stored spread. For example, with
                                // 4 pages and spreads {-1:1, 0:2, 2:1}, the rows are -1 (1), then
                                // 0 (2, which also covers page 1), then 2 (1), then 3 (1, no
                                // data).
                                for (int i = -1; i < totalPageNumber; i++) {

                                    final Integer integer = pageSpreads.get(i);
                                    Boolean hasValue = editableTextPages.get(i);
                                    hasEditableText = hasValue != null ? hasValue.booleanValue() : false;

                                    if (integer != null) {
                                        Log.i(TAG, "onPageList: i: " + i + ", integer.intValue(): " + integer.intValue());
                                        pageDetailList.add(new PageDetail(i, integer.intValue(), hasEditableText));
                                        // a spread covers the next page too
                                        if (integer.intValue() > 1) {
                                            i++;
                                        }
                                    } else {
                                        Log.i(TAG, "onPageList:  i: " + i + ", integer is null!");
                                        // A page missing from the callback still gets a
                                        // single-page row, so every index up to the page count is
                                        // covered.
                                        pageDetailList.add(new PageDetail(i, 1, hasEditableText));
                                    }
                                }
                            }
                        }

                        ((StoryApplication) ((Activity) context).getApplication())
                            .setPageDetailList(pageDetailList);
                    }

                    // Posted to the main looper because the callback's thread is not fixed.
                    // onListUpdated runs only after this pass, never after the placeholder pass.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                            if (onListUpdated != null) {
                                onListUpdated.run();
                            }
                        }
                    });
                }
            });

            // This placeholder pass runs after requesting the page list. If the callback has
            // already run, the flag is set and nothing is added. Placeholders never carry editable
            // text. Layflat books use the same start rules as the callback, and other books get
            // one single-page row per index from -1.
            int totalPageNumber = 0;
            if (ixriTra != null && ixriTra.getNumberOfPages() != null) {
                totalPageNumber = ixriTra.getNumberOfPages().intValue();
                boolean isLayflat = ProductUtils.isLayflatBookForSelectedProduct(context);
                if (isLayflat) {
                    boolean isStartWithSinglePage = ProductUtils.isStartWithSinglePageForSelectedProduct(context);
                    if (isStartWithSinglePage) {
                        for (int i = -1; i < totalPageNumber; i += 2) {
                            Log.i(TAG, "updateEditPageNumberList: i: " + i);
                            synchronized (pageDetailList) {
                                // The flag is checked per row under the lock, so a callback
                                // arriving mid-loop stops further placeholders. Any rows added
                                // before it were already removed by its clear.
                                if (!pageListArrived[0]) pageDetailList.add(new PageDetail(i, 2, false));
                            }
                        }
                    } else {
                        for (int i = 1; i < totalPageNumber; i += 2) {
                            Log.i(TAG, "updateEditPageNumberList: i: " + i);
                            synchronized (pageDetailList) {
                                if (!pageListArrived[0]) pageDetailList.add(new PageDetail(i, 2, false));
                            }
                        }
                    }
                } else {
                    for (int i = -1; i < totalPageNumber; i++) {
                        Log.i(TAG, "updateEditPageNumberList: i: " + i);
                        synchronized (pageDetailList) {
                            if (!pageListArrived[0]) pageDetailList.add(new PageDetail(i, 1, false));
                        }
                    }
                }
                // Posted even when the callback has already delivered, in which case it just
                // redraws the same list.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }
            Log.i(TAG, "updateEditPageNumberList: totalPageNumber: " + totalPageNumber);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public BaseViewHolder<PageDetail> onCreateViewHolder(ViewGroup parent, final int viewType) {
        Log.i(TAG, "BaseViewHolder: ");
        // viewType is the row's spread width from getItemViewType, passed straight to the holder.
        final EditPageViewHolder holder = new EditPageViewHolder(parent, viewType);
        // Only holders created after setOnDipWarningClickListener receive its listener; earlier
        // holders keep whatever they were given.
        holder.setOnDipWarningClickListener(onDipWarningClickListener);
        return holder;
    }

    @Override
    public int getItemCount() {
        synchronized (pageDetailList) {
            return pageDetailList.size();
        }
    }

    public EditPageAdapter setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        Log.i(TAG, "setOnItemClickListener: ");
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    @Override
    protected void onBindHolder(final BaseViewHolder<PageDetail> holder, final int position) {
        Log.i(TAG, "onBindHolder: position: " + position);
        // A click reports the bound position as both position and id, with a null AdapterView.
        holder.bindHolder(pageDetailList.get(position), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.onItemClick(null, v, position, position);
            }
        });
        pageViewHolderSparseArray.put(position, (EditPageViewHolder) holder);
    }

    public PageDetail get(int position) {
        Log.i(TAG, "get: position: " + position);
        synchronized (pageDetailList) {
            try {
                // Returns null for an empty list, and also for any out-of-range position, because
                // the exception is caught.
                if (pageDetailList == null || pageDetailList.size() <= 0) {
                    return null;
                } else {
                    return pageDetailList.get(position);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public EditPageViewHolder getCurrentHolder(int position) {
        Log.i(TAG, "getCurrentHolder: position: " + position);
        return pageViewHolderSparseArray.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        synchronized (pageDetailList) {
            // For example, a layflat row gives view type 2 and a single page gives 1.
            return pageDetailList.get(position).getSpread();
        }
    }

    /**
     * Finds the row that contains a page. For example, a two-page row starting at 3 matches pages
     * 3 and 4. An unknown page number returns 0, the first row, rather than a sentinel.
     */
    public int getIndexForPageNumber(int pageNumber) {
        synchronized (pageDetailList) {
            for (int i = 0; i < pageDetailList.size(); i++) {
                Log.d(TAG, "getIndexForPageNumber: " + i + " " + pageDetailList.get(i) + " " + pageNumber);
                if (pageDetailList.get(i).equalsToPage(pageNumber)) {
                    return i;
                }
            }
            return 0;
        }
    }

    /**
     * Run on the main thread each time the callback's list has been shown.
     */
    public void setOnListUpdated(Runnable onListUpdated) {
        this.onListUpdated = onListUpdated;
    }



    /**
     * pageIndex is the first page of the row and may be -1. A spread of 1 means a single page, and
     * a larger value means a spread.
     */
    public static class PageDetail {
        private int pageIndex;
        private int spread;
        private boolean hasEditableText = false;

        public PageDetail(int pageIndex, int spread, boolean hasEditableText) {
            this.pageIndex = pageIndex;
            this.spread = spread;
            this.hasEditableText = hasEditableText;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public void setPageIndex(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        public int getSpread() {
            return spread;
        }

        public void setSpread(int spread) {
            this.spread = spread;
        }

        public boolean isHasEditableText() {
            return hasEditableText;
        }

        public PageDetail setHasEditableText(boolean hasEditableText) {
            this.hasEditableText = hasEditableText;
            return this;
        }

        /**
         * hasEditableText is left out of the string, so logged rows do not show it.
         */
        @Override
        public String toString() {
            return "PageDetail{" +
                "pageIndex=" + pageIndex +
                ", spread=" + spread +
                '}';
        }

        public boolean equalsToPage(int pageNumber) {
            // Any spread above 1 is treated as covering exactly two pages, pageIndex and the one
            // after it.
            if (spread > 1) {
                if (pageIndex == pageNumber || pageIndex + 1 == pageNumber) {
                    return true;
                }
            } else {
                if (pageIndex == pageNumber) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Must be called before holders are created, because the listener is handed over only in
     * onCreateViewHolder.
     */
    public void setOnDipWarningClickListener(View.OnClickListener onClickListener) {
        onDipWarningClickListener = onClickListener;
    }
}

/*
 * Builds the ordered list of page items for the edit rows, where each item is either one page or a
 * two-page spread, and binds those items to EditPageViewHolder rows. updateEditPageNumberList
 * fills the list at once with single pages. When the engine's page list arrives, it replaces them
 * with spread-aware items and then posts notifyDataSetChanged and the optional onListUpdated hook
 * to the main thread. The list is guarded by its own monitor, since it is filled from the engine
 * callback and read by the adapter methods. Bound holders are tracked per position so callers can
 * reach a row's live controller.
 */
package com.dranoto.asset.ixritra.ui.screen;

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

    private String TAG = EditPageAdapter.class.getSimpleName();
    private Context context;
    private AdapterView.OnItemClickListener onItemClickListener;
    private List<PageDetail> pageDetailList = new ArrayList<>();
    /**
     * Holds the holder last bound at each position. Entries are added at bind time and replaced
     * when another holder is bound at the same position, or dropped when the holder is rebound
     * at another position.
     */
    private SparseArray<EditPageViewHolder> pageViewHolderSparseArray = new SparseArray<>();
    /**
     * Optional hook run on the main thread after each spread-aware rebuild, following
     * notifyDataSetChanged; the immediate single-page fill does not call it.
     */
    private Runnable onListUpdated;


    /**
     * The list is filled during construction, so context must be set before
     * updateEditPageNumberList runs.
     */
    public EditPageAdapter(Context context){
        this.context = context;
        updateEditPageNumberList();
    }

    // update the page list to show on layout
    public void updateEditPageNumberList() {


        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        IxriTraUiEngine.getInstance().getPageList(context, new IxriTraUiEngine.OnPageListCallback() {
            @Override
            public void onPageList(List<CollectionMediaDescriptorDatabase.Page> list) {
                // Maps page index to its spread count; if two pages share an index, the later one
                // wins.
                SparseArray<Integer> pageSpread = new SparseArray<>();
                for(CollectionMediaDescriptorDatabase.Page p : list ){
                    pageSpread.put(p.getPageIndex().intValue(),p.getSpread().intValue());
                }
                int totalPageNumber = 0;
                synchronized (pageDetailList){
                    pageDetailList.clear();
                    if(ixriTra.getNumberOfPages() != null) {
                        totalPageNumber = ixriTra.getNumberOfPages().intValue();

                        // Covers indices 0 through numberOfPages - 2. With 6 pages and page 1
                        // having spread 2, the items are (0,1), (1,2), (3,1), (4,1); index 2 is
                        // skipped because the spread item already holds it.
                        for (int i = 0; i < totalPageNumber - 1; i++) {
                            Integer spread = pageSpread.get(i);
                            if(spread != null) {
                                pageDetailList.add(new PageDetail(i, spread));

                                // a spread covers this page and the next one
                                if(spread.intValue() > 1){
                                    i++;
                                }
                            }else{
                                // Indices missing from the engine list default to a single page.
                                pageDetailList.add(new PageDetail(i, 1));
                                continue;
                            }

                        }
                    }
                }
                // notifyDataSetChanged must run on the main thread, so the refresh is posted
                // rather than called here.
                Handler handler = new Handler(Looper.getMainLooper());
                Runnable r = new Runnable() {
                    public void run() {
                        notifyDataSetChanged();
                        if(onListUpdated != null){
                            onListUpdated.run();
                        }
                    }
                };

                handler.post(r);
            }
        });

        // Adds one single-page item per index straight away, only while the list is still empty.
        // Whenever the callback above runs, it clears the list and rebuilds it with spreads.
        int totalPageNumber = 0;
        if(ixriTra != null) {
            if(ixriTra.getNumberOfPages() != null) {
                totalPageNumber = ixriTra.getNumberOfPages().intValue();

                synchronized (pageDetailList){
                    // The isEmpty check keeps this fill from overwriting a spread list that the
                    // callback has already built.
                    if(pageDetailList.isEmpty()) {
                        for (int i = 0; i < totalPageNumber - 1; i++) {
                            Log.i(TAG, "updateEditPageNumberList: i: " + i );
                            pageDetailList.add(new PageDetail(i,1));
                        }
                    }
                }

                Handler handler = new Handler(Looper.getMainLooper());
                Runnable r = new Runnable() {
                    public void run() {
                        notifyDataSetChanged();
                    }
                };

                handler.post(r);
            }
        }

        Log.i(TAG, "updateEditPageNumberList: totalPageNumber: " + totalPageNumber );
    }

    @Override
    public BaseViewHolder<PageDetail> onCreateViewHolder(ViewGroup parent, int viewType) {
        Log.i(TAG, "BaseViewHolder: ");
        return new EditPageViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        // Reads under the same lock the rebuilds use, so a count is not taken halfway through a
        // rebuild.
        synchronized (pageDetailList){
            return pageDetailList.size();
        }

    }

    public EditPageAdapter setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
        Log.i(TAG, "setOnItemClickListener: ");
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    /**
     * Binds the item and records the holder under its position. indexOfValue compares by
     * reference, so a recycled holder's old position entry is removed before it is filed under the
     * new one. Clicks are forwarded with a null parent view and the position as both position and
     * id. Any failure during binding is printed and swallowed.
     */
    @Override
    protected void onBindHolder(BaseViewHolder<PageDetail> holder, int position) {
        Log.i(TAG, "onBindHolder: position: " + position);
        try{
            holder.bindHolder(pageDetailList.get(position), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(null,v,position,position);
                }
            });

            int oldIndex = pageViewHolderSparseArray.indexOfValue((EditPageViewHolder)holder);
            if(oldIndex >= 0){
                pageViewHolderSparseArray.removeAt(oldIndex);
            }
            pageViewHolderSparseArray.put(position,(EditPageViewHolder)holder);
        }catch(Throwable throwable){
            throwable.printStackTrace();
        }

    }

    /**
     * Returns null instead of throwing when position is outside the list.
     */
    public PageDetail get(int position){
        Log.i(TAG, "get: position: " + position );
        try{
            synchronized (pageDetailList){
                return pageDetailList.get(position);
            }

        }catch(Throwable throwable){
            throwable.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the holder last bound at position, or null if no holder was bound there.
     */
    public EditPageViewHolder getCurrentHolder(int position){
        Log.i(TAG, "getCurrentHolder: position: " + position );
        return pageViewHolderSparseArray.get(position);
    }




    /**
     * The view type is the item's spread, which onCreateViewHolder hands to EditPageViewHolder to
     * choose the spread or single-page layout.
     */
    @Override
    public int getItemViewType(int position) {

        synchronized (pageDetailList){
            return pageDetailList.get(position).getSpread();
        }

    }

    /**
     * Finds the item that contains page i, counting both pages of a spread. Returns 0 when no item
     * matches, so an unknown page maps to the first item.
     */
    public int getIndexForPageNumber(int i) {

        synchronized (pageDetailList){
            for(int index = 0; index < pageDetailList.size() ; index ++){
                Log.d(TAG, "getIndexForPageNumber: "+ index + " " + pageDetailList.get(index)  + " " +i);
                if(pageDetailList.get(index).equalsToPage(i)){
                    return index;
                }
            }
        }

        return 0;
    }

    /**
     * One list item: its first page index and how many pages it shows; a spread above 1 means it
     * also covers pageIndex + 1.
     */
    public static class PageDetail{
        private  int pageIndex;
        private  int spread;

        public PageDetail(int pageIndex, int spread){
            this.pageIndex = pageIndex;
            this.spread = spread;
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

        @Override
        public String toString() {
            return "PageDetail{" +
                    "pageIndex=" + pageIndex +
                    ", spread=" + spread +
                    '}';
        }

        /**
         * For item (3,2), pages 3 and 4 match; for (3,1), only page 3 matches.
         */
        public boolean equalsToPage(int page){
            if(spread > 1){
                if(pageIndex == page || (pageIndex+1) == page){
                    return true;
                }
            }else{
                if(pageIndex == page){
                    return true;
                }
            }
            return false;
        }
    }

    public void setOnListUpdated(Runnable onListUpdated) {
        this.onListUpdated = onListUpdated;
    }
}

/*
 * Feeds a RecyclerView of spread previews for the book held by IxriTraUiEngine, one row per
 * spread. updatePreviewPageNumberList builds the first page number of each spread and swaps that
 * list in on the main thread. onBindViewHolder then draws a row either as the cover, through a
 * CoverControlBuilder, or as a page spread whose background colours and images arrive later
 * through callbacks. Each holder's frames carry the bound page number as a tag, and its
 * PageViewBuilder carries it as a start page, so late callbacks are dropped once the holder shows
 * another spread. Taps on rows are consumed without reaching any listener.
 */
package ai.dalridex.ixritra.screen;

import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.asset.ixritra.ui.screen.PageControllerBuilder;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;

import java.util.ArrayList;
import java.util.List;

public class LandscapePreviewAdapter extends RecyclerView.Adapter<LandscapePreviewAdapter.ViewHolder> {

    private ItemClickListener mClickListener;

    private String TAG = "LandscapePreviewAdapter";

    /**
     * First page number of each spread, in row order; updatePreviewPageNumberList replaces its
     * contents inside a runnable on the main thread.
     */
    private List<Integer> previewPageNumberList = new ArrayList<>();

    private LayoutInflater mInflater;

    public LandscapePreviewAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);

        // When called on the main thread, the list is filled before the constructor returns, so
        // getItemCount is right at once. From another thread it stays empty until the posted
        // runnable runs.
        updatePreviewPageNumberList();
    }

    public void updatePreviewPageNumberList() {

        // Built in a local list so that the adapter's own list is changed only inside applyList,
        // on the main thread.
        final List<Integer> newPageNumberList = new ArrayList<>();

        int totalPageNumber = 0;

        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        if (ixriTra != null && ixriTra.getNumberOfPages() != null) {

            // Kept only for the log line at the end of the method.
            totalPageNumber = ixriTra.getNumberOfPages().intValue();

            // one entry per spread, the first one being the cover
            for (int i = -3; i < ixriTra.getNumberOfPages().intValue(); i = i + 2) {
                Log.i(TAG, "PreviewPageAdapter: i: " + i);
                newPageNumberList.add(i);
            }

        }

        // The list is swapped and observers are told in the same main-thread pass, also when
        // the book or page count is missing.
        Runnable applyList = new Runnable() {
            @Override
            public void run() {
                if (previewPageNumberList != null) {
                    previewPageNumberList.clear();
                }
                previewPageNumberList.addAll(newPageNumberList);
                LandscapePreviewAdapter.this.notifyDataSetChanged();
            }
        };
        // On the main thread the new list is in place before this method returns. Otherwise it is
        // posted, so the method returns while the old list and count are still showing.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyList.run();
        } else {
            new Handler(Looper.getMainLooper()).post(applyList);
        }

        Log.i(TAG, "PreviewPageAdapter: totalPageNumber: " + totalPageNumber);

    }

    // total number of rows
    @Override
    public int getItemCount() {
        Log.i(TAG, "getItemCount: " + previewPageNumberList.size());
        // The count follows the list last applied on the main thread, not the book's current page
        // count.
        return previewPageNumberList.size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Draws the spread into frameLandscapePreview; its start page is the key that the colour
         * callbacks check.
         */
        PageViewBuilder pageViewBuilder;
        ConstraintLayout frameLandscapePreview;
        ConstraintLayout frameLandscapePreviewCover;
        /**
         * Draws the cover into frameLandscapePreviewCover, which only row 0 makes visible.
         */
        PageViewBuilder pageViewBuilderCover;

        /**
         * Null until the first page images arrive for a spread bind, then replaced by a new
         * controller on each delivery.
         */
        PageControllerBuilder pageControllerBuilder;

        TextView tvPageNumberLeft, tvPageNumberRight;

        ViewHolder(View itemView) {
            super(itemView);

            frameLandscapePreviewCover = itemView.findViewById(R.id.frameLandscapePreviewCover);
            pageViewBuilderCover = new PageViewBuilder(frameLandscapePreviewCover);

            frameLandscapePreview = itemView.findViewById(R.id.frameLandscapePreview);
            pageViewBuilder = new PageViewBuilder(frameLandscapePreview);
            tvPageNumberLeft = itemView.findViewById(R.id.tvPageNumberLeft);
            tvPageNumberRight = itemView.findViewById(R.id.tvPageNumberRight);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // clicks are not forwarded to the listener
        }
    }

    // convenience method for getting data at click position
    public Integer get(int position) {
        Log.i(TAG, "get: position: " + position);
        // Locks on the list object itself; an index outside 0 to size-1 throws
        // IndexOutOfBoundsException.
        synchronized (previewPageNumberList) {
            return previewPageNumberList.get(position);
        }
    }

    public List<Integer> getPreviewPageNumberList() {
        Log.i(TAG, "getPreviewPageNumberList: ");
        // Returns the adapter's own list, not a copy, so changes made through it bypass
        // notifyDataSetChanged.
        return previewPageNumberList;
    }

    public LandscapePreviewAdapter setOnItemClickListener(ItemClickListener itemClickListener) {
        Log.i(TAG, "setOnItemClickListener: ");
        this.mClickListener = itemClickListener;
        // Returns the adapter so the call can be chained after the constructor.
        return this;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_landscape_preview, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {

        // The page number drives the spread content, while the labels below are derived from the
        // position alone.
        int pageNumber = previewPageNumberList.get(position);
        viewHolder.frameLandscapePreviewCover.setTag(pageNumber);
        // The tag on frameLandscapePreview is compared in the image callback to skip results meant
        // for an earlier bind.
        viewHolder.frameLandscapePreview.setTag(pageNumber);

        viewHolder.frameLandscapePreviewCover.setVisibility(View.GONE);
        viewHolder.frameLandscapePreview.setVisibility(View.GONE);

        // Label example for position 3: a book that starts with a single page gets left 4 and
        // right 5, otherwise left 3 and right 4.
        if (IxriTraUiEngine.getInstance().getIxriTra().isStartWithSinglePage()) {
            viewHolder.tvPageNumberLeft.setText("" + (((position) * 2) - 2));
        } else {
            viewHolder.tvPageNumberLeft.setText("" + (((position) * 2) - 3));
        }

        if (IxriTraUiEngine.getInstance().getIxriTra().isStartWithSinglePage()) {
            viewHolder.tvPageNumberRight.setText("" + (((position) * 2) - 1));
        } else {
            viewHolder.tvPageNumberRight.setText("" + (((position) * 2) - 2));

        }

        // Row 0 replaces the numeric labels with the back-cover and front-cover strings.
        if (position == 0) {
            viewHolder.tvPageNumberLeft.setText(viewHolder.itemView.getContext().getResources().getString(R.string.txt_back_cover));
            viewHolder.tvPageNumberRight.setText(viewHolder.itemView.getContext().getResources().getString(R.string.txt_front_cover));
        }

        // Row 1's left label would read 0 or -1, so it is blanked and only the right page number
        // shows.
        if (position == 1) {
            viewHolder.tvPageNumberLeft.setText("");
        }


        if (position == 0) {
            viewHolder.frameLandscapePreviewCover.setVisibility(View.VISIBLE);
            // INVISIBLE, unlike GONE, keeps the spread frame's space in the layout while the cover
            // is shown.
            viewHolder.frameLandscapePreview.setVisibility(View.INVISIBLE);

            // A failure to read the cover template colour is only printed; the cover keeps its
            // previous background and binding continues.
            try {
                viewHolder.pageViewBuilderCover.setBackgroundColor(TemplateUtil.getCoverBackgroundColor(viewHolder.itemView.getContext(),
                        IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            viewHolder.pageViewBuilderCover.setPageSide(3);
            CoverControlBuilder coverControlBuilder = new CoverControlBuilder(
                    IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getCoverAspectRatio(),
                    viewHolder.pageViewBuilderCover);
            coverControlBuilder.setFillBgColor(false);
            // Converts 3 dp to pixels for the shadow, for example 6 px at a display density of
            // 2.0.
            coverControlBuilder.setShadow((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, viewHolder.itemView.getContext().getResources().getDisplayMetrics()));

            coverControlBuilder.layout(viewHolder.itemView.getContext(), false, true, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), IxriTraUiEngine.getInstance().getIxriTra());
            // Editing is switched off after layout, before the values are filled in.
            coverControlBuilder.setEnableEdit(false);

            Log.v("CheckRTL", "call:" + this.getClass().getSimpleName());
            coverControlBuilder.setValues(viewHolder.itemView.getContext(), IxriTraUiEngine.getInstance().getIxriTra());

        } else {
            viewHolder.frameLandscapePreviewCover.setVisibility(View.INVISIBLE);
            viewHolder.frameLandscapePreview.setVisibility(View.VISIBLE);


            // Set before the colour requests so that each callback can compare its startPage with
            // the page this holder currently shows.
            viewHolder.pageViewBuilder.setStartPage(pageNumber);
            // The colour returned here is applied at once. The callback may replace it later, but
            // only while the holder still has the same start page.
            viewHolder.pageViewBuilder.setBackgroundColor(IxriTraUiEngine.getInstance().getBackgroundColor(viewHolder.itemView.getContext(), pageNumber, new FunkyColorUtils.Callback() {


                @Override
                public void onReady(final int startPage, int color) {
                    Log.d(TAG, "onBindViewHolder: 1 startPage: " + viewHolder.pageViewBuilder.getStartPage() + " " + startPage + ", color: " + color);
                    // A holder rebound to another spread has a different start page, so this late
                    // colour is dropped.
                    if (viewHolder.pageViewBuilder.getStartPage() == startPage) {
                        viewHolder.pageViewBuilder.setBackgroundColor(color);
                    }
                }
            }));

            // Same guarded pattern for the drawable; its callback also updates only the background
            // colour.
            viewHolder.pageViewBuilder.setBackground(IxriTraUiEngine.getInstance().getBackgroundDrawable(viewHolder.itemView.getContext(), pageNumber, new FunkyColorUtils.Callback() {

                @Override
                public void onReady(int startPage, int color) {
                    Log.d(TAG, "onBindViewHolder: 2 startPage: " + viewHolder.pageViewBuilder.getStartPage() + " " + startPage + ", color: " + color);
                    if (viewHolder.pageViewBuilder.getStartPage() == startPage) {
                        viewHolder.pageViewBuilder.setBackgroundColor(color);
                    }
                }
            }));

            viewHolder.pageViewBuilder.setPageSide(3);

            // The page list comes back through a callback and is posted to the main thread before
            // any view is touched, whatever thread calls onRectCreated.
            IxriTraUiEngine.getInstance().createPageRectList(
                    viewHolder.itemView.getContext(),
                    IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(),
                    pageNumber,
                    new boolean[]{false, false},
                    new IxriTraUiEngine.OnPageRectCreateCallback() {
                        @Override
                        public void onRectCreated(final List<CollectionMediaDescriptorDatabase.Page> pageList) {

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    // skip if the holder has been recycled for another page meanwhile
                                    if (viewHolder.frameLandscapePreview.getTag().equals(pageNumber)) {
                                        // A new controller is built per delivery from the book id,
                                        // page aspect ratio and page number. Long-click image
                                        // actions and the add-photo button are turned off.
                                        viewHolder.pageControllerBuilder = new PageControllerBuilder(
                                                IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(),
                                                IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getPageAspectRatio(),
                                                pageNumber, viewHolder.pageViewBuilder);
                                        viewHolder.pageControllerBuilder.setEnableLongClickImageAction(false);
                                        viewHolder.pageControllerBuilder.setHideAddPhotoButton(true);

                                        //add image to page builder
                                        viewHolder.pageControllerBuilder.addImages(pageList, false);
                                    }
                                }
                            });
                        }
                    });
        }


    }
}

/*
 * Renders one edit row for an EditPageAdapter item, choosing a spread or single-page layout from
 * the view type and sizing the row against the screen width. Binding computes a start page and
 * sets the background color at once, then again when the engine reports a color through its
 * callback. It then asks the engine for the page's image rectangles. When those arrive, the work
 * is posted to the main thread. If the row still shows the same item, a PageControllerBuilder is
 * created there to place the images. The tag on viewEditPage is the marker that lets these late
 * callbacks detect that the holder was rebound.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.adapter.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.ixritra.layout.FunkyColorUtils;

import java.util.List;

public class EditPageViewHolder extends BaseViewHolder<EditPageAdapter.PageDetail> {

    private static final String TAG = EditPageViewHolder.class.getSimpleName();
   private final ConstraintLayout frameEditPage;
   private final View viewEditPage;
   private PageViewBuilder pageViewBuilder;
   private PageControllerBuilder pageControllerBuilder;
    /**
     * Start page passed to the page view and controller, derived from the item's index in
     * bindHolder.
     */
    private int buildPageNumber;

    /**
     * The spread argument is the adapter's view type, and the row starts at 80% of the screen
     * width.
     */
    public EditPageViewHolder(ViewGroup parent, int spread) {
        super(parent, spread > 1 ? R.layout.edit_spreed_row: R.layout.edit_page_row);
        frameEditPage = itemView.findViewById(R.id.frameEditPage);
        pageViewBuilder = new PageViewBuilder(frameEditPage);
        viewEditPage = itemView.findViewById(R.id.viewEditPage);

        itemView.getLayoutParams().width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.8f);
    }

    @Override
    public void bindHolder(EditPageAdapter.PageDetail pageDetail, View.OnClickListener listener) {

        try {
            if(pageDetail != null) {
                // The tag holds the exact item object. PageDetail does not override equals, so the
                // later check compares by reference.
                viewEditPage.setTag(pageDetail);
                // Only items with index 0 through numberOfPages - 2 are laid out; for others, only
                // the tag changes.
                if (pageDetail.getPageIndex() >= 0 && pageDetail.getPageIndex() <= IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages()-2) {
                    //add start and end space
                    if (pageDetail.getPageIndex() == 0) {
                        itemView.getLayoutParams().width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.9f);
                        itemView.setPadding((int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.1f), 0, 0, 0);
                    } else if (pageDetail.getPageIndex() == IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() - 2) {
                        itemView.getLayoutParams().width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.9f);
                        itemView.setPadding(0, 0, (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.1f), 0);
                    } else {
                        // Width and padding are reset for middle rows because a recycled holder
                        // may still carry an edge setting. On a 1000 px screen, the first row is
                        // 900 px wide with 100 px left padding, and middle rows are 800 px with
                        // none.
                        itemView.getLayoutParams().width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.8f);
                        itemView.setPadding(0, 0, 0, 0);
                    }

                    buildPageNumber = pageDetail.getPageIndex();

                    // Even indices step back one: index 4 builds from page 3, index 3 stays 3, and
                    // index 0 gives -1.
                    if (pageDetail.getPageIndex() % 2 == 0) {
                        buildPageNumber = pageDetail.getPageIndex() - 1;
                    }

                    Log.i(TAG, "bindHolder: buildPageNumber: " + buildPageNumber + " " + pageDetail.getSpread() + " ");
                    pageViewBuilder.setStartPage(buildPageNumber);
                    // The returned color is applied now. The callback replaces it only if the
                    // builder's start page still equals the requested one, so a late color from a
                    // previous binding is ignored.
                    pageViewBuilder.setBackgroundColor(IxriTraUiEngine.getInstance().getBackgroundColor(itemView.getContext(), buildPageNumber, new FunkyColorUtils.Callback() {
                        @Override
                        public void onReady(int page, int color) {

                            if (pageViewBuilder.getStartPage() == page) {
                                pageViewBuilder.setBackgroundColor(color);
                            }
                        }
                    }));

                    IxriTraUiEngine.getInstance().createPageRectList(itemView.getContext(), IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), buildPageNumber, new boolean[]{false, false}, new IxriTraUiEngine.OnPageRectCreateCallback() {
                        @Override
                        public void onRectCreated(List<CollectionMediaDescriptorDatabase.Page> pageList) {

                            // Views are touched only on the main thread, so the controller setup
                            // is posted from the callback.
                            Handler handler = new Handler(Looper.getMainLooper());
                            Runnable r = new Runnable() {
                                public void run() {
                                    // skip if the holder was rebound to another page meanwhile
                                    if (viewEditPage.getTag().equals(pageDetail)) {
                                        // Spreads get side 3; single pages alternate, with odd
                                        // indices on the left and even indices on the right.
                                        if (pageDetail.getSpread() > 1) {
                                            pageViewBuilder.setPageSide(3);
                                        } else {
                                            pageViewBuilder.setPageSide(pageDetail.getPageIndex() % 2 != 0 ? PageViewBuilder.PAGE_SIDE_LEFT : PageViewBuilder.PAGE_SIDE_RIGHT);
                                        }

                                        // Each completed binding replaces the previous controller.
                                        // getPageControllerBuilder returns null until the first
                                        // one is made.
                                        pageControllerBuilder = new PageControllerBuilder(IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(),
                                                IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getPageAspectRatio(), buildPageNumber, pageViewBuilder);
                                        pageControllerBuilder.setEnableClickImageAction(true);
                                        pageControllerBuilder.setEnableLongClickImageAction(false);
                                        // Multi-select is enabled only for the DBOOK layout type.
                                        if(IxriTraUiEngine.getInstance().getLayoutType() == CoverLayoutSetting.LayoutType.DBOOK) {
                                            pageControllerBuilder.setMultiSelectMode(true);
                                        }
                                        pageControllerBuilder.addImages(pageList, true);
                                    }
                                }
                            };

                            handler.post(r);

                        }
                    });
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    public PageControllerBuilder getPageControllerBuilder() {
        return pageControllerBuilder;
    }
}

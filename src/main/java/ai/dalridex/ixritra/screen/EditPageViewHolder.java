/*
 * Binds one page, or a two-page spread, of a photo book into a row of the page editing list, and
 * wires that row's delete and change-layout buttons. The constructor picks a single-page or spread
 * row layout from the view type and caches its views. bindHolder sizes and places the row
 * according to whether the index is the first page, the last page or another page, and shows the
 * matching page numbers, spine shadows and inside covers. It then asks IxriTraUiEngine for the
 * page's rectangles; when they arrive, a new PageControllerBuilder is built on the main thread and
 * preselects photos if this row's position equals the static currentEditIndex. The layout button,
 * also reachable through togglelayout, requests an alternative layout and then forwards the click
 * to the adapter's listener.
 */
package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranoto.asset.ixritra.ui.adapter.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.PageControllerBuilder;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.List;

/**
 * One instance is rebound to many pages over its life, so every field written in bindHolder
 * describes only the most recent bind.
 */
public class EditPageViewHolder extends BaseViewHolder<EditPageAdapter.PageDetail> {

    private static final String TAG = "EditPageViewHolder";

    /**
     * Tagged with the bound PageDetail on each bind; the asynchronous rect callback compares this
     * tag with its own PageDetail and does nothing if the holder has since been bound to another
     * page.
     */
    private final View viewEditPage;
    /**
     * Container that the PageViewBuilder draws the page content into.
     */
    private final ConstraintLayout frameEditPage;

    // views for deleting selected photos and changing the layout.
    private final View viewDelete;
    private final View viewLayout;

    /**
     * Created once in the constructor and reused across binds; bindHolder re-targets it through
     * setStartPage before any content is loaded.
     */
    private PageViewBuilder pageViewBuilder;

    /**
     * Assigned only inside the rect callback, with a new instance each time, so the getter and
     * both button handlers act on whichever controller was built last.
     */
    private PageControllerBuilder pageControllerBuilder;
    /**
     * Index the page content is built from: the bound index, lowered by one when even, so indexes
     * 3 and 4 both build from 3. The layout click handler reads it too.
     */
    private int buildPageNumber;
    // view type; 1 or less uses the single page row, otherwise the spread row.
    private int type;

    /**
     * In RTL books the constructor swaps these, so tvPageNumberLeft refers to the view with id
     * tvPageNumberRight and the reverse.
     */
    private TextView tvPageNumberLeft;
    private TextView tvPageNumberRight;
    /**
     * Shown on the side of the page that meets the spine; every bind hides both first and the page
     * branches re-show one.
     */
    private View spineShadowForLeftpage;
    private View spineShadowForRightpage;

    // image and view for only cover.
    private ImageView ivInsideFrontCover;
    private ImageView ivInsideBackCover;

    /**
     * Handed to each new PageControllerBuilder when it is built, so it must be set before the rect
     * callback runs to take effect for that bind.
     */
    private View.OnClickListener onDipWarningClickListener;

    /**
     * Static and shared by every holder; the deferred runnable in bindHolder compares it with the
     * holder's adapter position to decide which row preselects photos. Starts at -1.
     */
    public static int currentEditIndex = -1;

    /**
     * Set from outside through setRTL and false by default; it mirrors the first, last and
     * single-page margins and the page side. It is separate from the product RTL check the
     * constructor uses to swap the page number views.
     */
    boolean isRTL = false;

    public boolean isRTL() {
        return isRTL;
    }

    public void setRTL(boolean RTL) {
        isRTL = RTL;
    }

    /**
     * Only caches views and sizes the row here; content, numbers and button state are applied
     * later in bindHolder.
     */
    public EditPageViewHolder(ViewGroup parent, int type) {
        // A type of 1 or less inflates the single page row, anything larger the spread row.
        super(parent, type <= 1 ? R.layout.edit_page_row : R.layout.edit_spreed_row);

        Log.v("CheckType",String.valueOf(type));

        frameEditPage = itemView.findViewById(R.id.frameEditPage);
        pageViewBuilder = new PageViewBuilder(frameEditPage, false, false);
        viewEditPage = itemView.findViewById(R.id.viewEditPage);
        // Starts the row at 78% of the screen width; on a 1080 px wide screen that is (int) 842.4
        // = 842 px.
        itemView.getLayoutParams().width = (int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.78f);

        // Layflat books use the full screen width instead.
        if (ProductUtils.isLayflatBookForSelectedProduct(itemView.getContext())) {
            itemView.getLayoutParams().width = itemView.getContext().getResources().getDisplayMetrics().widthPixels;
        }

        spineShadowForLeftpage = itemView.findViewById(R.id.spineShadowForLeftpage);
        spineShadowForRightpage = itemView.findViewById(R.id.spineShadowForRightpage);

        viewDelete = itemView.findViewById(R.id.button_delete);
        viewLayout = itemView.findViewById(R.id.button_layout);

        // Swapping the references lets the rest of the class keep writing the left-hand number to
        // tvPageNumberLeft while it appears on the mirrored side in RTL books.
        if (ProductUtils.isRTLBookForSelectedProduct(itemView.getContext())) {
            tvPageNumberLeft = itemView.findViewById(R.id.tvPageNumberRight);
            tvPageNumberRight = itemView.findViewById(R.id.tvPageNumberLeft);
        } else {
            tvPageNumberLeft = itemView.findViewById(R.id.tvPageNumberLeft);
            tvPageNumberRight = itemView.findViewById(R.id.tvPageNumberRight);
        }
        ivInsideFrontCover = itemView.findViewById(R.id.ivInsideFrontCover);
        ivInsideBackCover = itemView.findViewById(R.id.ivInsideBackCover);
        // Stored so bindHolder can choose which inside cover to show for spread rows.
        this.type = type;
    }

    /**
     * Resets all optional views, computes the first and last page indexes, then applies one of
     * three sizing branches, sets the page background and starts the asynchronous page load.
     * Button listeners are re-registered on every bind so they capture the current pageDetail and
     * onClickListener.
     */
    @Override
    public void bindHolder(final EditPageAdapter.PageDetail pageDetail, final View.OnClickListener onClickListener) {
        // always make sure to set width & height.
        itemView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        // These MATCH_PARENT values stay in effect only when pageDetail or the book is null;
        // otherwise every branch below replaces the layout params outright.
        itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        // Must happen before the rect request below, because the callback uses this tag to confirm
        // the holder still shows this page.
        viewEditPage.setTag(pageDetail);

        Log.v("CheckPageDetail", getAdapterPosition() + ":" + pageDetail.getPageIndex());
        // Because the holder is reused, each bind first hides shadows, numbers and covers so each
        // branch below only has to show what it needs. Each group sits in its own try so a failure
        // in one still lets the others run.
        try {
            if (spineShadowForLeftpage != null) {
                spineShadowForLeftpage.setVisibility(View.GONE);
            }
            if (spineShadowForRightpage != null) {
                spineShadowForRightpage.setVisibility(View.GONE);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        try {
            //Don't display the page number
            if (tvPageNumberLeft != null) {
                tvPageNumberLeft.setVisibility(View.GONE);
            }
            if (tvPageNumberRight != null) {
                tvPageNumberRight.setVisibility(View.GONE);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        try {
            // Hide inside cover front & back page
            if (ivInsideFrontCover != null) {
                ivInsideFrontCover.setVisibility(View.GONE);
            }
            if (ivInsideBackCover != null) {
                ivInsideBackCover.setVisibility(View.GONE);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        // Index treated as the first page: 1 for a layflat book that does not start with a single
        // page, otherwise -1.
        final int MIN_PAGE = ProductUtils.isLayflatBookForSelectedProduct(itemView.getContext()) && !ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())? 1 : -1;
        // Index treated as the last page: page count minus one, and minus one more for layflat
        // books. With 20 pages that is 19, or 18 for a layflat book; -1 when no book is loaded.
        final int MAX_PAGE = IxriTraUiEngine.getInstance().getIxriTra() == null ? -1 : IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages().intValue() - (ProductUtils.isLayflatBookForSelectedProduct(itemView.getContext()) ? 1 : 0) - 1;
        ConstraintLayout.LayoutParams layoutParams = null;

        // Without a loaded book nothing below runs, and the row keeps the MATCH_PARENT size and
        // the hidden views set above.
        if (pageDetail != null && IxriTraUiEngine.getInstance().getIxriTra() != null) {
            // First page: the row is narrowed and pushed toward one side so the page sits as a
            // single right-hand page.
            if (pageDetail.getPageIndex() == MIN_PAGE) {
                Log.i(TAG, "bindHolder: pageDetail.getPageIndex() FIRST ");
                int widthPx = (int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.78f);

                layoutParams = new ConstraintLayout.LayoutParams(widthPx, ConstraintLayout.LayoutParams.WRAP_CONTENT);

                // On a 1080 px screen the LTR case gives a 118 px left margin (11%) and a -27 px
                // right margin (2.5%); isRTL swaps the two sides.
                if (isRTL) {
                    layoutParams.setMargins(-(int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.025f), 0, (int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.11f), 0);
                } else {
                    layoutParams.setMargins((int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.11f), 0, -(int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.025f), 0);
                }

                // Layflat first pages replace the params above with full width and no margins, and
                // show numbers instead.
                if (ProductUtils.isLayflatBookForSelectedProduct(itemView.getContext())) {
                    widthPx = itemView.getContext().getResources().getDisplayMetrics().widthPixels;
                    layoutParams = new ConstraintLayout.LayoutParams(widthPx, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 0, 0, 0);

                    // With a single starting page MIN_PAGE is -1, so the right number shows -1 + 2
                    // = "1".
                    if (ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) {
                        try {
                            //Display right page number
                            if (tvPageNumberRight != null) {
                                tvPageNumberRight.setVisibility(View.VISIBLE);
                                int pageNumber = pageDetail.getPageIndex() + 2;
                                Log.i(TAG, "bindHolder: pageNumber: " + pageNumber);
                                tvPageNumberRight.setText(pageNumber + "");
                            } else {
                                Log.i(TAG, "bindHolder: tvPageNumberRight is null!");
                            }
                        } catch (Throwable ignore) {
                            ignore.printStackTrace();
                        }
                    } else {
                        // This branch only runs when the book does not start with a single page.
                        // The overrides below therefore always apply: left shows index and right
                        // shows index+1. With MIN_PAGE 1 that is "1" and "2".
                        int pageNumber = pageDetail.getPageIndex() + 1;

                        if (tvPageNumberLeft != null) {
                            tvPageNumberLeft.setVisibility(View.VISIBLE);
                            tvPageNumberLeft.setText(pageNumber + "");

                            if (!ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) {
                                tvPageNumberLeft.setText((pageNumber - 1) + "");
                            }
                        }

                        if (tvPageNumberRight != null) {
                            tvPageNumberRight.setVisibility(View.VISIBLE);
                            tvPageNumberRight.setText((pageNumber + 1) + "");

                            if (!ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) {
                                tvPageNumberRight.setText(pageNumber + "");
                            }
                        }
                    }
                }

                // Only books that start with a single page show an inside cover here: the front
                // cover for single page rows, and for spread rows the back cover in RTL books or
                // the front cover otherwise.
                try {
                    if (ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) {
                        if (type <= 1) {
                            if (ivInsideFrontCover != null) {
                                ivInsideFrontCover.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (ProductUtils.isRTLBookForSelectedProduct(itemView.getContext())) {
                                if (ivInsideBackCover != null) {
                                    ivInsideBackCover.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (ivInsideFrontCover != null) {
                                    ivInsideFrontCover.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }

                // Applied after the layflat override so the full-width params win when they were
                // chosen.
                itemView.setLayoutParams(layoutParams);

                try {
                    if (spineShadowForLeftpage != null) {
                        spineShadowForLeftpage.setVisibility(View.VISIBLE);
                    }
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }

                // the first page does not need to be deleted or have its layout changed.
                try {
                    if (viewDelete != null) {
                        viewDelete.setVisibility(View.INVISIBLE);
                    }
                    if (viewLayout != null) {
                        viewLayout.setVisibility(View.INVISIBLE);
                    }
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }

                // Runs last in this branch, so the left number is hidden even if the layflat code
                // above made it visible.
                try {
                    if (tvPageNumberLeft != null) {
                        tvPageNumberLeft.setVisibility(View.INVISIBLE);
                    }
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            } else if (pageDetail.getPageIndex() == MAX_PAGE) {// this is last page.
                Log.i(TAG, "bindHolder: pageDetail.getPageIndex() LAST");
                int widthPx = (int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.78f);

                layoutParams = new ConstraintLayout.LayoutParams(widthPx, ConstraintLayout.LayoutParams.WRAP_CONTENT);

                // On a 1080 px screen the LTR case gives a -27 px left margin and a 118 px right
                // margin; isRTL swaps them.
                if (isRTL) {
                    layoutParams.setMargins((int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.11f), 0, -(int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.025f), 0);
                } else {
                    layoutParams.setMargins(-(int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.025f), 0, (int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.11f), 0);
                }

                // Hidden before the layflat block, which may make it visible again when the book
                // does not start with a single page.
                try {
                    if (tvPageNumberRight != null) {
                        tvPageNumberRight.setVisibility(View.INVISIBLE);
                    }
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }

                if (ProductUtils.isLayflatBookForSelectedProduct(itemView.getContext())) {
                    widthPx = itemView.getContext().getResources().getDisplayMetrics().widthPixels;
                    layoutParams = new ConstraintLayout.LayoutParams(widthPx, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 0, 0, 0);

                    try {
                        // With a single starting page the left number is index + 1; for example,
                        // an index of 18 shows "19".
                        if (ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) {
                            if (tvPageNumberLeft != null) {
                                tvPageNumberLeft.setVisibility(View.VISIBLE);
                                int pageNumber = pageDetail.getPageIndex() + 1;
                                Log.i(TAG, "bindHolder: pageNumber: " + pageNumber);
                                tvPageNumberLeft.setText(pageNumber + "");
                            } else {
                                Log.i(TAG, "bindHolder: tvPageNumberLeft is null!");
                            }
                        } else {
                            // Without a single starting page both numbers are shown; a 20-page
                            // layflat book has MAX_PAGE 18, giving "18" on the left and "19" on
                            // the right.
                            int pageNumber = pageDetail.getPageIndex();
                            Log.i(TAG, "bindHolder: pageNumber: " + pageNumber);

                            if (tvPageNumberLeft != null) {
                                tvPageNumberLeft.setVisibility(View.VISIBLE);
                                tvPageNumberLeft.setText(pageNumber + "");
                            } else {
                                Log.i(TAG, "bindHolder: tvPageNumberLeft is null!");
                            }

                            if (tvPageNumberRight != null) {
                                tvPageNumberRight.setVisibility(View.VISIBLE);
                                tvPageNumberRight.setText((pageNumber + 1) + "");
                            } else {
                                Log.i(TAG, "bindHolder: tvPageNumberLeft is null!");
                            }
                        }
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }
                }

                // Same rule as the first page, but for spread rows the sides are swapped: the
                // front cover in RTL books and the back cover otherwise.
                try {
                    if (ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) {
                        if (type <= 1) {
                            if (ivInsideFrontCover != null) {
                                ivInsideFrontCover.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (ProductUtils.isRTLBookForSelectedProduct(itemView.getContext())) {
                                if (ivInsideFrontCover != null) {
                                    ivInsideFrontCover.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (ivInsideBackCover != null) {
                                    ivInsideBackCover.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }

                itemView.setLayoutParams(layoutParams);

                try {
                    if (spineShadowForRightpage != null) {
                        spineShadowForRightpage.setVisibility(View.VISIBLE);
                    }
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }

                // the last page does not need to be deleted or have its layout changed.
                try {
                    if (viewDelete != null) {
                        viewDelete.setVisibility(View.INVISIBLE);
                    }
                    if (viewLayout != null) {
                        viewLayout.setVisibility(View.INVISIBLE);
                    }
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            } else {
                // Any other index is a single inner page or a two-page spread, chosen by
                // pageDetail.getSpread().
                Log.i(TAG, "bindHolder: pageDetail.getPageIndex() OTHERS pageIndex: " + pageDetail.getPageIndex() + ", NumOfPage: " + (IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages().longValue() - 1L));
                try {
                    // Page numbers shown here are one-based: an index of 5 displays "6".
                    int pageNumber = pageDetail.getPageIndex() + 1;

                    // A spread value of 1 or less is a single page at 78% width.
                    if (pageDetail.getSpread() <= 1) {
                        int widthPx = (int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.78f);

                        layoutParams = new ConstraintLayout.LayoutParams(widthPx, ConstraintLayout.LayoutParams.WRAP_CONTENT);

                        // Margins are cleared and applied first, then the same params object is
                        // changed by side and applied again below.
                        layoutParams.setMargins(0, 0, 0, 0);
                        itemView.setLayoutParams(layoutParams);

                        // An even index is a right-hand page in LTR order: the -2.5% margin goes
                        // on the spine side, the right shadow and number appear, and the page_side
                        // tag is 1. isRTL moves the margin to the other edge.
                        if (pageDetail.getPageIndex() % 2 == 0) {
                            if (isRTL) {
                                layoutParams.setMargins(0, 0, -(int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.025f), 0);
                            } else {
                                layoutParams.setMargins(-(int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.025f), 0, 0, 0);
                            }
                            itemView.setLayoutParams(layoutParams);

                            if (spineShadowForRightpage != null) {
                                spineShadowForRightpage.setVisibility(View.VISIBLE);
                            }

                            if (tvPageNumberRight != null) {
                                tvPageNumberRight.setVisibility(View.VISIBLE);
                                tvPageNumberRight.setText(pageNumber + "");
                            }

                            // set tag side.
                            itemView.setTag(R.id.page_side, 1);
                        } else {
                            // An odd index is the left-hand page: the negative margin moves to the
                            // other edge, the left shadow and number are shown, and page_side is
                            // -1.
                            if (isRTL) {
                                layoutParams.setMargins(-(int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.025f), 0, 0, 0);
                            } else {
                                layoutParams.setMargins(0, 0, -(int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.025f), 0);
                            }
                            itemView.setLayoutParams(layoutParams);

                            if (spineShadowForLeftpage != null) {
                                spineShadowForLeftpage.setVisibility(View.VISIBLE);
                            }

                            if (tvPageNumberLeft != null) {
                                tvPageNumberLeft.setVisibility(View.VISIBLE);
                                tvPageNumberLeft.setText(pageNumber + "");
                            }

                            // set tag side.
                            itemView.setTag(R.id.page_side, -1);
                        }
                    } else {
                        // Spread width is 1.98 times the single page width; on a 1080 px screen
                        // (int) (842.4 × 1.98) = 1667 px, with -27 px margins on both sides.
                        int widthPx = (int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.78f * 1.98f);
                        layoutParams = new ConstraintLayout.LayoutParams(widthPx, ConstraintLayout.LayoutParams.WRAP_CONTENT);

                        layoutParams.setMargins(-(int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.025f), 0, -(int) ((itemView.getContext().getResources().getDisplayMetrics().widthPixels) * 0.025f), 0);

                        // Layflat spreads use the full screen width with no margins instead.
                        if (ProductUtils.isLayflatBookForSelectedProduct(itemView.getContext())) {
                            widthPx = itemView.getContext().getResources().getDisplayMetrics().widthPixels;
                            layoutParams = new ConstraintLayout.LayoutParams(widthPx, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.setMargins(0, 0, 0, 0);
                        }

                        itemView.setLayoutParams(layoutParams);

                        Log.i(TAG, "bindHolder: spread case: ");

                        // With a single starting page the spread shows index + 1 and index + 2;
                        // otherwise index and index + 1, so an index of 4 shows "4" and "5".
                        if (tvPageNumberLeft != null) {
                            tvPageNumberLeft.setVisibility(View.VISIBLE);
                            tvPageNumberLeft.setText(pageNumber + "");

                            if (!ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) {
                                tvPageNumberLeft.setText((pageNumber - 1) + "");
                            }
                        }

                        if (tvPageNumberRight != null) {
                            tvPageNumberRight.setVisibility(View.VISIBLE);
                            tvPageNumberRight.setText((pageNumber + 1) + "");

                            if (!ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) {
                                tvPageNumberRight.setText(pageNumber + "");
                            }
                        }
                    }
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }

                // Inner pages also keep both buttons hidden at this point.
                try {
                    if (viewDelete != null) {
                        viewDelete.setVisibility(View.INVISIBLE);
                    }
                    if (viewLayout != null) {
                        viewLayout.setVisibility(View.INVISIBLE);
                    }
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }

            // Pairs each even index with the odd index before it, so both halves of a pair build
            // from the same start page. Index 0 becomes -1.
            buildPageNumber = pageDetail.getPageIndex();
            // Java's remainder keeps the sign, so -1 % 2 is -1 and an index of -1 stays -1.
            if (pageDetail.getPageIndex() % 2 == 0) {
                buildPageNumber = pageDetail.getPageIndex() - 1;
            }

            Log.i(TAG, "bindHolder: buildPageNumber: " + buildPageNumber + ", pageDetail.getSpread(): " + pageDetail.getSpread() + ", pageDetail.getPageIndex(): " + pageDetail.getPageIndex());
            pageViewBuilder.setStartPage(buildPageNumber);

            // Pages without a graphic background get their background from the engine; the others
            // load template image assets by page number.
            try {
                if (!IxriTraUiEngine.getInstance().isGraphicPageBackground(itemView.getContext(), buildPageNumber)) {
                    IxriTraUiEngine.getInstance().setPageBackground(itemView.getContext(), buildPageNumber, pageViewBuilder);
                } else {
                    // Non-layflat rows hold one page each, so the adapter position is halved to
                    // get a template page: position 5 gives 2 and requests asset page 3. Layflat
                    // rows use the position as it is.
                    int pageNo = getAdapterPosition();

                    if (!ProductUtils.isLayflatBookForSelectedProduct(itemView.getContext())) {
                        pageNo = getAdapterPosition() / 2;
                    }

                    TemplateUtil.setImageAssetList(itemView.getContext(), pageViewBuilder, pageNo + 1);
                }
            } catch (Throwable ignore) {
                ignore.printStackTrace();
            }

            // Loads the page rectangles for buildPageNumber asynchronously; everything that
            // depends on the page's photos waits for this callback.
            IxriTraUiEngine.getInstance().createPageRectList(itemView.getContext(), IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), buildPageNumber, new boolean[]{false, false}, new IxriTraUiEngine.OnPageRectCreateCallback() {
                @Override
                public void onRectCreated(final List<CollectionMediaDescriptorDatabase.Page> pageList) {
                    // The callback is posted to the main looper because it creates controllers and
                    // changes views.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // check current holder is this holder.
                            if (viewEditPage.getTag().equals(pageDetail)) {
                                // set page side.
                                if (pageDetail.getSpread() > 1) {
                                    // A spread row uses page side 3, which covers both halves
                                    // instead of one.
                                    pageViewBuilder.setPageSide(3);
                                } else {
                                    Log.v("CheckViewRTL",String.valueOf(isRTL));
                                    // Reads the holder's field at callback time, so a setRTL call
                                    // made after bind but before the callback still applies.
                                    boolean isRTL = EditPageViewHolder.this.isRTL;
                                    if (isRTL){
                                        // With isRTL an even index is drawn as the left side, and
                                        // without it as the right side, matching the margins
                                        // chosen during bind.
                                        pageViewBuilder.setPageSide((pageDetail.getPageIndex() % 2 == 0 ? PageViewBuilder.PAGE_SIDE_LEFT : PageViewBuilder.PAGE_SIDE_RIGHT));
                                    }else{
                                        pageViewBuilder.setPageSide((pageDetail.getPageIndex() % 2 == 0 ? PageViewBuilder.PAGE_SIDE_RIGHT : PageViewBuilder.PAGE_SIDE_LEFT));
                                    }
                                }

                                // A fresh controller replaces the previous one on every callback,
                                // built on the shared PageViewBuilder with the book's page aspect
                                // ratio.
                                pageControllerBuilder = new PageControllerBuilder(IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getPageAspectRatio(), buildPageNumber, pageViewBuilder);
                                pageControllerBuilder.setEnableClickImageAction(true);
                                pageControllerBuilder.setMultiSelectMode(true);
                                pageControllerBuilder.setEnableLongClickImageAction(false);

                                // Image clicks select photos in multi-select mode; long clicks are
                                // turned off.
                                pageControllerBuilder.addImages(pageList, true);
                                pageControllerBuilder.setOnDipWarningClickListener(onDipWarningClickListener);
                                try {
                                    // Queries the stored pages for the bound index alone, not for
                                    // buildPageNumber, to decide the button state.
                                    List<CollectionMediaDescriptorDatabase.Page> pageListTemp = CollectionMediaDescriptorDatabase.Pages.queryAll(viewEditPage.getContext(), IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), new int[]{pageDetail.getPageIndex()});

                                    // A page without any BOOK entry has no photos, so both buttons
                                    // are disabled and dimmed to 30% opacity.
                                    if (isEmptyPhoto(pageListTemp)) {
                                        if (viewDelete != null) {
                                            viewDelete.setEnabled(false);
                                            viewDelete.setAlpha(0.3f);
                                        }
                                        if (viewLayout != null) {
                                            viewLayout.setEnabled(false);
                                            viewLayout.setAlpha(0.3f);
                                        }
                                    } else {
                                        // Delete is enabled only while at least one photo is
                                        // selected; the layout button is enabled whenever the page
                                        // has photos.
                                        if (pageControllerBuilder.getSelectedPageList().size() > 0) {
                                            if (viewDelete != null) {
                                                viewDelete.setEnabled(true);
                                                viewDelete.setAlpha(1f);
                                            }
                                        } else {
                                            if (viewDelete != null) {
                                                viewDelete.setEnabled(false);
                                                viewDelete.setAlpha(0.3f);
                                            }
                                        }
                                        if (viewLayout != null) {
                                            viewLayout.setEnabled(true);
                                            viewLayout.setAlpha(1f);
                                        }
                                    }
                                } catch (Throwable ignore) {
                                    ignore.printStackTrace();
                                }

                                try {
                                    // Posting to the item view defers the selection until the
                                    // newly added images have been laid out.
                                    itemView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Only the row whose adapter position equals the
                                            // shared edit index preselects anything.
                                            if (getCurrentEditIndex() == getAdapterPosition()) {
                                                // Exactly two swapped file paths are treated as a
                                                // completed swap to re-select; after the loop the
                                                // list is cleared so the re-selection does not
                                                // repeat.
                                                if (((StoryApplication) ((Activity) itemView.getContext()).getApplication()).getSwappedPhotoList().size() == 2) {
                                                    pageControllerBuilder.setDeletePhotoMode(View.GONE);
                                                    pageControllerBuilder.setMultiSelectMode(View.GONE);
                                                    // Image list: 1 holds the odd start page's photos,
                                                    // 2 the even page's, 3 both, also in RTL books.
                                                    int tempPageNumber = pageDetail.getPageIndex() % 2 == 0 ? 2 : 1;
                                                    // Layflat rows always use list 3.
                                                    if (ProductUtils.isLayflatBookForSelectedProduct(itemView.getContext())) {
                                                        tempPageNumber = 3;
                                                    }

                                                    List<ImageView> imageList = pageControllerBuilder.getImageList(tempPageNumber);
                                                    // At least two images must be present before any are
                                                    // clicked.
                                                    if (imageList != null && imageList.size() >= 2) {
                                                        for (int i = 0; i < imageList.size(); i++) {
                                                            PageViewBuilder.ViewParamTag viewParamTag = (PageViewBuilder.ViewParamTag) pageControllerBuilder.getImageList(tempPageNumber).get(i).getTag(R.id.view_param_tag);

                                                            if (viewParamTag != null && viewParamTag.getFilePath() != null) {
                                                                if (((StoryApplication) ((Activity) itemView.getContext()).getApplication()).getSwappedPhotoList().contains(viewParamTag.getFilePath())) {
                                                                    Log.i(TAG, "bindHolder: viewParamTag.getFilePath(): " + viewParamTag.getFilePath());
                                                                    // Clicking each image whose file path is in the
                                                                    // swapped list selects it through the controller's
                                                                    // image click action.
                                                                    pageControllerBuilder.getImageList(tempPageNumber).get(i).performClick();
                                                                }
                                                            }
                                                        }
                                                    }

                                                    ((StoryApplication) ((Activity) itemView.getContext()).getApplication()).getSwappedPhotoList().clear();
                                                } else {
                                                    // select the top-left photo of the page.
                                                    IxriTraUiEngine.getInstance().selectLeftTopPhoto(itemView.getContext(), pageDetail.getPageIndex(), ProductUtils.isLayflatBookForSelectedProduct(itemView.getContext()), pageControllerBuilder, ProductUtils.isRTLBookForSelectedProduct(itemView.getContext()));
                                                }
                                            }
                                        }
                                    });
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
                }
            });
        }

        if (viewDelete != null) {
            // Acts on the controller from the latest callback; any exception from removal or
            // tracking is caught and printed.
            viewDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    try {
                        pageControllerBuilder.removeSelectedPhotos(viewDelete.getContext());

                        // tracking event.
                        UserDataAnalyticsUtils.logEvent("action_delete_photo_in_page_edit");
                        AppsFlyerUtils.trackEvent(viewDelete.getContext(), "action_delete_photo_in_page_edit");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }

        if (viewLayout != null) {
            // Requests an alternative layout for one or both halves, recomputes whether the page
            // has editable text, then passes the click on to the adapter.
            viewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // One flag per half of the pair: an odd index changes the first and an even
                    // index the second, so an index of 3 gives {true, false} and 4 gives {false,
                    // true}.
                    boolean[] alters = new boolean[]{pageDetail.getPageIndex() % 2 != 0, pageDetail.getPageIndex() % 2 == 0};

                    if (ProductUtils.isLayflatBookForSelectedProduct(itemView.getContext())) {
                        // Layflat pages change both halves, except when buildPageNumber is -1 in a
                        // book starting with a single page, where only the second half changes.
                        alters = new boolean[]{true, true};

                        Log.i(TAG, "onClick: buildPageNumber: " + buildPageNumber);
                        if (buildPageNumber == -1 && ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) {
                            alters = new boolean[]{false, true};
                        }
                    }

                    // Runs asynchronously; the adapter's listener is called only once the new
                    // rectangles exist.
                    pageControllerBuilder.updateAlternative(v.getContext(), alters, new IxriTraUiEngine.OnPageRectCreateCallback() {
                        @Override
                        public void onRectCreated(List<CollectionMediaDescriptorDatabase.Page> pageList) {

                            boolean isExistedEditableText = false;
                            // Any enabled CAPTION entry on the bound index marks the page as
                            // having editable text; entries for other indexes are ignored.
                            for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                                if (page.getPageIndex() == pageDetail.getPageIndex() && page.getPageType() != null) {
                                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION && page.isEnable()) {
                                        isExistedEditableText = true;
                                    }
                                }
                            }

                            pageDetail.setHasEditableText(isExistedEditableText);

                            // The original view v is forwarded so the adapter sees the same click
                            // source.
                            if (onClickListener != null) {
                                onClickListener.onClick(v);
                            }
                        }
                    });

                    // Tracking is logged as soon as the request is made, before the callback runs.
                    UserDataAnalyticsUtils.logEvent("action_change_layout_in_page_edit");
                    AppsFlyerUtils.trackEvent(v.getContext(), "action_change_layout_in_page_edit");
                }
            });
        }
    }

    /**
     * May be replaced on each rect callback; callers should not keep the returned instance across
     * binds.
     */
    public PageControllerBuilder getPageControllerBuilder() {
        return pageControllerBuilder;
    }

    public PageViewBuilder getPageViewBuilder() {
        return pageViewBuilder;
    }

    /**
     * Takes effect when the next controller is built in the rect callback.
     */
    public void setOnDipWarningClickListener(View.OnClickListener onDipWarningClickListener) {
        this.onDipWarningClickListener = onDipWarningClickListener;
    }

    /**
     * Runs the full layout-button click path, including the alternative layout request, the text
     * check and tracking.
     */
    public void togglelayout() {
        Log.i(TAG, "togglelayout: ");
        viewLayout.performClick();
    }

    /**
     * Returns false as soon as one BOOK entry is found; a null or empty list, a list with no BOOK
     * entry, or an exception all give true.
     */
    private boolean isEmptyPhoto(List<CollectionMediaDescriptorDatabase.Page> pageList) {
        Log.i(TAG, "isEmptyPhoto: ++");

        try {
            if (pageList != null && pageList.size() > 0) {
                Log.i(TAG, "isEmptyPhoto: pageList.size: " + pageList.size());

                for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.BOOK) {
                        Log.i(TAG, "isEmptyPhoto: return false");
                        return false;
                    }
                }
            } else {
                Log.i(TAG, "isEmptyPhoto: pageList is null!");
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        Log.i(TAG, "isEmptyPhoto: return true");
        return true;
    }

    /**
     * Static, so the value is shared by every holder and set from outside the holder.
     */
    public static int getCurrentEditIndex() {
        Log.i(TAG, "getCurrentEditIndex: currentEditIndex: " + currentEditIndex);

        return currentEditIndex;
    }

    /**
     * Compared against adapter positions only inside the deferred runnable of each later bind, so
     * it should be set before the rows are rebound.
     */
    public static void setCurrentEditIndex(int currentEditIndex) {
        Log.i(TAG, "setCurrentEditIndex: currentEditIndex: " + currentEditIndex);

        EditPageViewHolder.currentEditIndex = currentEditIndex;
    }
}

/*
 * Renders one row of a book preview or edit list: adapter position 0 shows the cover spread, and
 * positions 1 and above show a two-page spread. The constructor sizes the cover, page and
 * background frames once from the screen width and the selected product's aspect ratios and spine.
 * Each bindHolder call resets the reused views, then shows or hides controls based on edit mode
 * and product rules such as min/max pages, single-page start, layflat and right-to-left books.
 * Page content is built in an engine callback posted to the main thread, which creates a
 * PageControllerBuilder and wires the click handlers. A horizontal scroll view works as a
 * slide-to-reveal delete frame, and the position of the open row is kept in shared preferences so
 * another row can close it.
 */
package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranoto.asset.ixritra.ui.adapter.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.CoverControlBuilder;
import com.dranoto.asset.ixritra.ui.screen.PageControllerBuilder;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.List;

/**
 * List row holder bound to an Integer page number; all layout sizes are fixed in the constructor,
 * while visibility and listeners are recomputed on every bind.
 */
public class BookEditPageViewHolder extends BaseViewHolder<Integer> {
    /**
     * Default shared-preferences key holding, as a string, the adapter position of the row whose
     * delete slide is open; "-1" means no row is open.
     */
    public static final String PREVIEW_PREVIOUS_POSITION = "preview.previous.position";
    private static final String TAG = BookEditPageViewHolder.class.getSimpleName();
    private ConstraintLayout rootConstraintLayout;

    private ConstraintLayout frmPageSpread, frmCoverSpread, container, frmCover, frmPage;
    /**
     * In right-to-left books the constructor binds each left/right and front/back pair to the
     * opposite view id, so these fields name the mirrored side.
     */
    private ImageView ivInsideFrontCover, ivInsideBackCover, btnToggleLayoutLeft, btnToggleLayoutRight, btnToggleLayoutCenter, btnAddSpread, ivDeleteSpread, ivRearrangeSpread;
    private TextView tvBackCover, tvFrontCover;
    private View viewLeftPage, viewRightPage, viewRightCover, viewLeftCover;
    private ImageView spreadBackground, coverBackground;
    private ImageView bookShadow;
    private TextView tvPageNumberLeft, tvPageNumberRight;

    private PageControllerBuilder pageControllerBuilder;
    private PageViewBuilder pageViewBuilder;
    private PageViewBuilder pageViewBuilderCover;
    private CoverControlBuilder coverControlBuilder;

    private View.OnClickListener onDipWarningClickListener;
    private HorizontalScrollView scrHorizontal;
    private RelativeLayout frmDelete;
    private ImageView ivDelete;
    private ConstraintLayout frmDeleteSpread;
    private ConstraintLayout frmRearrangeSpread;
    /**
     * Drives which editing controls appear, and whether cover taps reach the page click adapter;
     * the anonymous listeners read this field at event time, not at bind time.
     */
    private boolean allowEdit;

    /**
     * Shared with every row through the default preferences, which is how one row learns which
     * other row has its delete slide open.
     */
    private SharedPreferences preferences = null;

    /**
     * Finds all views once and sizes them from the display width; later binds only change
     * visibility, scale, text and listeners, never these sizes.
     */
    public BookEditPageViewHolder(ViewGroup view, boolean allowEdit) {
        super(view, R.layout.preview_page_spread_row_with_slide);
        this.allowEdit = allowEdit;
        preferences = PreferenceManager.getDefaultSharedPreferences(itemView.getContext());
        float coverAspectRatio = ProductUtils.getCoverAspectRatioForSelectedProduct(itemView.getContext());
        float pageAspectRatio = ProductUtils.getPageAspectRatioForSelectedProduct(itemView.getContext());

        frmCoverSpread = itemView.findViewById(R.id.frmCoverSpread);
        // Both spread frames take the full screen width, so the horizontal scroll view can slide
        // past them to expose the delete frame.
        frmCoverSpread.getLayoutParams().width = itemView.getContext().getResources().getDisplayMetrics().widthPixels;

        frmPageSpread = itemView.findViewById(R.id.frmPageSpread);
        frmPageSpread.getLayoutParams().width = itemView.getContext().getResources().getDisplayMetrics().widthPixels;

        container = itemView.findViewById(R.id.container);

        // Extra size given to the background images around the cover and page frames: 2.5% of the
        // screen width, or 2% when pages are wider than tall; on a 1080 px screen that is 27 px or
        // 21.6 px.
        float backgroundPadding = itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.025f;
        if (pageAspectRatio > 1) {
            backgroundPadding = itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.02f;
        }
        //Cover
        frmCover = itemView.findViewById(R.id.frmCover);
        // The cover frame uses 78% of the screen width, e.g. 1080 px gives 842 px after int
        // truncation; the page frame below copies this width.
        frmCover.getLayoutParams().width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.78f);

        // The spine is removed from the cover width as a share of the product's full width plus
        // spine. The rest is halved to get one cover face and divided by the cover aspect ratio.
        // Example: width 2000 px and spine 100 px give 100/2100 ≈ 0.0476; 842 − 40.1 = 801.9,
        // halved is 400.95, and divided by a 0.8 ratio it becomes 501.
        float currentSpine = ProductUtils.getSpinePxForSelectedProduct(itemView.getContext(), IxriTraUiEngine.getInstance().getIxriTra());
        float heightFactor = (ProductUtils.getWidthPxForSelectedProduct(itemView.getContext()) + currentSpine);
        float coverScalableNonWriteable = currentSpine / heightFactor;
        frmCover.getLayoutParams().height = (int) ((frmCover.getLayoutParams().width - frmCover.getLayoutParams().width * coverScalableNonWriteable) / 2 / coverAspectRatio);

        coverBackground = itemView.findViewById(R.id.coverBackground);
        // The cover background is wider than the frame by the padding and taller by 1.7 times the
        // padding. Its height is read before the even-height bump below, so it uses the unrounded
        // value.
        coverBackground.getLayoutParams().width = (int) (frmCover.getLayoutParams().width + backgroundPadding);
        coverBackground.getLayoutParams().height = (int) (frmCover.getLayoutParams().height + backgroundPadding * 1.7f);

        Log.i(TAG, "BookEditPageViewHolder: coverAspectRatio: " + coverAspectRatio + ", pageAspectRatio: " + pageAspectRatio);
        // An odd height such as 501 becomes 502 here, before the cover PageViewBuilder is created
        // on this frame.
        try {
            //Keep the cover height even
            if (frmCover.getLayoutParams().height % 2 != 0) {
                frmCover.getLayoutParams().height++;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        pageViewBuilderCover = new PageViewBuilder(frmCover);

        //Pages
        frmPage = itemView.findViewById(R.id.frmPage);
        frmPage.getLayoutParams().width = frmCover.getLayoutParams().width;
        // A page face is half the spread width divided by the page aspect ratio, e.g. 842 / 2 /
        // 0.75 = 561 px tall.
        frmPage.getLayoutParams().height = (int) (frmPage.getLayoutParams().width / 2 / pageAspectRatio);

        spreadBackground = itemView.findViewById(R.id.spreadBackground);
        spreadBackground.getLayoutParams().width = (int) (frmPage.getLayoutParams().width + backgroundPadding);
        // The page background gets 1.9 times the padding in height, a bit more than the cover's
        // 1.7.
        spreadBackground.getLayoutParams().height = (int) (frmPage.getLayoutParams().height + backgroundPadding * 1.9f);

        bookShadow = itemView.findViewById(R.id.book_shadow);
        // The shadow matches the page frame height so it covers the whole spread.
        bookShadow.getLayoutParams().height = frmPage.getLayoutParams().height;
        pageViewBuilder = new PageViewBuilder(frmPage, false, false);

        frmRearrangeSpread = itemView.findViewById(R.id.frmRearrangeSpread);
        // The rearrange column and the delete column each take 11% of the screen width, about 118
        // px on a 1080 px screen.
        frmRearrangeSpread.getLayoutParams().width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.11f);
        ivRearrangeSpread = itemView.findViewById(R.id.ivRearrangeSpread);

        frmDeleteSpread = itemView.findViewById(R.id.frmDeleteSpread);
        frmDeleteSpread.getLayoutParams().width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels * 0.11f);
        ivDeleteSpread = itemView.findViewById(R.id.ivDeleteSpread);

        btnToggleLayoutCenter = itemView.findViewById(R.id.btnToggleLayoutCenter);
        btnAddSpread = itemView.findViewById(R.id.btnAddSpread);

        // For right-to-left books, page views, inside-cover images, page numbers, layout toggles
        // and cover labels are bound crosswise, while the two cover tap views keep their own ids.
        // bindHolder also mirrors the containers with setScaleX(-1).
        if (ProductUtils.isRTLBookForSelectedProduct(itemView.getContext())) {
            ivInsideBackCover = itemView.findViewById(R.id.ivInsideFrontCover);
            ivInsideFrontCover = itemView.findViewById(R.id.ivInsideBackCover);
            tvPageNumberLeft = itemView.findViewById(R.id.tvPageNumberRight);
            tvPageNumberRight = itemView.findViewById(R.id.tvPageNumberLeft);

            viewLeftPage = itemView.findViewById(R.id.viewRightPage);
            viewRightPage = itemView.findViewById(R.id.viewLeftPage);
            viewLeftCover = itemView.findViewById(R.id.viewLeftCover);
            viewRightCover = itemView.findViewById(R.id.viewRightCover);
            btnToggleLayoutLeft = itemView.findViewById(R.id.btnToggleLayoutRight);
            btnToggleLayoutRight = itemView.findViewById(R.id.btnToggleLayoutLeft);
            tvFrontCover = itemView.findViewById(R.id.tvBackCover);
            tvBackCover = itemView.findViewById(R.id.tvFrontCover);
        } else {
            ivInsideFrontCover = itemView.findViewById(R.id.ivInsideFrontCover);
            ivInsideBackCover = itemView.findViewById(R.id.ivInsideBackCover);
            tvPageNumberLeft = itemView.findViewById(R.id.tvPageNumberLeft);
            tvPageNumberRight = itemView.findViewById(R.id.tvPageNumberRight);

            viewLeftPage = itemView.findViewById(R.id.viewLeftPage);
            viewRightPage = itemView.findViewById(R.id.viewRightPage);
            viewLeftCover = itemView.findViewById(R.id.viewLeftCover);
            viewRightCover = itemView.findViewById(R.id.viewRightCover);
            btnToggleLayoutLeft = itemView.findViewById(R.id.btnToggleLayoutLeft);
            btnToggleLayoutRight = itemView.findViewById(R.id.btnToggleLayoutRight);
            tvFrontCover = itemView.findViewById(R.id.tvFrontCover);
            tvBackCover = itemView.findViewById(R.id.tvBackCover);
        }
        scrHorizontal = itemView.findViewById(R.id.scrHorizontal);
        frmDelete = itemView.findViewById(R.id.frmDelete);
        ivDelete = itemView.findViewById(R.id.ivDelete);
    }

    /**
     * Skips everything when the engine holds no IxriTra. pageNumber is passed on to the engine and
     * page controller; onClickListener is used only by the add-spread button. The cover branch and
     * the page branch are separate ifs on the adapter position.
     */
    @Override
    public void bindHolder(final Integer pageNumber, final View.OnClickListener onClickListener) {
        if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
            Log.i(TAG, "bindHolder: getAdapterPosition: " + getAdapterPosition() + ", .getNumberOfPages(): " + IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages());
            try {
                // A reused holder may still carry the hidden state or background of its previous
                // row, so both are reset before the position-specific branches run.
                frmPageSpread.setVisibility(View.VISIBLE);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                pageViewBuilder.setBackground(null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Both frames are tagged with the bound page number; the asynchronous page-rect
            // callback compares this tag to skip work if the holder has since been bound to
            // another page.
            frmCover.setTag(pageNumber);
            frmCover.setVisibility(View.GONE);
            frmPage.setTag(pageNumber);
            frmPage.setVisibility(View.VISIBLE);
            tvFrontCover.setVisibility(View.GONE);
            tvBackCover.setVisibility(View.GONE);
            ivInsideFrontCover.setVisibility(View.GONE);
            ivInsideBackCover.setVisibility(View.GONE);
            // Only in edit mode are the previous page's views removed from the page builder before
            // new ones are added in the callback.
            if (isAllowEdit() && pageViewBuilder != null) {
                pageViewBuilder.removeAllView();
                pageViewBuilder.removeAllViews();
            }
            // All three layout toggles start hidden; only the edit-mode page branch shows them
            // again, and which ones depends on layflat.
            btnToggleLayoutLeft.setVisibility(View.GONE);
            btnToggleLayoutRight.setVisibility(View.GONE);
            btnToggleLayoutCenter.setVisibility(View.GONE);
            // Scale is set in both branches so a holder reused from a right-to-left book does not
            // keep its mirror, and the reverse.
            if (ProductUtils.isRTLBookForSelectedProduct(itemView.getContext())) {
                frmCoverSpread.setScaleX(-1);
                container.setScaleX(-1);
                tvBackCover.setScaleX(-1f);
                tvFrontCover.setScaleX(-1f);
            } else {
                tvBackCover.setScaleX(1f);
                container.setScaleX(1);
                tvFrontCover.setScaleX(1f);
                frmCoverSpread.setScaleX(1);
            }
            //For disable scroll
            try {
                // The row is scrolled back closed and given a touch listener that consumes every
                // event, so it cannot slide. The swipe-to-delete listener further down replaces it
                // only when the delete icon is visible.
                scrHorizontal.scrollTo(0, 0);
                scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
            } catch (Throwable e) {
                e.printStackTrace();
            }

            try {
                // A cast failure, for instance if frmDelete is not in a LinearLayout, is caught
                // and logged, and the margins are left unchanged.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) frmDelete.getLayoutParams();

                // 8 dp top and 73 dp bottom are converted to pixels with the display density.
                int MARGIN_TOP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, itemView.getContext().getResources().getDisplayMetrics());
                int MARGIN_BOTTOM = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 73, itemView.getContext().getResources().getDisplayMetrics());
                //Adjust 1st layout for custom spread
                if (getAdapterPosition() == 1 && !ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) {
                    lp.setMargins(0, MARGIN_TOP, 0, 0);
                } else {
                    lp.setMargins(0, MARGIN_TOP, 0, MARGIN_BOTTOM);
                }
                frmDelete.setLayoutParams(lp);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Cover row: only the cover frame, its tap views and its background are shown; page
            // numbers and all spread controls are hidden.
            if (getAdapterPosition() == 0) {
                //Cover spread
                frmPageSpread.setVisibility(View.GONE);
                frmCoverSpread.setVisibility(View.VISIBLE);

                bookShadow.setVisibility(View.GONE);

                // Layflat products show no cover background image.
                if (ProductUtils.isLayflatBookForSelectedProduct(itemView.getContext())) {
                    coverBackground.setVisibility(View.GONE);
                } else {
                    coverBackground.setVisibility(View.VISIBLE);
                }

                spreadBackground.setVisibility(View.GONE);
                viewLeftPage.setVisibility(View.GONE);
                viewRightPage.setVisibility(View.GONE);
                viewLeftCover.setVisibility(View.VISIBLE);
                viewRightCover.setVisibility(View.VISIBLE);
                btnAddSpread.setVisibility(View.GONE);
                ivDeleteSpread.setVisibility(View.GONE);
                ivRearrangeSpread.setVisibility(View.GONE);

                frmCover.setVisibility(View.VISIBLE);
                frmPage.setVisibility(View.GONE);

                tvPageNumberLeft.setVisibility(View.GONE);
                tvPageNumberRight.setVisibility(View.GONE);
                try {
                    // The cover fill comes from the current cover template; on failure the builder
                    // keeps its previous color.
                    pageViewBuilderCover.setBackgroundColor(TemplateUtil.getCoverBackgroundColor(itemView.getContext(), IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pageViewBuilderCover.setPageSide(3);

                // The cover controller is built and laid out once per holder and then reused;
                // resetCoverControlBuilder forces a rebuild on the next bind. The dip-warning
                // listener set at that moment is the one it keeps.
                if (coverControlBuilder == null) {
                    coverControlBuilder = new CoverControlBuilder(IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getCoverAspectRatio(), pageViewBuilderCover);
                    coverControlBuilder.setOnDipWarningClickListener(onDipWarningClickListener);
                    coverControlBuilder.setFillBgColor(false);
                    coverControlBuilder.layout(itemView.getContext(), false, true, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), IxriTraUiEngine.getInstance().getIxriTra());
                    coverControlBuilder.setEnableEdit(false);
                }
                Log.v("CheckRTL", "call:" + getClass().getSimpleName());
                // Values are pushed on every bind, even when the cover controller already exists,
                // so it shows the current IxriTra.
                coverControlBuilder.setValues(itemView.getContext(), IxriTraUiEngine.getInstance().getIxriTra());
                tvFrontCover.setVisibility(View.VISIBLE);
                tvBackCover.setVisibility(View.VISIBLE);
                try {
                    // A tap on the left cover side reports pageNumber and a tap on the right side
                    // reports pageNumber + 1. Both are sent only while editing is allowed and a
                    // page click adapter is registered.
                    viewLeftCover.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Log.i(TAG, "viewLeftCover: onClick: pageNumber: " + pageNumber + ", allowEdit: " + allowEdit);
                                if (IxriTraUiEngine.getInstance().getPageClickAdapter() != null && allowEdit) {
                                    IxriTraUiEngine.getInstance().getPageClickAdapter().onClickPage(pageNumber);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    viewRightCover.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Log.i(TAG, "viewRightCover: onClick: (pageNumber+1): " + (pageNumber + 1) + ", allowEdit: " + allowEdit);
                                if (IxriTraUiEngine.getInstance().getPageClickAdapter() != null && allowEdit) {
                                    IxriTraUiEngine.getInstance().getPageClickAdapter().onClickPage(pageNumber + 1);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // A cover row never keeps an open delete slide.
                hideDeleteFrame();
            }
            // Page-spread row; the controls shown here are later adjusted again for the first and
            // last spreads.
            if (getAdapterPosition() >= 1) {
                //Page spread
                frmPageSpread.setVisibility(View.VISIBLE);
                frmCoverSpread.setVisibility(View.GONE);
                viewLeftCover.setVisibility(View.GONE);
                viewRightCover.setVisibility(View.GONE);

                try {
                    // In preview mode a book with fewer than 3 pages shows no spread beyond
                    // position 1.
                    if (!isAllowEdit() && getAdapterPosition() >= 2 && IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() < 3) {
                        frmPageSpread.setVisibility(View.GONE);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    // The last spread index is (pages + 1) / 2 with integer division: 20 or 21
                    // pages give 10 or 11, and any higher position is hidden.
                    if (getAdapterPosition() > (IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() + 1) / 2) {
                        frmPageSpread.setVisibility(View.GONE);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Edit mode shows the add button unless the product has equal min and max pages,
                // or pages − 1 has reached the max. For example, with a max of 40 and 41 pages, 40
                // ≥ 40 hides it.
                if (isAllowEdit()) {
                    try {
                        btnAddSpread.setVisibility(View.VISIBLE);
                        if (ProductUtils.getMinPagesForSelectedProduct(itemView.getContext()) != ProductUtils.getMaxPagesForSelectedProduct(itemView.getContext())) {
                            if (IxriTraUiEngine.getInstance().getIxriTra() != null && IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() != null && IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() > 0
                                    && IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() - 1 >= ProductUtils.getMaxPagesForSelectedProduct(itemView.getContext())) {
                                btnAddSpread.setVisibility(View.INVISIBLE);
                                if (!ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) {
                                    if (IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() - 2 >= ProductUtils.getMaxPagesForSelectedProduct(itemView.getContext())) {
                                        btnAddSpread.setVisibility(View.INVISIBLE);
                                    }
                                }
                            }
                        } else {
                            btnAddSpread.setVisibility(View.INVISIBLE);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    viewLeftPage.setVisibility(View.VISIBLE);
                    viewRightPage.setVisibility(View.VISIBLE);
                    if (ProductUtils.isLayflatBookForSelectedProduct(itemView.getContext())) {
                        btnToggleLayoutCenter.setVisibility(View.VISIBLE);
                    } else {
                        btnToggleLayoutLeft.setVisibility(View.VISIBLE);
                        btnToggleLayoutRight.setVisibility(View.VISIBLE);
                    }
                    try {
                        // Delete shows while pages − 1 exceeds the product minimum. Without a
                        // single-page start, pages − 2 must exceed it: with a minimum of 20 and 22
                        // pages, 21 > 20 passes but 20 > 20 fails, so it is hidden. Any exception
                        // also hides it.
                        if (IxriTraUiEngine.getInstance().getIxriTra() != null && IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() != null && IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() > 0
                            && IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() - 1 > ProductUtils.getMinPagesForSelectedProduct(itemView.getContext())) {
                            ivDeleteSpread.setVisibility(View.VISIBLE);
                            if (!ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) {
                                if (IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() - 2 > ProductUtils.getMinPagesForSelectedProduct(itemView.getContext())) {
                                    //show delete button
                                    ivDeleteSpread.setVisibility(View.VISIBLE);
                                } else {
                                    ivDeleteSpread.setVisibility(View.INVISIBLE);
                                }
                            }
                        } else {
                            ivDeleteSpread.setVisibility(View.INVISIBLE);
                        }
                    } catch (Throwable e) {
                        ivDeleteSpread.setVisibility(View.INVISIBLE);
                        e.printStackTrace();
                    }
                    ivRearrangeSpread.setVisibility(View.VISIBLE);
                } else {
                    // Preview mode uses INVISIBLE rather than GONE, so these controls keep their
                    // space; the center toggle is already GONE from the reset above.
                    btnAddSpread.setVisibility(View.INVISIBLE);
                    viewLeftPage.setVisibility(View.INVISIBLE);
                    viewRightPage.setVisibility(View.INVISIBLE);
                    btnToggleLayoutLeft.setVisibility(View.INVISIBLE);
                    btnToggleLayoutRight.setVisibility(View.INVISIBLE);
                    ivDeleteSpread.setVisibility(View.INVISIBLE);
                    ivRearrangeSpread.setVisibility(View.INVISIBLE);
                }
                coverBackground.setVisibility(View.GONE);

                if (ProductUtils.isLayflatBookForSelectedProduct(itemView.getContext())) {
                    bookShadow.setVisibility(View.GONE);
                    spreadBackground.setVisibility(View.GONE);
                } else {
                    bookShadow.setVisibility(View.VISIBLE);
                    spreadBackground.setVisibility(View.VISIBLE);
                }

                tvPageNumberLeft.setVisibility(View.VISIBLE);
                Log.i(TAG, "bindHolder: ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext()): " + ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext()));
                // Page numbers follow the adapter position. With a single-page start, position p
                // shows 2p−2 and 2p−1, so position 2 shows 2 and 3. Otherwise it shows 2p−3 and
                // 2p−2, so position 2 shows 1 and 2.
                if (!ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) {
                    tvPageNumberLeft.setText("" + ((getAdapterPosition() * 2) - 3));
                } else {
                    tvPageNumberLeft.setText("" + ((getAdapterPosition() * 2) - 2));
                }
                tvPageNumberRight.setVisibility(View.VISIBLE);
                if (!ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) {
                    tvPageNumberRight.setText("" + ((getAdapterPosition() * 2) - 2));
                } else {
                    tvPageNumberRight.setText("" + ((getAdapterPosition() * 2) - 1));
                }

                // On the first spread the left side is the inside front cover, so its number, tap
                // view, toggle, delete and rearrange are hidden. Without a single-page start the
                // whole spread is hidden.
                if (getAdapterPosition() == 1) {
                    //First Spread
                    Log.v("CallInsideCover", "0");
                    ivInsideFrontCover.setVisibility(View.VISIBLE);
                    ivDeleteSpread.setVisibility(View.INVISIBLE);
                    ivRearrangeSpread.setVisibility(View.INVISIBLE);
                    viewLeftPage.setVisibility(View.INVISIBLE);
                    btnToggleLayoutLeft.setVisibility(View.INVISIBLE);
                    tvPageNumberLeft.setText("");
                    if (!ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) {
                        Log.v("CallInsideCover", "1");
                        frmPageSpread.setVisibility(View.GONE);
                    }
                }

                try {
                    // On the last spread the add button is always hidden. With a single-page start
                    // the right side is the inside back cover and loses its controls. Otherwise,
                    // in edit mode, delete depends on pages − 2 exceeding the minimum, overriding
                    // the earlier rule.
                    if (getAdapterPosition() == (IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() + 1) / 2) {
                        //Last Spread
                        btnAddSpread.setVisibility(View.INVISIBLE);
                        if (ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) {
                            ivDeleteSpread.setVisibility(View.INVISIBLE);
                            ivRearrangeSpread.setVisibility(View.INVISIBLE);
                            ivInsideBackCover.setVisibility(View.VISIBLE);

                            viewRightPage.setVisibility(View.INVISIBLE);
                            btnToggleLayoutRight.setVisibility(View.INVISIBLE);
                            tvPageNumberRight.setText("");
                        } else if (isAllowEdit()) {
                            if (IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() - 2 > ProductUtils.getMinPagesForSelectedProduct(itemView.getContext())) {
                                ivDeleteSpread.setVisibility(View.VISIBLE);
                            } else {
                                ivDeleteSpread.setVisibility(View.INVISIBLE);
                            }
                            ivRearrangeSpread.setVisibility(View.VISIBLE);
                            ivInsideBackCover.setVisibility(View.INVISIBLE);
                            viewRightPage.setVisibility(View.VISIBLE);
                            if (ProductUtils.isLayflatBookForSelectedProduct(itemView.getContext())) {
                                btnToggleLayoutRight.setVisibility(View.INVISIBLE);
                            } else {
                                btnToggleLayoutRight.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                try {
                    // The engine sets a non-graphic background only in edit mode; otherwise the
                    // template's image assets are applied, chosen by adapter position rather than
                    // by page number.
                    if (!IxriTraUiEngine.getInstance().isGraphicPageBackground(itemView.getContext(), pageNumber) && isAllowEdit()) {
                        IxriTraUiEngine.getInstance().setPageBackground(itemView.getContext(), pageNumber, pageViewBuilder);
                    } else {
                        TemplateUtil.setImageAssetList(itemView.getContext(), pageViewBuilder, getAdapterPosition());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                pageViewBuilder.setPageSide(3);
                if (IxriTraUiEngine.getInstance().getIxriTra() != null) {
                    // Page rectangles are created through the engine with both alternative flags
                    // false. The callback's work is posted to the main looper because it creates
                    // and changes views.
                    IxriTraUiEngine.getInstance().createPageRectList(itemView.getContext(), IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNumber, new boolean[]{false, false}, new IxriTraUiEngine.OnPageRectCreateCallback() {
                        @Override
                        public void onRectCreated(final List<CollectionMediaDescriptorDatabase.Page> pageList) {
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The tag check drops results that arrive after this
                                                // holder was rebound to a different page; Integer
                                                // equals compares the values.
                                                if (frmPage.getTag().equals(pageNumber) && IxriTraUiEngine.getInstance().getIxriTra() != null) {
                                                    // A new controller is built for each completed
                                                    // callback, replacing the one from any earlier bind;
                                                    // getPageControllerBuilder returns the latest.
                                                    pageControllerBuilder = new PageControllerBuilder(IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getPageAspectRatio(), pageNumber, pageViewBuilder);
                                                    pageControllerBuilder.setOnDipWarningClickListener(onDipWarningClickListener);
                                                    pageControllerBuilder.setEnableEdit(false);

                                                    if (isAllowEdit()) {
                                                        pageControllerBuilder.setHideAddPhotoButton(false);
                                                    } else {
                                                        pageControllerBuilder.setHideAddPhotoButton(true);
                                                    }
                                                    pageControllerBuilder.setEnableLongClickImageAction(false);
                                                    pageControllerBuilder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                        @Override
                                                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                                            try {
                                                                // While the rearrange column is GONE, a tap only
                                                                // closes the delete slide. Otherwise the tapped
                                                                // item's page index picks the editor side: the bound
                                                                // page number opens side 1 and any other index opens
                                                                // side 2.
                                                                if (frmRearrangeSpread.getVisibility() == View.GONE) {
                                                                    //Hide delete
                                                                    hideDeleteFrame();
                                                                } else {
                                                                    if (pageControllerBuilder.getPageList().get(position).getPageIndex().intValue() == pageNumber.intValue()) {
                                                                        pageControllerBuilder.showPageEditor(v.getContext(), 1);
                                                                    } else {
                                                                        pageControllerBuilder.showPageEditor(v.getContext(), 2);
                                                                    }
                                                                }
                                                            } catch (Throwable e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                    // The listeners below are attached only after the
                                                    // images are added, so buttons tapped before the
                                                    // callback runs keep the handlers from an earlier
                                                    // bind, or none.
                                                    pageControllerBuilder.addImages(pageList, false);

                                                    viewLeftPage.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            if (frmRearrangeSpread.getVisibility() == View.GONE) {
                                                                //Hide delete
                                                                hideDeleteFrame();
                                                            } else {
                                                                pageControllerBuilder.showPageEditor(v.getContext(), 1);
                                                            }
                                                        }
                                                    });

                                                    viewRightPage.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            if (frmRearrangeSpread.getVisibility() == View.GONE) {
                                                                //Hide delete
                                                                hideDeleteFrame();
                                                            } else {
                                                                pageControllerBuilder.showPageEditor(v.getContext(), 2);
                                                            }
                                                        }
                                                    });

                                                    // Each toggle passes a {left, right} flag pair to
                                                    // updateAlternative: left only, right only, or both
                                                    // for the center toggle.
                                                    btnToggleLayoutLeft.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Log.i(TAG, "onClick: btnToggleLayoutLeft");
                                                            pageControllerBuilder.updateAlternative(v.getContext(), new boolean[]{true, false});
                                                        }
                                                    });
                                                    btnToggleLayoutRight.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Log.i(TAG, "onClick: btnToggleLayoutRight");
                                                            pageControllerBuilder.updateAlternative(v.getContext(), new boolean[]{false, true});
                                                        }
                                                    });
                                                    btnToggleLayoutCenter.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Log.i(TAG, "onClick: btnToggleLayoutCenter pageNumber: " + pageNumber);
                                                            // With a single-page start on a layflat product,
                                                            // page number -1 switches only the right side; every
                                                            // other center toggle switches both.
                                                            if (pageNumber == -1 && ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext()) && ProductUtils.isLayflatBookForSelectedProduct(itemView.getContext())) {
                                                                pageControllerBuilder.updateAlternative(v.getContext(), new boolean[]{false, true});
                                                            } else {
                                                                pageControllerBuilder.updateAlternative(v.getContext(), new boolean[]{true, true});
                                                            }
                                                        }
                                                    });
                                                    // Adding a spread is forwarded unchanged to the
                                                    // listener given to bindHolder.
                                                    btnAddSpread.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            onClickListener.onClick(v);
                                                        }
                                                    });
                                                }
                                            } catch (Throwable e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        }
                    });
                    // The swipe-to-delete handlers are installed only if the visibility rules
                    // above left the delete icon visible. Otherwise the consume-all touch listener
                    // from earlier stays and the row cannot slide.
                    if (ivDeleteSpread.getVisibility() == View.VISIBLE) {
                        scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                try {
                                    if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                                        if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                                            // On a drag, a slide left open in another row is
                                            // closed through the list adapter and the stored
                                            // position is reset to -1. commit writes
                                            // synchronously, so the next read sees the change.
                                            int previousPosition = Integer.valueOf(preferences.getString(PREVIEW_PREVIOUS_POSITION, "-1"));
                                            Log.i(TAG, "onTouch: previousPosition: " + previousPosition + ", getAdapterPosition(): " + getAdapterPosition() + ", getNumberOfPages(): " + IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages());
                                            if (previousPosition > -1 && previousPosition != getAdapterPosition()) {
                                                IxriTraUiEngine.getInstance().getListClickAdapter().onCloseSlide(previousPosition);
                                                preferences.edit().putString(PREVIEW_PREVIOUS_POSITION, "-1").commit();
                                            }
                                        }
                                    }

                                    if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                                        Log.i(TAG, "onTouch: scrHorizontal.getScrollX(): " + scrHorizontal.getScrollX() + ", frmDelete.getWidth(): " + frmDelete.getWidth());
                                        // On release the slide snaps open or closed at half of the
                                        // frame width plus 20 px, using integer division. A 118 px
                                        // frame gives 138 / 2 = 69, so a scrollX of 60 snaps
                                        // closed and 80 snaps open at 138 and stores this
                                        // position.
                                        if (scrHorizontal.getScrollX() < (frmDelete.getWidth() + 20) / 2) {
                                            itemView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrHorizontal.smoothScrollTo(0, 0);
                                                    ivDeleteSpread.setAlpha(1);
                                                }
                                            });
                                        } else {
                                            itemView.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    scrHorizontal.smoothScrollTo(frmDelete.getWidth() + 20, 0);
                                                    ivDeleteSpread.setAlpha(0f);
                                                    if (preferences != null) {
                                                        Log.i(TAG, "onTouch: ACTION_UP: save previousPosition: " + getAdapterPosition());
                                                        preferences.edit().putString(PREVIEW_PREVIOUS_POSITION, "" + getAdapterPosition()).commit();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                                // Returning false lets the scroll view still handle the touch
                                // itself, so the drag and fling work as normal.
                                return false;
                            }
                        });
                        scrHorizontal.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                            @Override
                            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                                try {
                                    Log.i(TAG, "onScrollChange: scrollX: " + scrollX + ", oldScrollX: " + oldScrollX);
                                    // The delete icon fades linearly as the row slides: alpha is 1
                                    // at scrollX 0, 0.5 at 34.5 and 0 at 69 for a 118 px frame.
                                    float x = (1 - (((scrollX * 1.0f) / ((frmDelete.getWidth() + 20.0f) / 2))));
                                    ivDeleteSpread.setAlpha(x);
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // The slide closes first, then the list adapter receives the row view and
                        // its current adapter position; no adapter means nothing is deleted.
                        ivDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    hideDeleteFrame();
                                    if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                                        IxriTraUiEngine.getInstance().getListClickAdapter().onClickDelete(itemView, getAdapterPosition());
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        frmDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The whole delete frame behaves like its icon.
                                ivDelete.performClick();
                            }
                        });
                    }
                    // Every page bind starts with the slide closed; hideDeleteFrame scrolls only
                    // if the row is not already at zero.
                    hideDeleteFrame();
                    // ACTION_DOWN is consumed only when a list adapter exists, so it gets the
                    // matching up or cancel event. Without one, false is returned and the touch
                    // passes on.
                    ivRearrangeSpread.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                                    IxriTraUiEngine.getInstance().getListClickAdapter().onTouchDownRearrangeHandle(getAdapterPosition());
                                    return true;
                                }
                            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                                if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                                    IxriTraUiEngine.getInstance().getListClickAdapter().onTouchUpRearrangeHandle(getAdapterPosition());
                                }
                            }
                            return false;
                        }
                    });
                    // With the rearrange column GONE the icon deletes at once; otherwise it slides
                    // the delete frame open for confirmation.
                    ivDeleteSpread.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (frmRearrangeSpread.getVisibility() == View.GONE) {
                                //Hide delete
                                hideDeleteFrame();
                                if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                                    IxriTraUiEngine.getInstance().getListClickAdapter().onClickDelete(itemView, getAdapterPosition());
                                }
                            } else {
                                //Show delete
                                showDeleteFrame();
                            }
                        }
                    });

                    try {
                        // Beyond the last spread, the page frame and its numbers are hidden.
                        // Otherwise they are shown again, and this block clears the first spread's
                        // left number and, with a single-page start, the last spread's right
                        // number once more.
                        if (getAdapterPosition() > (IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() + 1) / 2) {
                            frmPage.setVisibility(View.GONE);
                            tvPageNumberLeft.setVisibility(View.GONE);
                            tvPageNumberRight.setVisibility(View.GONE);
                        } else {
                            frmPage.setVisibility(View.VISIBLE);
                            tvPageNumberLeft.setVisibility(View.VISIBLE);
                            tvPageNumberRight.setVisibility(View.VISIBLE);

                            if (getAdapterPosition() == 1) {
                                //First Spread
                                tvPageNumberLeft.setText("");
                            } else if (getAdapterPosition() == (IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages() + 1) / 2) {
                                if (ProductUtils.isStartWithSinglePageForSelectedProduct(itemView.getContext())) { //last page
                                    tvPageNumberRight.setText("");
                                }
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
    public boolean isAllowEdit() {
        return allowEdit;
    }

    /**
     * Returns this for chaining. Visibility changes appear on the next bind, while listeners and
     * the pending callback read the new value at once.
     */
    public BookEditPageViewHolder setAllowEdit(boolean allowEdit) {
        this.allowEdit = allowEdit;
        return this;
    }

    /**
     * Opens to the frame width plus 20 px, the same offset the swipe handler snaps to.
     */
    private void showDeleteFrame() {
        Log.i(TAG, "showDeleteFrame: ");
        try {
            scrHorizontal.smoothScrollTo(frmDelete.getWidth() + 20, 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void hideDeleteFrame() {
        Log.i(TAG, "hideDeleteFrame: ");
        try {
            // A closed slide starts no scroll: a running scroller makes the row take the next
            // press, the drag handle's among them.
            if (scrHorizontal.getScrollX() != 0) scrHorizontal.smoothScrollTo(0, 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Null until the first page-rect callback completes; binding a cover row does not clear it.
     */
    public PageControllerBuilder getPageControllerBuilder() {
        return pageControllerBuilder;
    }

    /**
     * Forces the next cover bind to build and lay out a new cover controller.
     */
    public void resetCoverControlBuilder() {
        coverControlBuilder = null;
    }

    /**
     * Must be set before binding: the cover controller keeps only the listener present when it is
     * first created, and each page callback reads this field when it runs.
     */
    public void setOnDipWarningClickListener(View.OnClickListener onDipWarningClickListener) {
        this.onDipWarningClickListener = onDipWarningClickListener;
    }

    /**
     * Null before the first cover bind and after resetCoverControlBuilder.
     */
    public CoverControlBuilder getCoverControlBuilder() {
        return coverControlBuilder;
    }
}

/*
 * Binds one row of a page-spread preview list. The row at adapter position 0 shows a read-only
 * cover, and every later row shows a two-page spread that is filled in asynchronously through
 * IxriTraUiEngine and wired to page editor, layout and add actions. Because rows are recycled,
 * bindHolder first resets visibility and listeners, then applies the case for its position. Spread
 * rows other than the first and last sit in a HorizontalScrollView that can be swiped to expose a
 * delete frame. The position of the row left open is kept in default SharedPreferences so that a
 * swipe on another row can ask the list adapter to close it.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.adapter.BaseViewHolder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.view.builder.PageViewBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.util.List;

/**
 * Views are found once in the constructor and reused across bindings; the bound Integer is the
 * page number of the spread.
 */
public class PreviewPageViewHolder extends BaseViewHolder<Integer> {
    private static final String TAG = "PreviewPageViewHolder";
    private final ConstraintLayout pageSpreadCover;
    private final ConstraintLayout pageSpread;
    /**
     * One builder draws into the cover frame and the other into the spread frame, so each row
     * keeps both and shows only one.
     */
    private PageViewBuilder pageViewBuilderCover;
    private PageViewBuilder pageViewBuilder;
    private final View viewLeftPage;
    private final View viewRightPage;
    private final View viewLeftLayout;
    private final View viewRightLayout;
    private final View viewAddPageSpread;
    private final View viewLayout;
    private final View viewColor;
    private final View viewFilter;
    private final View viewLine;
    private final View viewTextInsideCoverLeft;
    private final View viewTextInsideCoverRight;
    ImageView ivTemp;
    RelativeLayout frmDelete;
    ImageView ivDelete;
    /**
     * The row content scrolls horizontally inside this view; a scroll offset equal to frmDelete's
     * width is treated as the open, delete-showing state.
     */
    HorizontalScrollView scrHorizontal;
    private final ImageView viewDrag;
    /**
     * Pixel width given to the cover frame, computed once in the constructor.
     */
    int coverPageSize;
    /**
     * Preference key holding, as a string, the adapter position of the row left swiped open; "-1"
     * or a missing key means none.
     */
    public static final String PREVIEW_PREVIOUS_POSITION = "preview.previous.position";
    SharedPreferences preferences;

    public PreviewPageViewHolder(ViewGroup viewGroup) {
        super(viewGroup, R.layout.preview_page_spread_row_with_slide);
        pageSpreadCover = itemView.findViewById(R.id.frame_page_spread_cover);
        pageSpread = itemView.findViewById(R.id.frame_page_spread);
        pageViewBuilderCover = new PageViewBuilder(pageSpreadCover);
        pageViewBuilder = new PageViewBuilder(pageSpread);
        viewLeftPage = itemView.findViewById(R.id.view_left_page);
        viewRightPage = itemView.findViewById(R.id.view_right_page);
        viewLeftLayout = itemView.findViewById(R.id.button_left_layout);
        viewRightLayout = itemView.findViewById(R.id.button_right_layout);
        viewAddPageSpread = itemView.findViewById(R.id.button_add);
        viewLayout = itemView.findViewById(R.id.button_layout);
        viewColor = itemView.findViewById(R.id.button_color);
        viewFilter = itemView.findViewById(R.id.button_filter);
        viewLine = itemView.findViewById(R.id.tvline);
        viewTextInsideCoverLeft = itemView.findViewById(R.id.txt_inside_cover_left);
        viewTextInsideCoverRight = itemView.findViewById(R.id.txt_inside_cover_right);
        ivTemp = itemView.findViewById(R.id.ivTemp);
        DisplayMetrics displayMetrics = itemView.getContext().getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        ivTemp.getLayoutParams().width = width;

        frmDelete = itemView.findViewById(R.id.frmDelete);
        // The delete frame is a quarter of the screen width, e.g. 270 px on a 1080 px screen; the
        // swipe snap threshold in bindHolder is half of this.
        frmDelete.getLayoutParams().width = (int)(width*.25);
        ivDelete = itemView.findViewById(R.id.ivDelete);
        scrHorizontal = itemView.findViewById(R.id.scrHorizontal);

        viewDrag = itemView.findViewById(R.id.image_drag);

        preferences = PreferenceManager.getDefaultSharedPreferences(itemView.getContext());

        // Half the screen width minus the drag icon's intrinsic width, e.g. 1080 / 2 - 48 = 492
        // px; this needs viewDrag to have a drawable, since getDrawable() is dereferenced.
        coverPageSize = ((itemView.getContext().getResources().getDisplayMetrics().widthPixels/2) - viewDrag.getDrawable().getIntrinsicWidth());
    }

    /**
     * Branches on getAdapterPosition(), not on pageNumber; onClickListener is only used by the
     * add-spread button of spread rows.
     */
    @Override
    public void bindHolder(final Integer pageNumber, final View.OnClickListener onClickListener) {
        // Baseline state is that of a spread row, and the branches below override it, so every
        // binding starts from the same visibility whatever the recycled row showed before.
        pageSpreadCover.setTag(pageNumber);
        pageSpreadCover.setVisibility(View.GONE);
        // This tag is what the asynchronous page callback compares with its own pageNumber to drop
        // results meant for an earlier binding.
        pageSpread.setTag(pageNumber);
        pageSpread.setVisibility(View.VISIBLE);
        viewLeftLayout.setVisibility(View.VISIBLE);
        viewRightLayout.setVisibility(View.VISIBLE);
        viewAddPageSpread.setVisibility(View.VISIBLE);
        viewDrag.setVisibility(View.INVISIBLE);
        viewLayout.setVisibility(View.INVISIBLE);
        viewColor.setVisibility(View.INVISIBLE);
        viewFilter.setVisibility(View.INVISIBLE);
        viewTextInsideCoverLeft.setVisibility(View.GONE);
        viewTextInsideCoverRight.setVisibility(View.GONE);

        //checking if page number is page 0 to setup the cover layout
        if (getAdapterPosition() == 0) {
            pageSpreadCover.setVisibility(View.VISIBLE);
            pageSpread.setVisibility(View.GONE);

            // Only the cover row gets bottom padding; spread rows set it back to 0 because the
            // same view may have been a cover before.
            itemView.setPadding(0, 0, 0, 20);

            pageSpreadCover.setPadding(0, 0, 0, 0);
            pageSpreadCover.getLayoutParams().width = coverPageSize;

            //The cover uses a black background
            pageViewBuilderCover.setBackgroundColor(Color.BLACK);
            pageViewBuilderCover.setPageSide(PageViewBuilder.PAGE_SIDE_RIGHT);
            //Setting up cover layout, adding in all data needed
            CoverControlBuilder coverControlBuilder = new CoverControlBuilder(IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getCoverAspectRatio(), pageViewBuilderCover);
            coverControlBuilder.setFillBgColor(false);
            coverControlBuilder.layout(pageSpread.getContext(), false, false, IxriTraUiEngine.getInstance().getIxriTra().getCoverTemplate(), IxriTraUiEngine.getInstance().getIxriTra());
            coverControlBuilder.setEnableEdit(false);
            coverControlBuilder.setValues(pageSpreadCover.getContext(), IxriTraUiEngine.getInstance().getIxriTra());

            viewLeftLayout.setVisibility(View.INVISIBLE);
            viewRightLayout.setVisibility(View.INVISIBLE);
            viewAddPageSpread.setVisibility(View.GONE);
            viewDrag.setVisibility(View.INVISIBLE);
            // Listeners from an earlier spread binding are cleared so that taps on a recycled row
            // do nothing on the cover.
            viewLeftPage.setOnClickListener(null);
            viewRightPage.setOnClickListener(null);
            viewLeftLayout.setOnClickListener(null);
            viewRightLayout.setOnClickListener(null);

            // Posted so that the scroll reset runs after the current pass, undoing any swipe
            // offset the recycled row kept.
            itemView.post(new Runnable() {
                @Override
                public void run() {
                    scrHorizontal.scrollTo(0, 0);

                }
            });

            // Consuming every touch keeps the cover row from being swiped open.
            scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Tapping the cover forwards pageNumber to the engine's page click adapter, and is
            // ignored when no adapter is set.
            pageSpreadCover.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (IxriTraUiEngine.getInstance().getPageClickAdapter() != null) {
                        Log.i(TAG, "onClick: pageNumber: " + pageNumber);
                        IxriTraUiEngine.getInstance().getPageClickAdapter().onClickPage(pageNumber);
                    }
                }
            });
        }

        if (getAdapterPosition() >= 1) {
            //checking if page number is page 1 to add the word insideCover to the first Page
            if (getAdapterPosition() == 1) {
                viewLeftLayout.setVisibility(View.INVISIBLE);
                viewTextInsideCoverLeft.setVisibility(View.VISIBLE);
            }

            //Checking if page number is the last page to add the word insideCover to the last Page
            if (getAdapterPosition() == (IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages().longValue() + 1L) / 2L) {
                viewAddPageSpread.setVisibility(View.INVISIBLE);
                viewRightLayout.setVisibility(View.INVISIBLE);
                viewTextInsideCoverRight.setVisibility(View.VISIBLE);
            }

            itemView.setPadding(0, 0, 0, 0);
            pageSpread.getLayoutParams().width = 0;

            // Clears the divider line's margins; the cast requires the line's parent to be a
            // ConstraintLayout.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) viewLine.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            viewLine.setLayoutParams(layoutParams);

            // Spread pages use a white background, in contrast to the black set on the cover
            // builder.
            pageViewBuilder.setBackgroundColor(Color.WHITE);
            pageViewBuilder.setPageSide(3);
            // Clears the page listeners left by an earlier binding; the callback below sets them
            // again for this spread.
            viewLeftPage.setOnClickListener(null);
            viewRightPage.setOnClickListener(null);
            viewLeftLayout.setOnClickListener(null);
            viewRightLayout.setOnClickListener(null);
            // Requests the page list for this spread; the callback can come later, when the row
            // may already be bound to another page number.
            IxriTraUiEngine.getInstance().createPageRectList(itemView.getContext(), IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNumber, new boolean[]{false, false}, new IxriTraUiEngine.OnPageRectCreateCallback() {
                @Override
                public void onRectCreated(final List<CollectionMediaDescriptorDatabase.Page> pageList) {
                    // Moves the work to the main thread because the callback updates views.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            //to stop older pages that originally loaded for this view from being written to current view as the layout is reused
                            if (pageSpread.getTag().equals(pageNumber)) {

                                //Build the page controller
                                final PageControllerBuilder pageControllerBuilder = new PageControllerBuilder(IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getPageAspectRatio(), pageNumber, pageViewBuilder);
                                pageControllerBuilder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                        // A tapped item whose page index equals this spread's
                                        // pageNumber opens the editor with 1, as the left page
                                        // view does; any other index uses 2, as the right page
                                        // view does.
                                        if (pageControllerBuilder.getPageList().get(position).getPageIndex().intValue() == pageNumber.intValue()) {
                                            pageControllerBuilder.showPageEditor(view.getContext(), 1);
                                        } else {
                                            pageControllerBuilder.showPageEditor(view.getContext(), 2);
                                        }
                                    }
                                });
                                pageControllerBuilder.addImages(pageList, false);

                                viewLeftPage.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        pageControllerBuilder.showPageEditor(v.getContext(), 1);
                                    }
                                });
                                viewRightPage.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        pageControllerBuilder.showPageEditor(v.getContext(), 2);
                                    }
                                });

                                // The layout buttons pass one flag per side, {true, false} for
                                // left and {false, true} for right.
                                viewLeftLayout.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        pageControllerBuilder.updateAlternative(v.getContext(), new boolean[]{true, false});
                                    }
                                });
                                viewRightLayout.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        pageControllerBuilder.updateAlternative(v.getContext(), new boolean[]{false, true});
                                    }
                                });

                                // The add button delegates to the listener handed to bindHolder,
                                // so the list decides where the new spread goes.
                                viewAddPageSpread.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        onClickListener.onClick(v);
                                    }
                                });

                            }

                        }
                    });
                }
            });

            itemView.post(new Runnable() {
                @Override
                public void run() {
                    scrHorizontal.scrollTo(0, 0);
                }
            });


            // The first and last spreads consume all touches so they cannot be swiped to delete;
            // the others get the swipe handling below.
            if ((getAdapterPosition() == 1)||(getAdapterPosition() == (IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages().longValue() + 1L) / 2L)) {
                scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            } else {
            // Returns false so the scroll view still scrolls itself; this listener only watches
            // MOVE and UP events.
            scrHorizontal.setOnTouchListener(new View.OnTouchListener() {
                @Override
                    public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                            int previousPosition = Integer.valueOf(preferences.getString(PREVIEW_PREVIOUS_POSITION, "-1"));
                            Log.i(TAG, "onTouch: previousPosition: " + previousPosition+", getAdapterPosition(): "+getAdapterPosition()+", getNumberOfPages(): "+IxriTraUiEngine.getInstance().getIxriTra().getNumberOfPages());
                            // A drag on a different row closes the one left open and clears the
                            // key; commit() writes synchronously, so the next read already sees
                            // -1.
                            if (previousPosition > -1 && previousPosition != getAdapterPosition()) {
                                IxriTraUiEngine.getInstance().getListClickAdapter().onCloseSlide(previousPosition);
                                preferences.edit().putString(PREVIEW_PREVIOUS_POSITION, "-1").commit();
                            }
                        }
                    }

                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Snaps shut when scrolled less than half the delete frame, e.g. under 135
                        // of 270 px, otherwise snaps fully open.
                        if (scrHorizontal.getScrollX() < frmDelete.getWidth() / 2) {
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrHorizontal.smoothScrollTo(0, 0);
                                }
                            });
                        } else {
                            itemView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrHorizontal.smoothScrollTo(frmDelete.getWidth(), 0);

                                    // Only the open case records this row's position, so the next
                                    // drag on another row can close it.
                                    if (preferences != null) {
                                        Log.i(TAG, "onTouch: ACTION_UP: save previousPosition: " + getAdapterPosition());
                                        preferences.edit().putString(PREVIEW_PREVIOUS_POSITION, ""+getAdapterPosition()).commit();
                                    }
                                }
                            });
                        }
                    }
                    return false;
                }
            });
            // Delete hands the adapter the row view and its current position, read at click time
            // rather than at bind time.
            ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (IxriTraUiEngine.getInstance().getListClickAdapter() != null) {
                        IxriTraUiEngine.getInstance().getListClickAdapter().onClickDelete(itemView, getAdapterPosition());
                    }
                }
            });
        }
        }
    }
}

/*
 * Drives a page-flip photo book screen inside an AppCompatActivity. onCreateLandScape binds views
 * through the engine's resource store, then on the UI thread builds a PageFlipView over the
 * engine's current IxriTra and attaches a GestureDetector that onTouch feeds. Page numbers are
 * 1-based with 1 as the cover; page labels use pageNo - 2 and engine page indices use pageNo - 4.
 * Taps select a photo under a highlight with edit buttons, vertical flings replace a photo behind
 * a white fade, and onActivityResult applies picked photos. onResume registers an engine callback
 * that compares each update with the lastCollection snapshot and refreshes the book only when
 * something differs.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.view.PageFlipView;

public class IxriTraViewV4 implements GestureDetector.OnGestureListener, View.OnTouchListener {
    private static final String TAG = IxriTraViewV4.class.getCanonicalName();
    /**
     * Request codes for the photo picker; onActivityResult only reports
     * REQUEST_CODE_ADD_PHOTO_FOR_NEW_PAGE as not implemented, and it does so whatever the result
     * code is.
     */
    public static final int REQUEST_CODE_ADD_PHOTO_FOR_NEW_PAGE = 3001;
    public static final int REQUEST_CODE_ADD_PHOTO_FOR_SINGLE_PAGE = 3002;

    /**
     * Current 1-based book page, where 1 is the cover. It is kept in sync from onEndDrawing and
     * onFling, and engine calls subtract 4 from it to get the content page index.
     */
    private int pageNo = 1;
    /**
     * Set to 2 plus the IxriTra page count when the PageFlipView is created; updateIxriTra
     * compares it with its own page total to decide whether createPageFlipView runs.
     */
    private int maxPages;
    private boolean singleTapped =  false;

    private AppCompatActivity activity;
    private PageFlipView mPageFlipView;
    private IxriTraPageAdapterV3 pageAdapter;
    private GestureDetector mGestureDetector;
    private ImageView imageView;
    private ProgressBar progressBarPageLoading;
    private TextView textViewCurrentPage;
    private FrameLayout frameLayout;
    private TextView textContinue;
    private TextView textLoading;
    private View selectedPhotoBGView;
    private int idSelectedPhotoBg;
    private LinearLayout frmEditPageButton;
    private ImageView imageDelete;
    private ImageView imageRotation;
    private ImageView imageEdit;
    private LinearLayout frmLayoutChangeButton;
    private ImageView imageLayoutChangeLeft;
    private ImageView imageLayoutChangeRight;

    /**
     * Snapshot of the last seen id, status, page count, title and subtitle; needToUpdateUi
     * compares incoming updates against it field by field.
     */
    private CollectionMediaDescriptorDatabase.IxriTra lastCollection = new CollectionMediaDescriptorDatabase.IxriTra();
    /**
     * Engine's max last-update value for the current page (pageNo - 2) when the snapshot was
     * taken; a change in it alone also triggers a UI update.
     */
    private long lastUpdateTimeForCurrentPage;
    /**
     * Result of the engine's removeMedia for the last tap: index 0 is the photo's RectF in
     * view-relative 0..1 coordinates, index 1 is read as the photo path, index 2 is the Long
     * passed to onRemoveMediaConfirmed.
     */
    private Object[] selectedPhotoResult;

    public IxriTraViewV4(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Must run before any touch or engine callback, because it assigns every view field that the
     * other methods use. The book itself is built later in a UI-thread runnable, so the loading
     * text shows until then.
     */
    public void onCreateLandScape(int pageNo) {
        lastUpdateTimeForCurrentPage = 0;
        Log.d(TAG, "onCreateLandScape: ");
        imageView = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdImageBackground());
        progressBarPageLoading = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdProgressBarPageLoading());
        textViewCurrentPage = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdTextCurrentPage());
        frameLayout = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdFrameIxriTra());

        // The loading label is created in code and added at index 0 filling the frame;
        // createPageFlipView removes it before placing the book at index 0.
        textLoading = new TextView(activity);
        textLoading.setTextAppearance(activity, android.R.style.TextAppearance_Large);
        textLoading.setText(R.string.txt_loading_please_wait___);
        textLoading.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.addView(textLoading, 0, layoutParams);

        textContinue = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdTextContinue());

        frmEditPageButton = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdFrmEditPageButton());
        imageDelete = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdImageDelete());
        imageRotation = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdImageRotation());
        imageEdit = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdImageEdit());

        idSelectedPhotoBg = IxriTraUiEngine.getInstance().getResourceStore().getIdSelectedPhotoBg();

        frmLayoutChangeButton = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdFrmLayoutChangeButton());
        imageLayoutChangeLeft = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdImageLayoutChangeLeft());
        imageLayoutChangeRight = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdImageLayoutChangeRight());

        // The text buttons for switching layouts are optional in the layout, so each listener is
        // attached only when findViewById finds the view.
        TextView textView = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdButtonChangeLeftLayout());
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tells the engine to switch the left page's alternative layout for content
                    // page pageNo - 4. The flag array marks which side changes: {true, false} is
                    // left, {false, true} is right.
                    IxriTraUiEngine.getInstance().updateAlternative(activity, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), IxriTraViewV4.this.pageNo - 4, new boolean[]{true, false});
                    mPageFlipView.refreshPages();

                }
            });
        }
        textView = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdButtonChangeRightLayout());
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IxriTraUiEngine.getInstance().updateAlternative(activity, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), IxriTraViewV4.this.pageNo - 4, new boolean[]{false, true});
                    mPageFlipView.refreshPages();
                }
            });
        }

        // The book, the gesture detector and the first snapshot are built together in one
        // UI-thread runnable. The touch listener set inside createPageFlipView therefore never
        // fires before mGestureDetector exists.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createPageFlipView(pageNo);
                // Both onTouch and the GestureDetector callbacks go to this object, so the gesture
                // methods below receive every touch on the book.
                mGestureDetector = new GestureDetector(activity, IxriTraViewV4.this);
                updateIxriTra();
                updateLastCollection(IxriTraUiEngine.getInstance().getIxriTra());
            }
        });
    }

    /**
     * Either refreshes an existing book or builds a new one. If mPageFlipView is already a child
     * of the frame, it swaps in the current IxriTra, sets the background and the page label, and
     * updates the add buttons. Otherwise it creates the adapter and view, hooks the end-of-flip
     * callback that repeats that labelling for each new page, and wires the layout-change icons.
     */
    private void createPageFlipView(int pageNo) {
        Log.d(TAG, "createPageFlipView: ++ ");
        this.pageNo = pageNo;
        if (frameLayout == null) {
            Log.i(TAG, "createPageFlipView: frameLayout is null!");
            return;
        }
        // Removing a view that is not a child does nothing, so this is harmless on later calls
        // once the loading text is gone.
        frameLayout.removeView(textLoading);
        // indexOfChild returns -1 while mPageFlipView is null or not yet added, which selects the
        // create branch.
        int idx = frameLayout.indexOfChild(mPageFlipView);
        Log.d(TAG, "createPageFlipView: indexOfChild: " + idx);
        if (idx >= 0) {
            // update page book
            CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
            pageAdapter.setIxriTra(ixriTra);
            mPageFlipView.refreshPages();

            // A null page count is treated as 0, so the label arithmetic below still works while
            // the engine has not reported pages.
            long numPage = 0;
            if (ixriTra.getNumberOfPages() != null) {
                numPage = ixriTra.getNumberOfPages();
            }
            if (imageView != null) {
                // Pages 1 and 2 (the cover and the first spread) use the level-0 table-top
                // background; every later page uses the normal one.
                if (pageNo <= 2) {
                    imageView.setImageResource(IxriTraUiEngine.getInstance().getResourceStore().getDrawableTableTopLevel0());
                } else {
                    imageView.setImageResource(IxriTraUiEngine.getInstance().getResourceStore().getDrawableTableTopNormal());
                }
            }
            if (progressBarPageLoading != null) {
                progressBarPageLoading.setVisibility(View.GONE);
            }
            // The cover gets a fixed label and returns early, so neither the add buttons nor the
            // progress bar are touched for it.
            if (pageNo == 1) { // cover page
                if (textViewCurrentPage != null) {
                    textViewCurrentPage.setText(String.format("Cover"));
                }
                return;
            }
            // Converts the book page to the displayed page number; with the cover as page 1,
            // pageNo 7 gives showNum 5.
            int showNum = pageNo - 2;

            // Completed books show a page range out of numPage - 1, while unfinished books show
            // processing text and the progress bar for pages not yet produced.
            if (ixriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                // Three cases for completed books, with numPage = 10 as the example. showNum 1
                // shows page 1 of 9. showNum above 8 shows 9 of 9. Otherwise, for example showNum
                // 5, the spread shows 4 & 5 of 9.
                if (showNum == 1) {
                    if (textViewCurrentPage != null) {
                        textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d____d),
                                1, numPage - 1));
                    }
                } else if (showNum > numPage - 2) {
                    if (textViewCurrentPage != null) {
                        textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d____d),
                                numPage - 1, numPage - 1));
                    }
                } else {
                    if (textViewCurrentPage != null) {
                        textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d__amp___d____d),
                                showNum - 1, showNum, numPage - 1));
                    }
                }
            } else {

                // A page past what has been produced so far shows the spinner. For example, with
                // numPage = 4, showNum 6 is past 3 and only shows the processing text.
                if (showNum > numPage - 1) {
                    if (progressBarPageLoading != null) {
                        progressBarPageLoading.setVisibility(View.VISIBLE);
                    }
                    if (textViewCurrentPage != null) {
                        textViewCurrentPage.setText(activity.getString(R.string.txt_processing___));
                    }
                } else {
                    // The first page and the last produced page show a single number with the
                    // processing suffix; pages in between show the pair showNum - 1 & showNum.
                    if (showNum == 1) {
                        if (textViewCurrentPage != null) {
                            textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d___processing___),
                                    showNum));
                        }
                    } else if (showNum == numPage - 1) {
                        if (textViewCurrentPage != null) {
                            textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d___processing___),
                                    showNum));
                        }
                    } else {
                        if (textViewCurrentPage != null) {
                            textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d__amp___d___processing___),
                                    showNum - 1, showNum));
                        }
                    }
                }
            }

            // showNum - 2 equals pageNo - 4, the content page index the engine uses elsewhere in
            // this class.
            updateForAddButton(showNum - 2);

        } else {

            // Nothing to remove on the first build; the label is reset to the cover, matching the
            // initial page.
            frameLayout.removeView(mPageFlipView);
            if (textViewCurrentPage != null) {
                textViewCurrentPage.setText(String.format("Cover"));
            }

        // create
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        if (ixriTra != null) {
            try {
                Log.d(TAG, "createPageFlipView: collection.getNumberOfPages(): " + ixriTra.getNumberOfPages());

                // Two extra book pages on top of the content page count; a null page count leaves
                // maxPages at 2.
                maxPages = 2;
                if (ixriTra.getNumberOfPages() != null) {
                    maxPages += ixriTra.getNumberOfPages();
                }
                pageAdapter = new IxriTraPageAdapterV3(ixriTra);
                // The adapter supplies page content and the view opens at the requested pageNo.
                mPageFlipView = new PageFlipView(activity, pageAdapter, pageNo);

                // Called by the PageFlipView with the page it ended on after a flip. It repeats
                // the label, background and add-button logic for that page, and clamps values of 0
                // or below to the cover.
                mPageFlipView.setCallBack(new PageFlipView.OnEndDrawingCallBack() {
                    @Override
                    public void onEndDrawing(int i) {
                        // Keeps the field in step with the view, so taps and flings that use
                        // pageNo - 4 act on the visible spread.
                        IxriTraViewV4.this.pageNo = i <= 0 ? 1 : i;
                        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
                        long numPage = 0;
                        if (ixriTra.getNumberOfPages() != null) {
                            numPage = ixriTra.getNumberOfPages();
                        }
                        Log.d(TAG, "createPageFlipView: onEndDrawing: " + i + " " + (numPage + 2));
                        if (imageView != null) {
                            if (i <= 2) {
                                imageView.setImageResource(IxriTraUiEngine.getInstance().getResourceStore().getDrawableTableTopLevel0());
                            } else {
                                imageView.setImageResource(IxriTraUiEngine.getInstance().getResourceStore().getDrawableTableTopNormal());
                            }
                        }
                        if (progressBarPageLoading != null) {
                            progressBarPageLoading.setVisibility(View.GONE);
                        }
                        if (i == 1) { // cover page
                            if (textViewCurrentPage != null) {
                                textViewCurrentPage.setText(String.format("Cover"));
                            }
                            return;
                        }

                        // Same derivation as in the refresh branch: book page i maps to displayed
                        // page i - 2.
                        int showNum = i - 2;

                        // Same COMPLETED versus processing label rules as the refresh branch
                        // above; changes to one should be made to both.
                        if (ixriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                            if (showNum == 1) {
                                if (textViewCurrentPage != null) {
                                    textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d____d),
                                            1, numPage - 1));
                                }
                            } else if (showNum > numPage - 2) {
                                if (textViewCurrentPage != null) {
                                    textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d____d),
                                            numPage - 1, numPage - 1));
                                }
                            } else {
                                if (textViewCurrentPage != null) {
                                    textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d__amp___d____d),
                                            showNum - 1, showNum, numPage - 1));
                                }
                            }
                        } else {

                            if (showNum > numPage - 1) {
                                if (progressBarPageLoading != null) {
                                    progressBarPageLoading.setVisibility(View.VISIBLE);
                                }
                                if (textViewCurrentPage != null) {
                                    textViewCurrentPage.setText(activity.getString(R.string.txt_processing___));
                                }
                            } else {
                                if (showNum == 1) {
                                    if (textViewCurrentPage != null) {
                                        textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d___processing___),
                                                showNum));
                                    }
                                } else if (showNum == numPage - 1) {
                                    if (textViewCurrentPage != null) {
                                        textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d___processing___),
                                                showNum));
                                    }
                                } else {
                                    if (textViewCurrentPage != null) {
                                        textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d__amp___d___processing___),
                                                showNum - 1, showNum));
                                    }
                                }
                            }
                        }

                        // i - 4 is the content page index for the newly shown spread.
                        updateForAddButton(showNum - 2);
                    }
                });

                // set OnTouch
                mPageFlipView.setOnTouchListener(this);
                // Index 0 puts the book beneath the selection highlight, which onSingleTapUp
                // inserts at index 1.
                frameLayout.addView(mPageFlipView, 0);

                // These icon listeners are replaced on every build; actionLayoutChangeLeft/Right
                // ignore clicks while a photo highlight is visible.
                imageLayoutChangeLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionLayoutChangeLeft();
                    }
                });

                imageLayoutChangeRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionLayoutChangeRight();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        }
    }

    /**
     * Only for completed books: asks the engine which of the two pages at content index pageNumber
     * are empty. An empty page gets a visible add button and hides the edit bar and that side's
     * layout icon. A filled page hides the add button, clears its listener and shows the layout
     * icon.
     */
    private void updateForAddButton(int pageNumber) {
        final CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        Log.i(TAG, "updateForAddButton: status = " + ixriTra.getCurrentStatus());
        // For books still processing, the add buttons and icons keep whatever state they had.
        if (ixriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
            final int pageNo = pageNumber;
            // Two flags: index 0 for the left page, index 1 for the right page of the spread.
            boolean[] results = IxriTraUiEngine.getInstance().isPageEmpty(activity, ixriTra, pageNo);
            View view;
            view = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdButtonAddLayoutLeft());
            if (view != null) {
                // The listener captures the final local pageNo, so a later page turn does not
                // change which page this button adds to.
                if (results[0]) {
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Left page of the spread is content index pageNo; the right page
                            // below uses pageNo + 1.
                            IxriTraUiEngine.getInstance().addPhoto(activity, ixriTra, pageNo);
                            Log.i(TAG, "onClick: pageNo: " + pageNo);
                        }
                    });
                    if (frmEditPageButton != null) {
                        frmEditPageButton.setVisibility(View.GONE);
                    }
                    if (imageLayoutChangeLeft != null) {
                        imageLayoutChangeLeft.setVisibility(View.GONE);
                    }
                } else {
                    view.setVisibility(View.GONE);
                    view.setOnClickListener(null);
                    if (imageLayoutChangeLeft != null) {
                        imageLayoutChangeLeft.setVisibility(View.VISIBLE);
                    }
                }
            }

            view = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdButtonAddLayoutRight());
            if (view != null) {
                if (results[1]) {
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Right page of the spread is the next content index after the left
                            // one.
                            IxriTraUiEngine.getInstance().addPhoto(activity, ixriTra, pageNo + 1);
                            Log.i(TAG, "onClick: pageNo + 1: " + pageNo + "1");
                        }
                    });
                    if (frmEditPageButton != null) {
                        frmEditPageButton.setVisibility(View.GONE);
                    }
                    if (imageLayoutChangeRight != null) {
                        imageLayoutChangeRight.setVisibility(View.GONE);
                    }
                } else {
                    view.setVisibility(View.GONE);
                    view.setOnClickListener(null);
                    if (imageLayoutChangeRight != null) {
                        imageLayoutChangeRight.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Returning true from onDown lets the GestureDetector keep tracking this gesture, so
     * single-tap and fling callbacks can follow.
     */
    @Override
    public boolean onDown(MotionEvent motionEvent) {
        Log.i(TAG, "onDown: ");
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
        Log.i(TAG, "onShowPress: ");
    }

    /**
     * Hit-tests the tap against the photos of the current spread and, for completed books, shows a
     * highlight over the photo that was hit and the edit bar. Always returns true, consuming the
     * tap.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {

        // Normalizes the tap to 0..1 of the book view, the coordinate space that removeMedia and
        // the returned RectF use.
        float x = motionEvent.getX() / mPageFlipView.getWidth();
        float y = motionEvent.getY() / mPageFlipView.getHeight();

        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();

        Log.i(TAG, "onSingleTapUp: status = " + ixriTra.getCurrentStatus() + ", pageNo:" + pageNo);
        if (ixriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
            // Despite the name, this call's result is only used to locate a photo; the actual
            // removal happens later in deletePhoto through onRemoveMediaConfirmed.
            selectedPhotoResult = IxriTraUiEngine.getInstance().removeMedia(x, y, activity, ixriTra, pageNo - 4);
            Log.i(TAG, "onSingleTapUp: result.legnth: " + (selectedPhotoResult == null ? "0" : selectedPhotoResult.length));
            // At least the rect and the path are needed here; deletePhoto additionally reads index
            // 2.
            if (selectedPhotoResult != null && selectedPhotoResult.length >= 2) {
                RectF rect = (RectF) selectedPhotoResult[0];
                Log.i(TAG, "onSingleTapUp: selectedPhotoResult[1]: " + selectedPhotoResult[1]);
                // The highlight view is created once and reused. Re-adding it at index 1 keeps it
                // directly above the book at index 0 and below the other overlays.
                if (selectedPhotoBGView == null) {
                    selectedPhotoBGView = new View(activity);
                    selectedPhotoBGView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    if (frameLayout != null) {
                        frameLayout.addView(selectedPhotoBGView, 1);
                    }

                } else {
                    if (frameLayout != null) {
                        frameLayout.removeView(selectedPhotoBGView);
                        frameLayout.addView(selectedPhotoBGView, 1);
                    }
                }
                // The layout params are edited in place. The rect is scaled back to pixels and
                // padded: margins are 3 px up and to the left, size is 5 px larger. For example,
                // rect.left 0.25 on a 1000 px view gives a left margin of 247.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) selectedPhotoBGView.getLayoutParams();
                layoutParams.setMargins((int) (rect.left * mPageFlipView.getWidth()) - 3,
                        (int) (rect.top * mPageFlipView.getHeight()) - 3,
                        0, 0);
                layoutParams.width = (int) (rect.width() * mPageFlipView.getWidth()) + 5;
                layoutParams.height = (int) (rect.height() * mPageFlipView.getHeight() + 5);
                selectedPhotoBGView.setBackground(ContextCompat.getDrawable(activity, idSelectedPhotoBg));
                selectedPhotoBGView.setVisibility(View.VISIBLE);

                if (frmEditPageButton != null) {
                    frmEditPageButton.setVisibility(View.VISIBLE);
                }
                if (frmLayoutChangeButton != null) {
                    frmLayoutChangeButton.setVisibility(View.GONE);
                }

                // Tapping the highlight deselects the photo: it hides the highlight and the edit
                // bar and brings back the layout-change buttons.
                selectedPhotoBGView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedPhotoBGView.setVisibility(View.GONE);
                        if (frmEditPageButton != null) {
                            frmEditPageButton.setVisibility(View.GONE);
                        }
                        if (frmLayoutChangeButton != null) {
                            frmLayoutChangeButton.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // Delete acts only while the highlight is visible, so a stale listener after
                // deselection does nothing.
                if (imageDelete != null) {
                    imageDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (selectedPhotoBGView.getVisibility() == View.VISIBLE)
                                deletePhoto();
                            else
                                Log.i(TAG, "onClick: no selected photo!");
                        }
                    });
                }
                if (imageRotation != null)
                    imageRotation.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ImageViewUtils.showToast(activity, "rotation photo is not implemented yet!");
                        }
                    });
            } else {
                Log.i(TAG, "onSingleTapUp: somethings wrong!! selectedPhotoResult: " + selectedPhotoResult);
            }

        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        Log.i(TAG, "onLongPress: ");
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        return true;
    }

    /**
     * Handles only mostly vertical flings. It fades a white overlay in, asks the engine to replace
     * the photo under the fling start, and refreshes the book once both the fade and the
     * replacement have finished. It then fades the overlay out. Returns false.
     */
    @Override
    public boolean onFling(final MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        pageNo = mPageFlipView.getPageNo();
        Log.d(TAG, "onFling: " + v + " " + v1 + " " + pageNo);
        // v and v1 are the horizontal and vertical velocities; horizontal flings skip this block.
        if (Math.abs(v) < Math.abs(v1)) {
            // Uses the starting point of the fling, normalized to the view, to pick the photo.
            float x = motionEvent.getX() / mPageFlipView.getWidth();
            float y = motionEvent.getY() / mPageFlipView.getHeight();
            // bs[0] marks the fade-in finished and bs[1] marks the engine's first callback run;
            // onReplace proceeds only when both are true, in whichever order they arrive.
            final boolean[] bs = new boolean[]{false, false};
            // Runs after the refreshed page has drawn: hides the spinner and fades the white
            // overlay back out from 255 to 0.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (progressBarPageLoading != null) {
                        progressBarPageLoading.setVisibility(View.GONE);
                    }
                    ValueAnimator valueAnimator1 = createAnimation(255, 0);
                    valueAnimator1.start();
                }
            };
            // Fade-in of the white overlay from transparent to opaque over 500 ms.
            final ValueAnimator valueAnimator = createAnimation(0, 255);
            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Synchronizing on bs makes setting a flag and checking both flags one step,
                    // in case the engine's callback runs off the UI thread.
                    synchronized (bs) {
                        bs[0] = true;
                        if (!bs[1]) {
                            if (progressBarPageLoading != null) {
                                progressBarPageLoading.setVisibility(View.VISIBLE);
                            }
                        }
                        // If the replacement has not reported yet, the spinner stays visible until
                        // onReplace's runnable hides it.
                        onReplace(bs, runnable);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            valueAnimator.start();
            final CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
            // Content index pageNo - 4 and the normalized start point locate the photo. The last
            // argument is true when the fling moves downward (positive vertical velocity).
            IxriTraUiEngine.getInstance().replaceMedia(x, y, activity, ixriTra, pageNo - 4, new Runnable() {
                @Override
                public void run() {
                    synchronized (bs) {
                        bs[1] = true;
                        onReplace(bs, runnable);
                    }
                }
            }, new Runnable() {
                // Second engine callback: cancels the fade and clears the overlay on the UI
                // thread.
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "run: ++++");
                            // Cancelling a running animator also calls onAnimationEnd, which may
                            // show the spinner, so the spinner is hidden after this line, not
                            // before it.
                            valueAnimator.cancel();
                            // 0xffffff has a zero alpha byte, so the background becomes fully
                            // transparent.
                            mPageFlipView.setBackgroundColor(0xffffff);
                            if (progressBarPageLoading != null) {
                                progressBarPageLoading.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }, v1 > 0);
        }
        return false;
    }

    /**
     * Builds a 500 ms animator whose value is used as the alpha of a white background on the book
     * view. Callers start it themselves.
     */
    private ValueAnimator createAnimation(int startValue, int endValue) {
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setIntValues(startValue, endValue);
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                // Formats the value as the alpha byte of #AARRGGBB with white RGB; for example,
                // 128 gives #80ffffff, half-transparent white.
                mPageFlipView.setBackgroundColor(Color.parseColor(String.format("#%02xffffff", valueAnimator.getAnimatedValue())));
            }
        });
        return valueAnimator;
    }

    /**
     * Does nothing until both flags are set. Then it registers a one-shot draw-frame callback and
     * refreshes the pages, so the fade-out runnable starts only after the replaced page has drawn.
     */
    private void onReplace(boolean[] bs, final Runnable runnable) {
        if (bs[0] && bs[1]) {
            mPageFlipView.setOnDrawFrameCallBack(new PageFlipView.OnDrawFrameCallBack() {
                @Override
                public void onDrawFrame() {
                    activity.runOnUiThread(runnable);
                    // Clearing the callback inside itself makes it fire for one frame only.
                    mPageFlipView.setOnDrawFrameCallBack(null);
                }
            });
            mPageFlipView.refreshPages();
            Log.i(TAG, "onReplace: ");
        }
    }

    /**
     * Every touch on the book goes through the GestureDetector; its result decides whether the
     * touch is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    public void onPause() {

    }

    /**
     * Registers this screen as the engine's update listener. Each update is compared with the
     * snapshot, and the snapshot is then refreshed whether or not the UI changed.
     */
    public void onResume() {
        IxriTraUiEngine.getInstance().setCallback(new IxriTraUiEngine.OnCollectionUpdateCallback() {
            @Override
            public void onCollectionUpdated(CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection) {
                Log.d(TAG, "onCollectionUpdated: +");
                // Only a difference from lastCollection, or a new last-update value for the
                // current page, leads to a UI rebuild.
                if (needToUpdateUi(collection.getIxriTra())) {
                    Log.d(TAG, "onCollectionUpdated: ++");
                    updateIxriTra();
                    Log.d(TAG, "onCollectionUpdated: --");
                }
                // Always refreshed, so the next update is compared with the latest state, not the
                // one from the last rebuild.
                updateLastCollection(collection.getIxriTra());
                Log.d(TAG, "onCollectionUpdated: -");
            }
        });
    }

    /**
     * Posts to the UI thread because engine callbacks may arrive on other threads. Re-runs
     * createPageFlipView when the page total differs from maxPages, and enables textContinue only
     * for completed books.
     */
    private void updateIxriTra() {
        Log.d(TAG, "updateIxriTra: ");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CollectionMediaDescriptorDatabase.IxriTra collection = IxriTraUiEngine.getInstance().getIxriTra();

                if (collection != null) {
                    // Page total here is 4 plus the page count; maxPages is set in
                    // createPageFlipView to 2 plus the page count.
                    long maxPageNow = 4;
                    if (collection.getNumberOfPages() != null) {
                        maxPageNow = 4 + collection.getNumberOfPages();
                    }
                    // createPageFlipView refreshes the existing book in place when it is already
                    // in the frame, so this path keeps the current page rather than resetting it.
                    if (maxPages != maxPageNow) {
                        createPageFlipView(IxriTraViewV4.this.pageNo);
                    }
                    if (textContinue != null) {
                        if (collection.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                            textContinue.setEnabled(true);
                        } else {
                            textContinue.setEnabled(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * For RESULT_OK with paths, it either adds the photos or replaces the selected one with the
     * first path. It then runs a one-second white flash that refreshes the book at the current
     * page partway through.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: ");

        // Checked before the result code, so this toast shows even when the picker was cancelled.
        if (requestCode == REQUEST_CODE_ADD_PHOTO_FOR_NEW_PAGE) {
            ImageViewUtils.showToast(activity, "adding page is not implemented yet!");
        } else if (resultCode == AppCompatActivity.RESULT_OK) {
            String[] result = IxriTraUiEngine.getInstance().getAdapter().getPathList(data);
            if (result != null && result.length > 0) {

                for (String path : result) {
                    Log.i(TAG, "onActivityResult: path: " + path);
                }

                // Adding photos updates the add buttons at the current content index. Any other
                // request code replaces the selected media with only the first path.
                if (requestCode == IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS) {
                    IxriTraUiEngine.getInstance().onAddPhoto(activity, result, new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                    updateForAddButton(pageNo - 4);
                    Log.i(TAG, "onActivityResult: pageNo - 4: " + (pageNo - 4));
                } else {
                    IxriTraUiEngine.getInstance().updateReplaceMedia(activity, result[0]);
                }
                // Values 0 → 255 → 0 over 1000 ms: white overlay rises, peaks and clears, hiding
                // the page refresh.
                ValueAnimator valueAnimator = new ValueAnimator();
                valueAnimator.setIntValues(0, 255, 0);
                valueAnimator.setDuration(1000);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    private boolean mid = false;

                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        Log.d(TAG, "onActivityResult: onAnimationUpdate: " + valueAnimator.getAnimatedFraction());
                        // The mid flag makes the refresh happen once, after 30% of the animation,
                        // while the overlay is still rising toward full white.
                        if (valueAnimator.getAnimatedFraction() > 0.3 && !mid) {
                            mPageFlipView.setPageNo(pageNo);
                            Log.i(TAG, "onActivityResult: onAnimationUpdate: pageNo: " + pageNo);
                            mPageFlipView.refreshPages();
                            mid = true;
                        }
                        // Same alpha-on-white formatting as createAnimation.
                        mPageFlipView.setBackgroundColor(Color.parseColor(String.format("#%02xffffff", valueAnimator.getAnimatedValue())));
                    }
                });
                valueAnimator.start();
            }
        }
    }

    /**
     * Rounds up when halving; for example, 5 pages give 3 and 4 pages give 2.
     */
    private int getLayoutNumber(int pageCount) {
        return (pageCount + 1) / 2;
    }

    /**
     * Copies the five compared fields into the snapshot instead of keeping the reference, so later
     * changes to the engine's object show up as differences. A null argument leaves the snapshot
     * unchanged.
     */
    private void updateLastCollection(CollectionMediaDescriptorDatabase.IxriTra ixriTra) {
        if (ixriTra != null) {
            lastCollection.setIxriTraId(ixriTra.getIxriTraId());
            lastCollection.setCurrentStatus(ixriTra.getCurrentStatus());
            lastCollection.setNumberOfPages(ixriTra.getNumberOfPages());
            lastCollection.setTitle(ixriTra.getTitle());
            lastCollection.setSubtitle(ixriTra.getSubtitle());

            // Uses the displayed page index pageNo - 2, the same index that needToUpdateUi
            // queries.
            lastUpdateTimeForCurrentPage = IxriTraUiEngine.getInstance().getMaxLastUpdate(activity, ixriTra.getIxriTraId(), pageNo - 2);
        }
    }

    /**
     * True on the first field that differs. A field counts only when the new value is non-null and
     * the snapshot's value is null or unequal, so a value turning null never triggers an update.
     * Falls back to comparing the current page's last-update value.
     */
    private boolean needToUpdateUi(CollectionMediaDescriptorDatabase.IxriTra collection) {
        // Example: snapshot id null and incoming id non-null returns true here; both null falls
        // through to the next check.
        if (collection.getIxriTraId() != null && (lastCollection.getIxriTraId() == null || !lastCollection.getIxriTraId().equals(collection.getIxriTraId()))) {
            Log.d(TAG, "needToUpdateUi: 00");
            return true;
        }
        if (collection.getCurrentStatus() != null && (lastCollection.getCurrentStatus() == null || !lastCollection.getCurrentStatus().equals(collection.getCurrentStatus()))) {
            Log.d(TAG, "needToUpdateUi: 01");
            return true;
        }
        if (collection.getNumberOfPages() != null && (lastCollection.getNumberOfPages() == null || !lastCollection.getNumberOfPages().equals(collection.getNumberOfPages()))) {
            Log.d(TAG, "needToUpdateUi: 02");
            return true;
        }
        if (collection.getTitle() != null && (lastCollection.getTitle() == null || !lastCollection.getTitle().equals(collection.getTitle()))) {
            Log.d(TAG, "needToUpdateUi: 04");
            return true;
        }
        if (collection.getSubtitle() != null && (lastCollection.getSubtitle() == null || !lastCollection.getSubtitle().equals(collection.getSubtitle()))) {
            Log.d(TAG, "needToUpdateUi: 05");
            return true;
        }
        // Catches edits within the current page that leave all five summary fields unchanged.
        long lastTime = IxriTraUiEngine.getInstance().getMaxLastUpdate(activity, collection.getIxriTraId(), pageNo - 2);
        Log.d(TAG, "needToUpdateUi: " + lastTime + " " + lastUpdateTimeForCurrentPage);
        if (lastTime != lastUpdateTimeForCurrentPage) {
            Log.d(TAG, "needToUpdateUi: 06");
            return true;
        }

        return false;
    }

    /**
     * Chooses the side by comparing the touch x with half the view width (integer division). A
     * touch exactly at the middle counts as left.
     */
    private void changeLayout(MotionEvent motionEvent) {
        Log.i(TAG, "changeLayout: motionEvent.getX(): " + motionEvent.getX() + ", mPageFlipView.getWidth(): " + mPageFlipView.getWidth());
        Log.i(TAG, "changeLayout: mPageFlipView.getPageNo(): " + mPageFlipView.getPageNo() + ", pageNo: " + pageNo);
        singleTapped = true;
        // Left half switches the left page's alternative layout, the right half the right page's;
        // the book is then redrawn.
        if (motionEvent.getX() <= mPageFlipView.getWidth() / 2) {
            // left touched
            IxriTraUiEngine.getInstance().updateAlternative(activity, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNo - 4, new boolean[]{true, false});
            mPageFlipView.refreshPages();
        } else {
            // right touched
            IxriTraUiEngine.getInstance().updateAlternative(activity, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNo - 4, new boolean[]{false, true});
            mPageFlipView.refreshPages();
        }
    }

    /**
     * Same engine call as the touch version, with the side given directly; used by
     * actionLayoutChangeLeft/Right.
     */
    private void changeLayout(boolean isLeft) {
        Log.i(TAG, "changeLayout: isLeftPage: " + isLeft);
        Log.i(TAG, "changeLayout: mPageFlipView.getPageNo(): " + mPageFlipView.getPageNo() + ", pageNo: " + pageNo);
        singleTapped = true;
        if (isLeft) {
            // left touched
            IxriTraUiEngine.getInstance().updateAlternative(activity, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNo - 4, new boolean[]{true, false});
            mPageFlipView.refreshPages();
        } else {
            // right touched
            IxriTraUiEngine.getInstance().updateAlternative(activity, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNo - 4, new boolean[]{false, true});
            mPageFlipView.refreshPages();
        }
    }

    /**
     * Deletes the highlighted photo using the id at selectedPhotoResult[2] and content index
     * pageNo - 4. It then refreshes the book, clears the selection UI and rechecks the add
     * buttons.
     */
    private void deletePhoto() {
        Log.i(TAG, "deletePhoto: pageNo - 4: " + (pageNo - 4));
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = IxriTraUiEngine.getInstance().getIxriTra();
        // Requires a path at index 1 before reading the Long at index 2; a null result only logs.
        if (selectedPhotoResult != null && selectedPhotoResult[1] != null) {
            IxriTraUiEngine.getInstance().onRemoveMediaConfirmed((Long) selectedPhotoResult[2], activity, ixriTra, pageNo - 4);

            mPageFlipView.refreshPages();
            selectedPhotoBGView.setVisibility(View.GONE);
            if (frmEditPageButton != null) {
                frmEditPageButton.setVisibility(View.GONE);
            }
            if (frmLayoutChangeButton != null) {
                frmLayoutChangeButton.setVisibility(View.VISIBLE);
            }
            // Re-registers this object as the book's touch listener after the selection UI is
            // closed.
            mPageFlipView.setOnTouchListener(this);
            // The add-button check runs 200 ms later on the view's message queue, not straight
            // after the refresh.
            mPageFlipView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateForAddButton(pageNo - 4);
                }
            }, 200);
        } else {
            Log.i(TAG, "deletePhoto: selectedPhotoResult is null!");
        }
    }

    /**
     * Returns the selected photo's path from index 1 as a string, or null when nothing has been
     * selected.
     */
    public String getSelectedPhotoPath() {
        String result = null;
        if (selectedPhotoResult != null && selectedPhotoResult[1] != null) {
            result = selectedPhotoResult[1].toString();
        }
        Log.i(TAG, "getSelectedPhotoPath: result: " + result);
        return result;
    }

    /**
     * Ignored while a photo highlight is showing, so the layout cannot change under a selected
     * photo.
     */
    public void actionLayoutChangeLeft() {
        Log.i(TAG, "actionLayoutChangeLeft: ");
        if (selectedPhotoBGView == null ||
                selectedPhotoBGView != null && selectedPhotoBGView.getVisibility() == View.GONE) {
            changeLayout(true);
        }
    }

    /**
     * Same visibility rule as the left action, switching the right page's layout.
     */
    public void actionLayoutChangeRight() {
        Log.i(TAG, "actionLayoutChangeRight: ");
        if (selectedPhotoBGView == null ||
                selectedPhotoBGView != null && selectedPhotoBGView.getVisibility() == View.GONE) {
            changeLayout(false);
        }
    }
}

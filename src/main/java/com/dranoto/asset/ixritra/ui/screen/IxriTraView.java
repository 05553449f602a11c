/*
 * Runs a landscape page-flipping screen inside an AppCompatActivity. It finds views through the
 * engine's resource store and builds a PageFlipView whose adapter wraps the engine's current
 * IxriTra. It keeps the page label, table-top drawable and add/delete buttons matched to the page
 * on show. Touches reach the flip view through this object's onTouch, which feeds a
 * GestureDetector whose callbacks drive page dragging, media replacement on vertical flings, media
 * removal on long press and alternative switching on taps. The shared state is pageNo, the flip
 * view, its adapter and a copy of the last seen collection, which is used to skip rebuilds that
 * aren't needed. onCreateLandScape must run first; onResume and onPause then register and clear
 * the engine's update callback, and the host forwards onActivityResult.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.view.PageFlipView;

/**
 * One instance serves as both the gesture listener and the flip view's touch listener, so the flip
 * view must keep it registered through setOnTouchListener(this) for any gesture to arrive;
 * onRemoveCancel registers it again after a removal prompt.
 */
public class IxriTraView implements GestureDetector.OnGestureListener, View.OnTouchListener {
    private static final String TAG = IxriTraView.class.getCanonicalName();
    /**
     * Created when the flip view is built; when the flip view already exists it is reused, and
     * setIxriTra swaps in the latest collection.
     */
    private IxriTraPageAdapterV3 pageAdapter;
    private PageFlipView mPageFlipView;
    private ImageView imageView;
    private TextView textViewCurrentPage;
    private ProgressBar progressBarPageLoading;
    private FrameLayout frameLayout;
    private TextView textLoading;
    private TextView textContinue;

    /**
     * Set to two plus the collection's page count when the flip view is built; updateIxriTra
     * compares it with four plus the page count to decide whether to call createPageFlipView.
     */
    private int maxPages;

    private GestureDetector mGestureDetector;
    /**
     * Flip-view page index, 1 being the cover. Labels use pageNo - 2 and engine calls mostly use
     * pageNo - 4, so pageNo 6 gives label position 4 (pages 3 & 4) and engine index 2.
     */
    private int pageNo = 1;
    /**
     * Set by onSingleTapUp and cleared by onDown; onTouch reads it on ACTION_UP so that a tap does
     * not also finish a page drag through onFingerUp.
     */
    private boolean singleTapped = false;
    /**
     * Copy of the last collection seen, filled field by field in updateLastCollection;
     * needToUpdateUi compares each incoming update with it. It starts empty, so the first update
     * that has a non-null id counts as a change.
     */
    private CollectionMediaDescriptorDatabase.IxriTra lastIxriTra = new CollectionMediaDescriptorDatabase.IxriTra();
    /**
     * Engine's highest last-update value for the current page, stored along with the copy; any
     * change to it makes needToUpdateUi report true.
     */
    private long lastUpdateTimeForCurrentPage;

    private AppCompatActivity activity;

    public IxriTraView(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Finds the views, places a centred loading text in the frame, wires the two layout-change
     * buttons, and then posts the rest of the setup to the UI thread.
     */
    public void onCreateLandScape() {
        this.lastUpdateTimeForCurrentPage = 0L;
        Log.d(TAG, "onCreateLandScape: ");
        imageView = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdImageBackground());
        progressBarPageLoading = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdProgressBarPageLoading());
        textViewCurrentPage = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdTextCurrentPage());
        frameLayout = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdFrameIxriTra());
        textLoading = new TextView(activity);
        textLoading.setTextAppearance(activity, android.R.style.TextAppearance_Large);
        textLoading.setText(R.string.txt_loading_please_wait___);
        textLoading.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Index 0 puts the loading text beneath the frame's other children; createPageFlipView
        // removes it again on every call.
        frameLayout.addView(textLoading, 0, params);
        textContinue = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdTextContinue());

        TextView textView = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdButtonChangeLeftLayout());
        // Both layout-change buttons are optional in the layout, so each one is wired only when
        // findViewById returns a view.
        if(textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The boolean pair picks the left or the right half of the spread, and pageNo
                    // - 4 turns the flip page into the engine index; refreshPages then redraws so
                    // the new alternative shows.
                    IxriTraUiEngine.getInstance().updateAlternative(activity, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNo - 4, new boolean[]{true, false});
                    mPageFlipView.refreshPages();
                }
            });
        }
        textView = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdButtonChangeRightLayout());
        if(textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IxriTraUiEngine.getInstance().updateAlternative(activity, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNo - 4, new boolean[]{false, true});
                    mPageFlipView.refreshPages();
                }
            });
        }

        // Posted to the UI thread: builds the flip view at the cover, creates the gesture detector
        // that onTouch relies on, installs the toolbar with up navigation, then refreshes and
        // records the collection.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createPageFlipView(1);
                mGestureDetector = new GestureDetector(activity, IxriTraView.this);
                Toolbar toolbar = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdToolbar());
                activity.setSupportActionBar(toolbar);
                ActionBar actionBar = activity.getSupportActionBar();
                Log.d(TAG, "onCreate: " + actionBar);
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
                // updateIxriTra posts once more; the collection is recorded after it, so later
                // engine callbacks are compared against this starting state.
                updateIxriTra();
                CollectionMediaDescriptorDatabase.IxriTra collection = IxriTraUiEngine.getInstance().getIxriTra();
                updateLastCollection(collection);
            }
        });
    }

    /**
     * Two paths. If the flip view is already in the frame, it is refreshed in place: the adapter
     * gets the latest collection, and the background, label and add buttons follow pageNo;
     * maxPages is left unchanged. Otherwise a new adapter and flip view are built at the requested
     * page and added to the frame.
     */
    private void createPageFlipView(int pageNo) {
        Log.d(TAG, "createPageFlipView: ++" + " pageNo: " + pageNo);
        this.pageNo = pageNo;
        frameLayout.removeView(textLoading);
        // indexOfChild returns -1 while mPageFlipView is null or not yet added, which sends the
        // first call down the build path.
        int indexOfChild = frameLayout.indexOfChild(mPageFlipView);
        Log.d(TAG, "createPageFlipView: indexOfChild: " + indexOfChild);
        if(indexOfChild >= 0) {
            CollectionMediaDescriptorDatabase.IxriTra collection = IxriTraUiEngine.getInstance().getIxriTra();
            pageAdapter.setIxriTra(collection);
            mPageFlipView.refreshPages();
            // A null page count counts as zero.
            long numberOfPages = (collection.getNumberOfPages() != null) ? collection.getNumberOfPages() : 0;
            if(imageView != null) {
                // Pages 1 and 2, the cover and the page facing it, use the level-0 table-top
                // drawable; every later page uses the normal one.
                if (pageNo <= 2) {
                    imageView.setImageResource(IxriTraUiEngine.getInstance().getResourceStore().getDrawableTableTopLevel0());
                } else {
                    imageView.setImageResource(IxriTraUiEngine.getInstance().getResourceStore().getDrawableTableTopNormal());
                }
            }
            progressBarPageLoading.setVisibility(View.GONE);
            if(pageNo == 1) {
                textViewCurrentPage.setText(String.format("Cover"));
            } else {
                // px counts spreads past the cover; the total shown is numberOfPages - 1.
                int px = pageNo - 2;
                // For COMPLETED collections: px 1 shows page 1 alone, px beyond numberOfPages - 2
                // shows the last page alone, and other values show px - 1 & px. With 10 pages the
                // total is 9: px 4 reads pages 3 & 4 of 9, and px 9 reads page 9 of 9.
                if (collection.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                    if (px == 1)
                        textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d____d), 1, numberOfPages - 1));
                    else if (px > (numberOfPages - 2))
                        textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d____d), numberOfPages - 1, numberOfPages - 1));
                    else
                        textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d__amp___d____d), px - 1, px, numberOfPages - 1));
                } else {
                    // While processing, a px past numberOfPages - 1 has no page yet, so the
                    // spinner and the processing text are shown. With 5 pages, px 5 shows
                    // processing.
                    if (px > numberOfPages - 1) {
                        progressBarPageLoading.setVisibility(View.VISIBLE);
                        textViewCurrentPage.setText(activity.getString(R.string.txt_processing___));
                    } else if (px == 1)
                        textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d___processing___), 1, numberOfPages - 1));
                    else if (px == numberOfPages - 1)
                        textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d___processing___), numberOfPages - 1, numberOfPages - 1));
                    else
                        textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d__amp___d___processing___, px - 1, px, numberOfPages - 1)));
                }
                // px - 2 equals pageNo - 4, the engine index that the add buttons act on.
                updateForAddButton(px - 2);
            }
            // The existing flip view stays in place, so maxPages is not recomputed on this path.
            return;
        }
        frameLayout.removeView(mPageFlipView);
        try{
            textViewCurrentPage.setText(String.format("Cover"));
        } catch (Throwable t) {
            t.printStackTrace();
        }
        CollectionMediaDescriptorDatabase.IxriTra collection = IxriTraUiEngine.getInstance().getIxriTra();
        // With no collection nothing is built, and the loading text has already been removed.
        if(collection == null) return;
        try {
            Log.d(TAG, "createPageFlipView: collection.getNumberOfPages(): " + collection.getNumberOfPages());
            // Two slots are added to the page count: 10 pages give a maxPages of 12.
            maxPages = (collection.getNumberOfPages() != null) ? 2 + collection.getNumberOfPages().intValue() : 2;
            pageAdapter = new IxriTraPageAdapterV3(collection);
            mPageFlipView =  new PageFlipView(activity, pageAdapter, pageNo);
            // The flip view reports the page it settled on after a flip, and updatePage redraws
            // the label and buttons for it.
            mPageFlipView.setCallBack(new PageFlipView.OnEndDrawingCallBack() {
                @Override
                public void onEndDrawing(int page) {
                    updatePage(page);
                }
            });
            mPageFlipView.setOnTouchListener(this);
            // Index 0 places the flip view beneath the frame's other children.
            frameLayout.addView(mPageFlipView, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same label, background and button logic as the refresh path of createPageFlipView, for a
     * page reported by the flip view or by moveTo. Zero or negative pages are stored as the cover,
     * while the label checks use the raw page.
     */
    private void updatePage(int page) {
        this.pageNo = (page > 0) ? page : 1;
        CollectionMediaDescriptorDatabase.IxriTra collection = IxriTraUiEngine.getInstance().getIxriTra();
        long numberOfPages = (collection.getNumberOfPages() != null) ? collection.getNumberOfPages() : 0;
        Log.d(TAG, "createPageFlipView: onEndDrawing: " + page + " " + (numberOfPages + 2));
        if(imageView != null) {
            if (page <= 2) {
                imageView.setImageResource(IxriTraUiEngine.getInstance().getResourceStore().getDrawableTableTopLevel0());
            } else {
                imageView.setImageResource(IxriTraUiEngine.getInstance().getResourceStore().getDrawableTableTopNormal());
            }
        }
        progressBarPageLoading.setVisibility(View.GONE);
        // The cover has no page numbers and no add buttons, so the method returns before
        // updateForAddButton.
        if(page == 1) {
            textViewCurrentPage.setText(String.format("Cover"));
            return;
        }
        int px = page - 2;
        if(collection.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
            if(px == 1)
                textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d____d), 1, numberOfPages - 1));
            else if (px > (numberOfPages - 2))
                textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d____d), numberOfPages - 1, numberOfPages - 1));
            else
                textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d__amp___d____d), px - 1, px, numberOfPages - 1));
        } else {
            if(px > numberOfPages - 1){
                progressBarPageLoading.setVisibility(View.VISIBLE);
                textViewCurrentPage.setText(activity.getString(R.string.txt_processing___));
            } else if (px == 1)
                textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d___processing___), 1, numberOfPages - 1));
            else if(px == numberOfPages - 1)
                textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d___processing___), numberOfPages - 1, numberOfPages - 1));
            else
                textViewCurrentPage.setText(String.format(activity.getString(R.string.txt_page__d__amp___d___processing___, px - 1, px, numberOfPages - 1)));
        }
        // Passes the engine index, page - 4.
        updateForAddButton(px - 2);
    }

    /**
     * Acts only on COMPLETED collections; otherwise the three buttons keep whatever visibility and
     * listeners they already had. The engine reports which of the two pages at this index are
     * empty, and a button is shown for each empty side.
     */
    private void updateForAddButton(int pageNo) {
        CollectionMediaDescriptorDatabase.IxriTra collection = IxriTraUiEngine.getInstance().getIxriTra();
        long numberOfPages = collection.getNumberOfPages() != null ? collection.getNumberOfPages() : 0;
        Log.i(TAG, "updateForAddButton: status = " + collection.getCurrentStatus());
        if(collection.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
            // Two flags: [0] for the left page at pageNo, [1] for the right page at pageNo + 1.
            boolean[] empty = IxriTraUiEngine.getInstance().isPageEmpty(activity, collection, pageNo);
            View view = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdButtonAddLayoutLeft());
            if(view != null) {
                if (empty[0]) {
                    view.setVisibility(View.VISIBLE);
                    // The listener captures this call's collection and pageNo, so it acts on the
                    // spread that was showing when the buttons were last updated; every update
                    // replaces it.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IxriTraUiEngine.getInstance().addPhoto(activity, collection, pageNo);
                            Log.i(TAG, "onClick: pageNo: " + pageNo);
                        }
                    });
                } else {
                    view.setVisibility(View.GONE);
                    // Clearing the listener as well as hiding the view means a gone button keeps
                    // no stale page index.
                    view.setOnClickListener(null);
                }
            }
            view = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdButtonAddLayoutRight());
            if(view != null) {
                if (empty[1]) {
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IxriTraUiEngine.getInstance().addPhoto(activity, collection, pageNo + 1);
                            Log.i(TAG, "onClick: pageNo + 1: " + (pageNo + 1));
                        }
                    });
                } else {
                    view.setVisibility(View.GONE);
                    view.setOnClickListener(null);
                }
            }

            view = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdButtonDeletePageSpread());
            if(view != null) {
                // Both pages must be empty and numberOfPages - 1 must exceed 20: 22 pages passes
                // (21 > 20), 21 pages does not.
                if (empty[0] && empty[1] && (numberOfPages - 1 > 20)) {
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            (new AsyncTask<Void, Void, Void>(){

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    mPageFlipView.setBackgroundColor(Color.WHITE);
                                    progressBarPageLoading.setVisibility(View.VISIBLE);
                                }

                                @Override
                                protected Void doInBackground(Void... voids) {
                                    // Runs off the UI thread, so it must not touch views.
                                    IxriTraUiEngine.getInstance().deletePageSpread(activity, collection, pageNo);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    // The returned value is discarded; the adapter receives the
                                    // collection captured when the button was set up.
                                    IxriTraUiEngine.getInstance().getIxriTra();
                                    pageAdapter.setIxriTra(collection);
                                    mPageFlipView.refreshPages();
                                    progressBarPageLoading.setVisibility(View.GONE);
                                    // The label is worked out again from the field pageNo, which
                                    // holds the page last reported by the flip view.
                                    updatePage(IxriTraView.this.pageNo);
                                    mPageFlipView.setBackgroundColor(Color.TRANSPARENT);
                                    super.onPostExecute(aVoid);
                                }
                            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        }
                    });
                } else {
                    view.setVisibility(View.GONE);
                    view.setOnClickListener(null);
                }
            }
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Log.d(TAG, "onDown: ");
        singleTapped = false;
        mPageFlipView.onFingerDown(e.getX(), e.getY());
        return true;
    }

    @Override
    public boolean onFling(final MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        pageNo = mPageFlipView.getPageNo();
        Log.d(TAG, "onFling: " + velocityX + " " + velocityY + " " + pageNo);
        if(Math.abs(velocityX) < Math.abs(velocityY)){
            float x = e1.getX() / mPageFlipView.getWidth();
            float y = e1.getY() / mPageFlipView.getHeight();
            // The animator end callback and the engine callback both write this array and run
            // onReplace while holding its lock, so the check for both flags is never split.
            final boolean[] status = new boolean[]{false, false};
            // Run after the first frame drawn with the new media: hides the spinner and fades the
            // white overlay back out.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    progressBarPageLoading.setVisibility(View.GONE);
                    ValueAnimator animator = createAnimation(255, 0);
                    animator.start();
                }
            };
            // Fades a white overlay in over 500 ms so the replacement happens behind it.
            final ValueAnimator animator = createAnimation(0, 255);
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    synchronized (status) {
                        status[0] = true;
                        // The spinner appears only if the engine has not finished by the time the
                        // fade-in ends.
                        if(!status[1]) {
                            progressBarPageLoading.setVisibility(View.VISIBLE);
                        }
                        onReplace(status, runnable);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
            final CollectionMediaDescriptorDatabase.IxriTra collection = IxriTraUiEngine.getInstance().getIxriTra();
            // The first callback sets the engine-done flag; the second cancels the fade, makes the
            // background transparent and hides the spinner on the UI thread; the final flag is
            // velocityY > 0, the fling direction.
            IxriTraUiEngine.getInstance().replaceMedia(x, y, activity, collection, pageNo - 4, new Runnable() {
                @Override
                public void run() {
                    synchronized (status) {
                        status[1] = true;
                        onReplace(status, runnable);
                    }
                }
            },
            new Runnable() {
                @Override
                public void run() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "run: ++++");
                            animator.cancel();
                            // 0x00FFFFFF is white with zero alpha, that is, fully transparent.
                            mPageFlipView.setBackgroundColor(0x00FFFFFF);
                            progressBarPageLoading.setVisibility(View.GONE);


                        }
                    });

                }
            }, velocityY > 0);
        }
        return false;
    }

    /**
     * Animates an alpha byte from begin to end over 500 ms and paints the flip view's background
     * white with it; a value of 128 formats as #80ffffff.
     */
    private ValueAnimator createAnimation(int begin, int end) {
        ValueAnimator animator = new ValueAnimator();
        animator.setIntValues(begin, end);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPageFlipView.setBackgroundColor(Color.parseColor(String.format("#%02xffffff", animation.getAnimatedValue())));
            }
        });
        return animator;
    }

    /**
     * Acts only once both flags are set. It installs a one-shot draw callback and then refreshes,
     * so the next frame drawn posts the runnable to the UI thread; the fade-out therefore starts
     * only after the replaced media has been drawn.
     */
    private void onReplace(boolean[] status, Runnable runnable) {
        if(status[0] && status[1]) {
            mPageFlipView.setOnDrawFrameCallBack(new PageFlipView.OnDrawFrameCallBack() {
                @Override
                public void onDrawFrame() {
                    activity.runOnUiThread(runnable);
                    // Removing the callback keeps later frames from running the fade-out again.
                    mPageFlipView.setOnDrawFrameCallBack(null);
                }
            });
            mPageFlipView.refreshPages();
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.d(TAG, "onLongPress: ");
        float x = e.getX() / mPageFlipView.getWidth();
        float y = e.getY() / mPageFlipView.getHeight();
        final CollectionMediaDescriptorDatabase.IxriTra collection = IxriTraUiEngine.getInstance().getIxriTra();
        Log.i(TAG, "onLongPress: status = " + collection.getCurrentStatus());
        if(collection.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
            final Object[] result = IxriTraUiEngine.getInstance().removeMedia(x, y, activity, collection, pageNo - 4);
            if(result == null || result.length <= 2) return;
            RectF rect = (RectF) result[0];
            final View removeFrame = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdFrameRemove());
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) removeFrame.getLayoutParams();
            params.setMargins((int) (rect.left * mPageFlipView.getWidth()), (int) (rect.top * mPageFlipView.getHeight()), 0, 0);
            params.width = (int) (rect.width() * mPageFlipView.getWidth());
            params.height = (int) (rect.height() * mPageFlipView.getHeight());
            Button buttonRemove = activity.findViewById(IxriTraUiEngine.getInstance().getResourceStore().getIdButtonRemove());

            buttonRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On confirm, the Long from the result goes back to the engine, the pages
                    // redraw, the prompt closes and the add buttons are checked again for the same
                    // spread.
                    IxriTraUiEngine.getInstance().onRemoveMediaConfirmed((Long) result[2], activity, collection, pageNo - 4);
                    mPageFlipView.refreshPages();
                    onRemoveCancel(removeFrame);
                    updateForAddButton(pageNo - 4);
                }
            });

            removeFrame.setVisibility(View.VISIBLE);
            removeFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRemoveCancel(removeFrame);
                }
            });
            // While the prompt is open, gestures are turned off by removing the touch listener,
            // and a tap anywhere on the flip view closes the prompt instead.
            mPageFlipView.setOnTouchListener(null);
            mPageFlipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onRemoveCancel(removeFrame);
                }
            });
        }
    }

    /**
     * Undoes the prompt state set up by onLongPress: hides the frame, makes this object the touch
     * listener again and drops the click listener.
     */
    private void onRemoveCancel(View view) {
        view.setVisibility(View.GONE);
        mPageFlipView.setOnTouchListener(IxriTraView.this);
        mPageFlipView.setOnClickListener(null);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Log.d(TAG, "onScroll: ");
        try {
            mPageFlipView.onFingerMove(e2.getX(), e2.getY());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Log.d(TAG, "onShowPress: ");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d(TAG, "onSingleTapUp: " + e.getX() + " " + mPageFlipView.getWidth());
        Log.d(TAG, "onSingleTapUp: " + mPageFlipView.getPageNo());
        singleTapped = true;
        if(e.getX() <= (mPageFlipView.getWidth() / 2)){
            IxriTraUiEngine.getInstance().updateAlternative(activity, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNo - 4, new boolean[]{true, false});
            mPageFlipView.refreshPages();
        } else {
            IxriTraUiEngine.getInstance().updateAlternative(activity, IxriTraUiEngine.getInstance().getIxriTra().getIxriTraId(), pageNo - 4, new boolean[]{false, true});
            mPageFlipView.refreshPages();
        }
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Log.d(TAG, "onTouchEvent: " + singleTapped);
        boolean ret = mGestureDetector.onTouchEvent(event);
        if(event.getAction() == MotionEvent.ACTION_UP) {
            if(!singleTapped) {
                mPageFlipView.onFingerUp(event.getX(), event.getY());
            }
        }
        return ret;
    }

    public void onResume() {
        // Registers the engine callback that onPause clears. On each update the incoming
        // collection is compared with the copy, the view is refreshed if it differs, and the copy
        // is always renewed.
        IxriTraUiEngine.getInstance().setCallback(new IxriTraUiEngine.OnCollectionUpdateCallback() {
            @Override
            public void onCollectionUpdated(CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection) {
                Log.d(TAG, "onCollectionUpdated: +");
                if(needToUpdateUi(collection.getIxriTra())) {
                    Log.d(TAG, "onCollectionUpdated: ++");
                    updateIxriTra();
                    Log.d(TAG, "onCollectionUpdated: --");
                }
                // The copy is renewed even when nothing changed, so each comparison is made
                // against the latest update.
                updateLastCollection(collection.getIxriTra());
                Log.d(TAG, "onCollectionUpdated: -");
            }
        });
    }

    /**
     * Posts to the UI thread because engine callbacks may arrive on other threads. The expected
     * count is four plus the page count (14 for 10 pages); when maxPages differs,
     * createPageFlipView runs at the current pageNo. The continue text is enabled only for
     * COMPLETED collections.
     */
    private void updateIxriTra() {
        Log.d(TAG, "updateIxriTra: ");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CollectionMediaDescriptorDatabase.IxriTra collection = IxriTraUiEngine.getInstance().getIxriTra();
                if(collection != null) {
                    if (maxPages != ((collection.getNumberOfPages() != null) ? 4 + collection.getNumberOfPages() : 4)) {
                        createPageFlipView(pageNo);
                    }
                    if(textContinue != null) {
                        if (collection.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED)
                            textContinue.setEnabled(true);
                        else
                            textContinue.setEnabled(false);
                    }
                }
            }
        });
    }

    public void onPause() {
        // Clearing the callback stops engine updates from reaching the views while the activity is
        // paused.
        IxriTraUiEngine.getInstance().setCallback(null);
    }

    /**
     * Does nothing unless the engine's adapter extracts at least one media path from the result.
     * An add-photos request passes all the paths to the engine and rechecks the add buttons; any
     * other request code replaces media with the first path. A one-second white flash then covers
     * the refresh.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult: ");
        String[] mediaPathList = IxriTraUiEngine.getInstance().getAdapter().getPathList(data);
        if(mediaPathList != null && mediaPathList.length > 0) {
            if(requestCode == IxriTraUiEngine.REQUEST_CODE_ADD_PHOTOS) {
                IxriTraUiEngine.getInstance().onAddPhoto(activity, mediaPathList, new Runnable() {
                    @Override
                    public void run() {

                    }
                });
                updateForAddButton(pageNo - 4);
                Log.i(TAG, "onActivityResult: pageNo-4: " + (pageNo - 4));
            } else {
                IxriTraUiEngine.getInstance().updateReplaceMedia(activity, mediaPathList[0]);
            }
            ValueAnimator animator = new ValueAnimator();
            // Keyframes 0, 255, 0: the overlay becomes opaque and then clears again.
            animator.setIntValues(0, 255, 0);
            animator.setDuration(1000);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                // Per-animation flag so that the page is set and refreshed only once, the first
                // time the fraction passes 0.3 while the overlay is still rising.
                private boolean mid = false;
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Log.d(TAG, "onActivityResult: onAnimationUpdate: " + animation.getAnimatedFraction());
                    if(animation.getAnimatedFraction() > 0.3 && !mid) {
                        mPageFlipView.setPageNo(pageNo);
                        Log.i(TAG, "onActivityResult: onAnimationUpdate: pageNo: " + pageNo);
                        mPageFlipView.refreshPages();
                        mid = true;
                    }
                    mPageFlipView.setBackgroundColor(Color.parseColor(String.format("#%02xffffff", animation.getAnimatedValue())));
                }
            });
            animator.start();
        }
    }

    /**
     * Pairs pages into layouts by integer halving: pages 1 and 2 give 1, pages 3 and 4 give 2.
     */
    private int getLayoutNumber(int pageNo) {
        return (pageNo + 1) / 2;
    }

    /**
     * Copies id, status, page count, title and subtitle into the copy object, so it keeps these
     * values even if the passed object changes later. Also records the current page's last-update
     * value using pageNo - 2, the same index needToUpdateUi queries. A null collection is ignored.
     */
    private void updateLastCollection(CollectionMediaDescriptorDatabase.IxriTra collection) {
        if(collection != null) {
            lastIxriTra.setIxriTraId(collection.getIxriTraId());
            lastIxriTra.setCurrentStatus(collection.getCurrentStatus());
            lastIxriTra.setNumberOfPages(collection.getNumberOfPages());
            lastIxriTra.setTitle(collection.getTitle());
            lastIxriTra.setSubtitle(collection.getSubtitle());
            lastUpdateTimeForCurrentPage = IxriTraUiEngine.getInstance().getMaxLastUpdate(activity, collection.getIxriTraId(), pageNo - 2);
        }
    }

    /**
     * Returns true at the first difference among id, status, title and subtitle; a null incoming
     * field is skipped, so a field that turns null never counts as a change. The page count is not
     * compared. Last comes the engine's last-update value for the current page.
     */
    private boolean needToUpdateUi(CollectionMediaDescriptorDatabase.IxriTra collection) {
        if (collection.getIxriTraId() != null) {
            if (lastIxriTra.getIxriTraId() == null || !lastIxriTra.getIxriTraId().equals(collection.getIxriTraId())) {
                Log.d(TAG, "needToUpdateUi: 00");
                return true;
            }
        }
        if (collection.getCurrentStatus() != null) {
            if (lastIxriTra.getCurrentStatus() == null || !lastIxriTra.getCurrentStatus().equals(collection.getCurrentStatus())) {
                Log.d(TAG, "needToUpdateUi: 01");
                return true;
            }
        }
        if (collection.getTitle() != null) {
            if (lastIxriTra.getTitle() == null || !lastIxriTra.getTitle().equals(collection.getTitle())) {
                Log.d(TAG, "needToUpdateUi: 04");
                return true;
            }
        }
        if(collection.getSubtitle() != null) {
            if(lastIxriTra.getSubtitle() == null || !lastIxriTra.getSubtitle().equals(collection.getSubtitle())) {
                Log.d(TAG, "needToUpdateUi: 05");
                return true;
            }
        }
        long lastUpdateForCurrentPage = IxriTraUiEngine.getInstance().getMaxLastUpdate(activity, collection.getIxriTraId(), pageNo - 2);
        Log.d(TAG, "needToUpdateUi: " + lastUpdateForCurrentPage + " " + lastUpdateTimeForCurrentPage);
        if(lastUpdateForCurrentPage != lastUpdateTimeForCurrentPage) {
            Log.d(TAG, "needToUpdateUi: 06");
            return true;
        }
        return false;
    }

    public void moveTo(int index) {
        mPageFlipView.setPageNo(index + 4);
        updatePage(index + 4);
        mPageFlipView.refreshPages();
    }
}

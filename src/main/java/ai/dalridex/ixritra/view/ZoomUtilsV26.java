/*
 * Adds pinch, double-tap and drag zoom to a hierarchy of page views. prepareZoom installs a touch
 * listener on the source view that feeds every event to a ScaleGestureDetector and a
 * GestureDetector, and forwards selected events to the target view. A pinch or double tap runs
 * onStartZoom, which picks the page under the finger (plus a paired page when tagged), saves its
 * bounds and prepares its ancestors. onZoom and applyZoom then move and scale the page, and
 * checkBoundary clamps the pan. onComplete animates back, restores everything saved in the shared
 * ZoomState and resets it, which lets the next session pick a page.
 */
package ai.dalridex.ixritra.view;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.R;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static helpers and listeners. All per-session data lives in a ZoomState, so several
 * source views can each have their own.
 */
public class ZoomUtilsV26 {

    private final static String TAG = ZoomUtilsV26.class.getName();

    /**
     * Multiplier a double tap applies to the scale, subject to the same 1 to 8 clamp as pinching.
     */
    public static final float DOUBLE_TAP_SCALE_FACTOR = 2f;
    private static final int DURATION = 300;
    /**
     * Eases with exp((t - 1) * 8): t = 0 gives about 0.0003, t = 0.5 about 0.018, t = 0.9 about
     * 0.45 and t = 1 exactly 1, so more than half of the movement happens in the last tenth of the
     * run.
     */
    private static final TimeInterpolator INTERPOLATOR = new TimeInterpolator() {
        @Override
        public float getInterpolation(float input) {
            return (float) Math.exp((input - 1) * 8f);
        }
    };

    /**
     * Creates the ZoomState, wires the detectors to sourceView and returns the state for later
     * calls such as onComplete. targetView must be a ViewGroup, because onStartZoom casts it when
     * it searches for views with scrollViewId. childIds are tried in order to find the visible
     * container that defines each page's hit area. check turns on pan clamping. blockEditable and
     * pageEditScreen choose how taps reach targetView.
     */
    public static ZoomState prepareZoom(Context context, final View sourceView, final View targetView, final Callback callback, final int scrollViewId, final boolean check, final boolean blockEditable,
                                        final int[] childIds, final boolean pageEditScreen) {

        Log.i(TAG, "prepareZoom: ++");
        final ZoomState zoomState = new ZoomState();
        zoomState.sourceView = sourceView;
        zoomState.check = check;
        zoomState.callback = callback;
        // With redrawWhenZoomIn false, zooming leaves child visibility, backgrounds and images
        // untouched, but elevation and clipping are still changed.
        if (!ProductUtils.isIxriTraForSelectedProduct(context)) {
            zoomState.redrawWhenZoomIn = false;
        }

        // A pinch session works in three steps: begin picks the page, each step multiplies the
        // current scale, and the end clamps the pan and animates to the final state.
        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // While a long press is active the pinch is ignored, and events keep reaching
                // targetView through the touch listener.
                if (zoomState.onLongPressed) {
                    return true;
                }
                // Clearing onScroll stops the touch listener from forwarding the raw pinch events
                // to targetView.
                zoomState.onScroll = false;
                ZoomUtilsV26.onStartZoom(zoomState, targetView, callback, detector.getEventTime(), detector.getFocusX(), detector.getFocusY(), scrollViewId, childIds);
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (zoomState.onLongPressed) {
                    return true;
                }

                float scaleFactor = detector.getScaleFactor();

                // The scale stays within 1 to 8. At 3 with a factor of 4 the product 12 becomes 8,
                // and at 1 with a factor of 0.5 it stays 1. Each step applies at once, without
                // animation.
                zoomState.setScale(Math.min(Math.max(1f, zoomState.getScale() * scaleFactor), 8f));
                onZoom(zoomState, false);

                return true;
            }


            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Applies the last factor once more, then clamps the pan for the final scale and
                // animates into place.
                float scaleFactor = detector.getScaleFactor();
                zoomState.setScale(Math.min(Math.max(1f, (zoomState.getScale() * scaleFactor)), 8f));
                checkBoundary(zoomState);
                onZoom(zoomState, true);

            }
        });

        // With quick scale on, ScaleGestureDetector also zooms on a double tap followed by a
        // vertical drag.
        scaleGestureDetector.setQuickScaleEnabled(true);
        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            // Copy of the last single-tap-up event, kept so onSingleTapConfirmed can send it to
            // targetView once a double tap is ruled out.
            private MotionEvent onSingleTapUPMotionEvent;

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning only moves the page while a zoom is running and enlarged.
                // GestureDetector reports distance as previous minus current position, so
                // subtracting makes the page follow the finger: a drag 20 pixels to the right
                // gives distanceX -20, and the stored distanceX grows by 20.
                if (zoomState.onProgress && zoomState.getScale() > 1f) {

                    zoomState.distanceX -= distanceX;
                    zoomState.distanceY -= distanceY;

                    // Clamping is skipped while two fingers are down, so a pinch can pan freely
                    // until onScaleEnd clamps.
                    if (e2.getPointerCount() <= 1) {
                        checkBoundary(zoomState);
                    }
                    applyZoom(zoomState, false);
                }

                // Outside a zoom, a one-finger drag sets onScroll, so the touch listener forwards
                // the raw events and targetView scrolls by itself.
                if (!zoomState.onProgress && e2.getPointerCount() <= 1) {
                    zoomState.onScroll = true;
                }
                // The callback gets the accumulated offset, not this step's delta, and is called
                // even when no zoom is running.
                if (callback != null) {
                    callback.onScrollChanged(zoomState.distanceX, zoomState.distanceY);
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.i(TAG, "onSingleTapUp: ");
                // In page-edit mode and when blockEditable is set, the tap goes straight to
                // targetView and the current zoom is re-applied with animation. Otherwise the
                // event is only copied for onSingleTapConfirmed.
                if (pageEditScreen) {
                    targetView.dispatchTouchEvent(e);
                    onZoom(zoomState, true);
                } else if (!blockEditable) {
                    onSingleTapUPMotionEvent = MotionEvent.obtain(e);
                } else {
                    targetView.dispatchTouchEvent(e);
                    onZoom(zoomState, true);
                }
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.i(TAG, "onSingleTapConfirmed: ");
                if (pageEditScreen) {
                    // In page-edit mode a confirmed tap is sent again only when the scale is above
                    // 1 and at most 2, for example right after a double tap from 1 to 2.
                    if (zoomState.scale > 1f && zoomState.scale <= 2f) {
                        targetView.dispatchTouchEvent(e);
                        onZoom(zoomState, true);
                    }
                } else if (!blockEditable) {
                    // Sends the copy saved in onSingleTapUp, and only when no zoom is running, so
                    // in this mode taps made while zoomed never reach targetView.
                    if (!zoomState.onProgress && e.getPointerCount() <= 1) {
                        targetView.dispatchTouchEvent(onSingleTapUPMotionEvent);
                    }
                } else {
                    targetView.dispatchTouchEvent(e);
                    onZoom(zoomState, true);
                }

                // Errors thrown by the callback are printed and dropped, so the detector keeps
                // processing events.
                try {
                    if (callback != null && !zoomState.onProgress) {
                        callback.onSingleTapConfirmed();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Log.i(TAG, "onDoubleTap: ");
                // A double tap toggles. During a zoom it animates back through onComplete.
                // Otherwise it starts a zoom at the tap point and doubles the idle scale of 1 to
                // 2.
                if (zoomState.onProgress) {
                    Log.i(TAG, "onDoubleTap: 1");
                    onComplete(zoomState, callback);
                } else {
                    Log.i(TAG, "onDoubleTap: 2");
                    // onStartZoom returns false when no page contains the tap, and then nothing
                    // zooms.
                    if (onStartZoom(zoomState, targetView, callback, e.getEventTime(), e.getX(), e.getY(), scrollViewId, childIds)) {
                        Log.i(TAG, "onDoubleTap: 3");
                        zoomState.setScale(Math.min(Math.max(1f, (zoomState.getScale() * DOUBLE_TAP_SCALE_FACTOR)), 8f));
                        checkBoundary(zoomState);
                        onZoom(zoomState, true);
                    } else {
                        Log.i(TAG, "onDoubleTap: 4");
                    }
                }
                // GestureDetector calls onDown for the same second ACTION_DOWN after onDoubleTap,
                // so this flag makes that onDown skip forwarding the event to targetView.
                zoomState.isDoubleTapped = true;
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                if (zoomState.isDoubleTapped) {
                    zoomState.isDoubleTapped = false;
                    return false;
                }
                // Outside a zoom, a single-finger down is forwarded so targetView can start its
                // own handling. onStartZoom cancels it later with ACTION_CANCEL if a zoom begins.
                // The flags below are then cleared for the new gesture.
                if (!zoomState.onProgress && e.getPointerCount() <= 1) {
                    targetView.dispatchTouchEvent(e);
                }
                zoomState.onScroll = false;
                zoomState.onLongPressed = false;
                zoomState.isDoubleTapped = false;
                return true;
            }

            // A long press is only recorded outside a zoom. From then on, the touch listener
            // forwards raw events and pinches are ignored until the next onDown clears the flag.
            @Override
            public void onLongPress(MotionEvent e) {
                if (zoomState.onProgress) {
                    return;
                }
                zoomState.onLongPressed = true;
                super.onLongPress(e);
            }
        });

        // Every event is consumed here. targetView only sees what the detectors' callbacks or the
        // forwarding below send it.
        zoomState.sourceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // A new touch during the zoom-out animation is swallowed, so the detectors never
                // see that down.
                if (zoomState.animator.isRunning() && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    return true;
                }
                scaleGestureDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);

                // Forwarding raw events for drags and long presses outside a zoom lets targetView
                // handle them as usual.
                if (zoomState.onScroll || zoomState.onLongPressed) {
                    targetView.dispatchTouchEvent(event);
                }
                Log.i(TAG, "onTouch: " + zoomState.getScale());
                // Lifting a finger with the scale at or below 1.1 ends the zoom, so a pinch back
                // to nearly 1 snaps to the original layout.
                if (zoomState.onProgress && event.getActionMasked() == MotionEvent.ACTION_UP && zoomState.getScale() <= 1.1) {
                    Log.i(TAG, "onTouch: ----- " + zoomState.getScale());
                    onComplete(zoomState, callback);
                }

                return true;
            }
        });

        return zoomState;
    }

    /**
     * Clamps distanceX and distanceY so the zoomed pages stay near the source view's edges. It
     * works on the union of the pages' container rectangles, scaled about the global focus point.
     * It does nothing when no page is zoomed or when check is false.
     */
    private static void checkBoundary(ZoomState zoomState) {
        synchronized (zoomState.targetViewList) {
            if (zoomState.targetViewList.isEmpty()) {
                return;
            }

            Rect rectParent = new Rect();
            getGlobalVisibleRect(zoomState.sourceView, rectParent, new Rect());

            // getGlobalVisibleRect adds ancestor offsets without subtracting scroll. The scroll of
            // HorizontalScrollView ancestors is therefore added to the focus point and to each
            // horizontal limit, so all values are compared in the same frame.
            int globalScroll = getGlobalScroll(zoomState.targetViewList.get(0).targetView);

            RectF rectChild = new RectF(zoomState.getRectView());
            Matrix matrix = new Matrix();
            matrix.preScale(zoomState.getScale(), zoomState.getScale(), zoomState.focusXGlobal + globalScroll, zoomState.focusYGlobal);
            matrix.mapRect(rectChild);

            if (zoomState.check) {
                if (rectChild.width() > rectParent.width()) {
                    // A page wider than the source view may pan only until an edge would leave a
                    // 50-pixel gap. With parent width 1000, scaled left -300, right 1700 and no
                    // scroll, distanceX is held between -750 and 350.
                    if (zoomState.distanceX > 50 - rectChild.left + globalScroll) {
                        zoomState.distanceX = 50 - rectChild.left + globalScroll;
                    }
                    if (zoomState.distanceX < rectParent.width() - rectChild.right - 50 + globalScroll) {
                        zoomState.distanceX = rectParent.width() - rectChild.right - 50 + globalScroll;
                    }
                }

                // A narrower page is kept inside the source view instead, 50 pixels from either
                // side.
                if (rectChild.width() < rectParent.width()) {
                    if (zoomState.distanceX < 50 - rectChild.left + globalScroll) {
                        zoomState.distanceX = 50 - rectChild.left + globalScroll;
                    }
                    if (zoomState.distanceX > rectParent.width() - rectChild.right - 50 + globalScroll) {
                        zoomState.distanceX = rectParent.width() - rectChild.right - 50 + globalScroll;
                    }
                }

                // Vertical limits use the parent's top and bottom. A taller page keeps 50 pixels
                // above and 150 below; a shorter one keeps 50 on each side.
                if (rectChild.height() > rectParent.height()) {
                    if (zoomState.distanceY > rectParent.top - rectChild.top + 50) {
                        zoomState.distanceY = rectParent.top - rectChild.top + 50;
                    }
                    if (zoomState.distanceY < rectParent.bottom - rectChild.bottom - 150) {
                        zoomState.distanceY = rectParent.bottom - rectChild.bottom - 150;
                    }
                }

                if (rectChild.height() < rectParent.height()) {
                    if (zoomState.distanceY < rectParent.top - rectChild.top + 50) {
                        zoomState.distanceY = rectParent.top - rectChild.top + 50;
                    }
                    if (zoomState.distanceY > rectParent.bottom - rectChild.bottom - 50) {
                        zoomState.distanceY = rectParent.bottom - rectChild.bottom - 50;
                    }
                }
            }
        }
    }

    /**
     * Applies the current scale and offset. On the first call of a session with scale above 1, it
     * collects the views tagged with R.id.current_image_filepath under each page. With
     * redrawWhenZoomIn set, it also reloads each ImageView from its tagged path and filter name
     * with 1024, where onComplete later uses 512. notified blocks repeats until reset.
     */
    public static void onZoom(final ZoomState zoomState, boolean withTransition) {
        applyZoom(zoomState, withTransition);

        if (!zoomState.notified && zoomState.getScale() > 1.0) {
            synchronized (zoomState.targetViewList) {
                for (TargetView targetView : zoomState.targetViewList) {
                    findAllViewByTag(targetView.targetView, R.id.current_image_filepath, zoomState.viewList);
                    if (zoomState.redrawWhenZoomIn) {
                        for (View view : zoomState.viewList) {
                            if (view instanceof ImageView) {
                                ImageViewUtils.setImage((ImageView) view, (String) view.getTag(R.id.current_image_filepath), 1024, (String) view.getTag(R.id.current_image_filter_name), false);
                            }
                        }
                    }
                }
            }
            zoomState.notified = true;
        }
    }

    /**
     * Starts a session and returns whether a page is being zoomed. Only a call with an empty
     * targetViewList does the work; later calls in the same session return true without changes.
     * Any exception is printed and yields false.
     */
    private static boolean onStartZoom(ZoomState zoomState, View targetView, Callback callback, long eventTime, float x, float y, int scrollId, int[] childIds) {
        try {
            // Cancels whatever targetView started from forwarded down events, so a pinch or double
            // tap does not also act as a click or scroll.
            targetView.dispatchTouchEvent(MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_CANCEL, x, y, 0));
            synchronized (zoomState.targetViewList) {
                if (zoomState.targetViewList.isEmpty()) {
                    // Replaced by the touch point relative to the matched container before it is
                    // used, because finding no match returns false first.
                    float[] relativePosition = new float[]{zoomState.sourceView.getLeft() + x, zoomState.sourceView.getTop() + y};
                    List<View> targetViewList = new ArrayList<>();
                    // Collects every view with scrollViewId under targetView, including targetView
                    // itself. These are the candidate pages.
                    findAllViewById((ViewGroup) targetView, scrollId, targetViewList);

                    Rect rectParent = new Rect();
                    getGlobalVisibleRect(zoomState.sourceView, rectParent);

                    // Focus in summed-offset coordinates: the source view's position plus the
                    // touch point. checkBoundary scales about this point.
                    zoomState.focusXGlobal = rectParent.left + x;
                    zoomState.focusYGlobal = rectParent.top + y;

                    for (int i = 0; i < targetViewList.size(); i++) {
                        View child = targetViewList.get(i);
                        Rect rectChild = new Rect();

                        View viewContainer = child;
                        // A candidate's hit area is the first childIds view that exists and is
                        // visible. If none is visible, whatever the last id found is used, and if
                        // that is null the rectangle stays empty and the candidate is skipped.
                        for (int id : childIds) {
                            viewContainer = child.findViewById(id);
                            if (viewContainer != null && viewContainer.getVisibility() == View.VISIBLE) {
                                break;
                            }
                        }
                        if (viewContainer != null) {
                            getGlobalVisibleRect(viewContainer, rectChild);
                        }
                        // Only the first candidate that contains the touch is taken; the loop
                        // stops right after it.
                        if (!rectChild.contains((int) x + rectParent.left, (int) y + rectParent.top)) {
                            continue;
                        }

                        ZoomUtilsV26.TargetView pageSpread = new ZoomUtilsV26.TargetView();
                        pageSpread.targetView = (ViewGroup) child;
                        relativePosition = new float[]{rectParent.left + x - rectChild.left, rectParent.top + y - rectChild.top};
                        zoomState.targetViewList.add(pageSpread);
                        // A page tagged with R.id.page_side also brings in the candidate that many
                        // positions earlier, when that index exists. With the touched page at
                        // index 3, a tag of 1 adds index 2 and a tag of -1 adds index 4.
                        Integer pageSide = (Integer) pageSpread.targetView.getTag(R.id.page_side);
                        if (pageSide != null && i - pageSide >= 0 && i - pageSide < targetViewList.size()) {
                            pageSpread = new ZoomUtilsV26.TargetView();
                            pageSpread.targetView = (ViewGroup) targetViewList.get(i - pageSide);
                            zoomState.targetViewList.add(pageSpread);
                        }

                        break;
                    }

                    if (zoomState.targetViewList.isEmpty()) {
                        return false;
                    }

                    // focusX carries the same horizontal scroll offset that checkBoundary uses.
                    // focusY needs none, because only horizontal scroll is summed.
                    int globalScroll = getGlobalScroll(zoomState.targetViewList.get(0).targetView);
                    zoomState.focusX = relativePosition[0] + globalScroll;
                    zoomState.focusY = relativePosition[1];

                    // A new session starts with no pan. onProgress tells the gesture handlers that
                    // a zoom is running.
                    zoomState.distanceX = 0.0f;
                    zoomState.distanceY = 0.0f;
                    zoomState.onProgress = true;

                    // For each zoomed page, some views are hidden and remembered so onComplete can
                    // show them again: visible direct children outside the listed frame ids, and
                    // the listed buttons and labels one level below. Children's backgrounds are
                    // removed and kept the same way.
                    for (TargetView pageSpreadView : zoomState.targetViewList) {
                        for (int i = 0; i < pageSpreadView.targetView.getChildCount(); i++) {
                            View childView = pageSpreadView.targetView.getChildAt(i);
                            if (childView.getId() != R.id.frame_page_spread && childView.getId() != R.id.frame_page_spread_cover && childView.getId() != R.id.frameEditPage
                                    && childView.getId() != R.id.frmCoverSpread && childView.getId() != R.id.frmPageSpread && childView.getId() != R.id.ivIxriTra
                                    && childView.getId() != R.id.frameEditSurface && childView.getId() != R.id.frameEditSurfaceForeground && childView.getVisibility() == View.VISIBLE) {
                                if (zoomState.redrawWhenZoomIn) {
                                    childView.setVisibility(View.INVISIBLE);
                                    zoomState.invisibleViewList.add(childView);
                                }
                            }
                            try {
                                // A child that is not a ViewGroup throws ClassCastException here.
                                // It is caught and printed, so the background step below still
                                // runs.
                                if (childView != null && ((ViewGroup) childView).getChildCount() > 0) {
                                    for (int r = 0; r < ((ViewGroup) childView).getChildCount(); r++) {
                                        View view = ((ViewGroup) childView).getChildAt(r);
                                        if (view != null && (view.getId() == R.id.frmRearrangeSpread || view.getId() == R.id.frmDeleteSpread || view.getId() == R.id.btnToggleLayoutLeft
                                                || view.getId() == R.id.btnToggleLayoutRight || view.getId() == R.id.btnToggleLayoutCenter || view.getId() == R.id.tvFrontCover
                                                || view.getId() == R.id.tvBackCover || view.getId() == R.id.tvPageNumberLeft || view.getId() == R.id.tvPageNumberRight
                                                || view.getId() == R.id.btnAddSpread) && view.getVisibility() == View.VISIBLE) {
                                            if (zoomState.redrawWhenZoomIn) {
                                                view.setVisibility(View.INVISIBLE);
                                                zoomState.invisibleViewList.add(view);
                                                Log.i(TAG, "onStartZoom: >> childView INVISIBLE " + view.getId());
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }

                            if (zoomState.redrawWhenZoomIn && childView.getBackground() != null) {
                                zoomState.backgroundViewList.put(childView, childView.getBackground());
                                childView.setBackground(null);
                            }
                        }


                        // The page's own elevation is saved, then raised to 100 so the page draws
                        // above its siblings while scaled. onComplete restores it.
                        zoomState.elevatedViewList.put(pageSpreadView.targetView, pageSpreadView.targetView.getElevation());
                        pageSpreadView.targetView.setElevation(100f);
                        // rectF holds the layout bounds at zoom start: applyZoom transforms from
                        // it and onComplete animates back to it. rectView holds the container's
                        // summed-offset rectangle that checkBoundary uses.
                        pageSpreadView.rectF = new RectF(pageSpreadView.targetView.getLeft(), pageSpreadView.targetView.getTop(), pageSpreadView.targetView.getRight(), pageSpreadView.targetView.getBottom());
                        pageSpreadView.rectView = new Rect();

                        View viewContainer = null;
                        for (int id : childIds) {
                            viewContainer = pageSpreadView.targetView.findViewById(id);
                            if (viewContainer != null && viewContainer.getVisibility() == View.VISIBLE) {
                                break;
                            }
                        }
                        if (viewContainer != null) {
                            getGlobalVisibleRect(viewContainer, pageSpreadView.rectView);
                        }
                        // Walking up to the root, every ancestor that clips its children stops
                        // clipping, so the enlarged page can draw outside it. Ancestors below
                        // targetView are also raised. Each change is recorded once so it can be
                        // restored.
                        ViewParent parent = pageSpreadView.targetView.getParent();
                        boolean passedTarget = false;
                        while (parent instanceof ViewGroup) {
                            if (((ViewGroup) parent).getClipChildren()) {
                                zoomState.clippedViewList.add((ViewGroup) parent);
                                ((ViewGroup) parent).setClipChildren(false);
                            }
                            // The elevation check runs after this line, so targetView itself and
                            // everything above it keep their elevation.
                            if (parent == targetView) {
                                passedTarget = true;
                            }
                            if (!passedTarget && !zoomState.elevatedViewList.containsKey(parent)) {
                                zoomState.elevatedViewList.put((View) parent, ((View) parent).getElevation());
                                ((View) parent).setElevation(100f);
                            }
                            parent = parent.getParent();
                        }
                    }
                    zoomState.animator.cancel();

                    if (callback != null) {
                        try {
                            // notify callback
                            callback.onZoomStart();
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                    return true;
                }
            }

        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return false;
        }
        // Reached only when a session was already active, which counts as success.
        return true;
    }

    /**
     * For each page, builds a matrix that scales by the current scale about (focusX, focusY) and
     * then shifts by the pan. It maps the saved rectF through that matrix and places the page
     * there, also scaling it about its top-left corner. With transition, the same end state is
     * reached through a 300 ms animation that is not kept in ZoomState.
     */
    private static void applyZoom(ZoomState zoomState, boolean withTransition) {
        synchronized (zoomState.targetViewList) {
            for (TargetView pageSpreadView : zoomState.targetViewList) {
                RectF rectFPageSpread = new RectF(pageSpreadView.rectF);

                Matrix matrix = new Matrix();
                // preTranslate then preScale applies the scale first and the shift second. With
                // rectF 0,0,100,200, scale 2, focus 50,100 and pan 10,0, the mapped bounds are
                // -40,-100,160,300.
                matrix.preTranslate(zoomState.distanceX, zoomState.distanceY);
                matrix.preScale(zoomState.getScale(), zoomState.getScale(), zoomState.focusX, zoomState.focusY);

                matrix.mapRect(rectFPageSpread);

                // Pivots at 0 keep the mapped left and top fixed while the view's scale grows to
                // the right and down.
                if (withTransition) {
                    pageSpreadView.targetView.setPivotX(0.0f);
                    pageSpreadView.targetView.setPivotY(0.0f);

                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.play(ObjectAnimator.ofFloat(pageSpreadView.targetView, View.SCALE_X, pageSpreadView.targetView.getScaleX(), zoomState.getScale()))
                            .with(ObjectAnimator.ofFloat(pageSpreadView.targetView, View.SCALE_Y, pageSpreadView.targetView.getScaleY(), zoomState.getScale()))
                            .with(ObjectAnimator.ofInt(pageSpreadView.targetView, "left", pageSpreadView.targetView.getLeft(), (int) rectFPageSpread.left))
                            .with(ObjectAnimator.ofInt(pageSpreadView.targetView, "top", pageSpreadView.targetView.getTop(), (int) rectFPageSpread.top))
                            .with(ObjectAnimator.ofInt(pageSpreadView.targetView, "right", pageSpreadView.targetView.getRight(), (int) rectFPageSpread.right))
                            .with(ObjectAnimator.ofInt(pageSpreadView.targetView, "bottom", pageSpreadView.targetView.getBottom(), (int) rectFPageSpread.bottom));
                    animatorSet.setDuration(DURATION);
                    animatorSet.setInterpolator(INTERPOLATOR);
                    animatorSet.start();
                } else {
                    // Without transition, the bounds and scale are set directly. Each pinch step
                    // and pan takes this path.
                    pageSpreadView.targetView.setLeft((int) rectFPageSpread.left);
                    pageSpreadView.targetView.setTop((int) rectFPageSpread.top);
                    pageSpreadView.targetView.setRight((int) rectFPageSpread.right);
                    pageSpreadView.targetView.setBottom((int) rectFPageSpread.bottom);
                    pageSpreadView.targetView.setPivotX(0.0f);
                    pageSpreadView.targetView.setPivotY(0.0f);
                    pageSpreadView.targetView.setScaleX(zoomState.getScale());
                    pageSpreadView.targetView.setScaleY(zoomState.getScale());
                }
            }
        }
    }

    /**
     * Appends, depth-first, every descendant (not viewGroup itself) whose tag for res is set. The
     * list is not cleared here; reset clears it after each session.
     */
    private static void findAllViewByTag(ViewGroup viewGroup, int res, List<View> out) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child.getTag(res) != null) {
                out.add(child);
            }
            if (child instanceof ViewGroup) {
                findAllViewByTag((ViewGroup) child, res, out);
            }
        }
    }

    /**
     * Depth-first search for views whose id is res. A matching ViewGroup child is added by its
     * parent's loop, and the contains check stops the recursive call from adding it a second time.
     */
    private static void findAllViewById(ViewGroup viewGroup, int res, List<View> out) {
        if (viewGroup.getId() == res && !out.contains(viewGroup)) {
            out.add(viewGroup);
        }
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child.getId() == res) {
                out.add(child);
            }
            if (child instanceof ViewGroup) {
                findAllViewById((ViewGroup) child, res, out);
            }
        }
    }

    /**
     * Animates every zoomed page back to its saved rectF at scale 1. When the animation ends, it
     * undoes what onStartZoom and onZoom changed, resets the state and notifies the callback. A
     * null state returns at once.
     */
    public static void onComplete(final ZoomState zoomState, final Callback callback) {
        if (zoomState == null) {
            return;
        }

        if (zoomState.targetViewList == null) {
            return;
        }

        List<Animator> animatorList = new ArrayList<>();
        synchronized (zoomState.targetViewList) {
            for (TargetView targetView : zoomState.targetViewList) {
                animatorList.add(ObjectAnimator.ofFloat(targetView.targetView, View.SCALE_X, targetView.targetView.getScaleX(), 1f));
                animatorList.add(ObjectAnimator.ofFloat(targetView.targetView, View.SCALE_Y, targetView.targetView.getScaleY(), 1f));
                animatorList.add(ObjectAnimator.ofInt(targetView.targetView, "left", targetView.targetView.getLeft(), (int) targetView.rectF.left));
                animatorList.add(ObjectAnimator.ofInt(targetView.targetView, "top", targetView.targetView.getTop(), (int) targetView.rectF.top));
                animatorList.add(ObjectAnimator.ofInt(targetView.targetView, "right", targetView.targetView.getRight(), (int) targetView.rectF.right));
                animatorList.add(ObjectAnimator.ofInt(targetView.targetView, "bottom", targetView.targetView.getBottom(), (int) targetView.rectF.bottom));
            }
        }
        // The previous set is cancelled and replaced, so ZoomState.animator becomes this zoom-out,
        // which the touch listener checks before swallowing downs.
        zoomState.animator.cancel();
        zoomState.animator = new AnimatorSet();
        zoomState.animator.playTogether(animatorList);
        zoomState.animator.setDuration(DURATION);
        zoomState.animator.setInterpolator(INTERPOLATOR);
        zoomState.animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {

            }

            @Override
            public void onAnimationEnd(final Animator animation) {

                // Images loaded with 1024 in onZoom are loaded again with 512. Views that were
                // hidden, unclipped, raised or stripped of backgrounds get their saved values
                // back.
                if (zoomState.redrawWhenZoomIn) {
                    for (View view : zoomState.viewList) {
                        if (view instanceof ImageView) {
                            ImageViewUtils.setImage((ImageView) view, (String) view.getTag(R.id.current_image_filepath), 512, (String) view.getTag(R.id.current_image_filter_name), false);
                        }
                    }
                }

                for (View view : zoomState.invisibleViewList) {
                    view.setVisibility(View.VISIBLE);
                }

                for (ViewGroup parent : zoomState.clippedViewList) {
                    parent.setClipChildren(true);
                }

                for (View view : zoomState.elevatedViewList.keySet()) {
                    view.setElevation(zoomState.elevatedViewList.get(view));
                }

                for (View view : zoomState.backgroundViewList.keySet()) {
                    view.setBackground(zoomState.backgroundViewList.get(view));
                }

                // reset clears the lists the loops above read, so restoring must come first. It
                // also sets the scale to 1, which notifies onZoomChanged.
                zoomState.reset();

                // The listener removes itself on end or cancel, so each zoom-out restores only
                // once.
                animation.removeListener(this);
                try {
                    if (callback != null) {
                        callback.onZoomEnd();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animation.removeListener(this);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        zoomState.animator.start();
    }

    /**
     * Sets the rectangle to the view's bounds offset by every ancestor's left and top. Scroll
     * offsets and view transforms are not counted.
     */
    private static void getGlobalVisibleRect(View child, Rect rectParent) {
        rectParent.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        ViewParent parent = child.getParent();
        while (parent instanceof View) {
            rectParent.offset(((View) parent).getLeft(), ((View) parent).getTop());
            parent = parent.getParent();
        }
    }

    /**
     * Does the same sum, and also applies every ancestor's offset to the second rectangle, which
     * is not reset first.
     */
    private static void getGlobalVisibleRect(View child, Rect rectParent, Rect rectParent2) {
        rectParent.set(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
        ViewParent parent = child.getParent();
        while (parent instanceof View) {
            rectParent.offset(((View) parent).getLeft(), ((View) parent).getTop());
            rectParent2.offset(((View) parent).getLeft(), ((View) parent).getTop());
            parent = parent.getParent();
        }
    }

    /**
     * Sums scrollX of every HorizontalScrollView ancestor; the result is 0 when there is none.
     */
    private static int getGlobalScroll(View child) {
        int globalScroll = 0;
        ViewParent parent = child.getParent();
        while (parent instanceof View) {
            if (parent instanceof HorizontalScrollView) {
                globalScroll += ((HorizontalScrollView) parent).getScrollX();
            }
            parent = parent.getParent();
        }
        return globalScroll;
    }

    /**
     * Per-source-view session state shared by the listeners and the static methods. reset clears
     * the session fields at the end of onComplete; sourceView, check, callback and
     * redrawWhenZoomIn keep their values for the life of the state.
     */
    public static class ZoomState {
        /**
         * The current zoom-out set, replaced in onComplete and in reset.
         */
        AnimatorSet animator = new AnimatorSet();
        /**
         * Focus in summed-offset coordinates, used by checkBoundary.
         */
        private float focusXGlobal;
        private float focusYGlobal;
        /**
         * Focus relative to the picked page's container plus horizontal scroll, used as the scale
         * centre in applyZoom.
         */
        private float focusX;
        private float focusY;
        /**
         * Accumulated pan applied after scaling. onScroll changes it and checkBoundary clamps it.
         */
        private float distanceX;
        public float distanceY;
        private float scale = 1.0f;
        private Callback callback;
        private boolean onProgress = false;
        private boolean check;
        private boolean onScroll = false;
        private boolean onLongPressed = false;
        private boolean notified = false;
        private boolean isDoubleTapped = false;
        /**
         * Views with an image-path tag found under the pages, filled once per session by onZoom.
         */
        final List<View> viewList = new ArrayList<>();
        /**
         * Views hidden by onStartZoom, made visible again in onComplete.
         */
        final List<View> invisibleViewList = new ArrayList<>();
        /**
         * Original elevation of each raised view, keyed by view so each value is saved only once.
         */
        final Map<View, Float> elevatedViewList = new HashMap<>();
        final Map<View, Drawable> backgroundViewList = new HashMap<>();
        final List<ViewGroup> clippedViewList = new ArrayList<>();
        private final List<TargetView> targetViewList = new ArrayList<>();

        /**
         * Controls hiding views, removing backgrounds and reloading images.
         */
        private boolean redrawWhenZoomIn = true;

        private View sourceView;

        public boolean isOnProgress() {
            return onProgress;
        }

        /**
         * Returns the state to idle. Clearing targetViewList lets the next onStartZoom pick pages
         * again.
         */
        private void reset() {
            this.onProgress = false;
            this.distanceX = 0.0f;
            this.distanceY = 0.0f;
            this.setScale(1.0f);
            this.notified = false;
            viewList.clear();
            this.onScroll = false;
            synchronized (targetViewList) {
                targetViewList.clear();
            }
            invisibleViewList.clear();
            elevatedViewList.clear();
            backgroundViewList.clear();
            clippedViewList.clear();
            animator = new AnimatorSet();
        }

        /**
         * Union of the pages' container rectangles, or an empty rectangle when no page is zoomed.
         * For 0,0,500,800 and 500,0,1000,800 it returns 0,0,1000,800.
         */
        private Rect getRectView() {
            Rect result = new Rect();
            if (!targetViewList.isEmpty()) {
                Rect rect = targetViewList.get(0).rectView;
                result.set(rect.left, rect.top, rect.right, rect.bottom);
            }
            for (int i = 1; i < targetViewList.size(); i++) {
                Rect rect = targetViewList.get(i).rectView;
                if (result.left > rect.left) {
                    result.left = rect.left;
                }
                if (result.top > rect.top) {
                    result.top = rect.top;
                }
                if (result.right < rect.right) {
                    result.right = rect.right;
                }
                if (result.bottom < rect.bottom) {
                    result.bottom = rect.bottom;
                }
            }
            return result;
        }

        public float getScale() {
            return scale;
        }

        /**
         * Every scale change, including clamped values and the reset to 1, is reported to the
         * callback.
         */
        public void setScale(float scale) {
            this.scale = scale;
            if (callback != null) {
                callback.onZoomChanged(scale);
            }
        }
    }

    /**
     * One zoomed page: the view, its layout bounds at start, and its container's rectangle.
     */
    private static class TargetView {
        private ViewGroup targetView;
        private RectF rectF;
        private Rect rectView;
    }

    /**
     * Receives session events: the start after the pages are prepared, every scale change, pan
     * offsets, confirmed taps, and the end after restoring.
     */
    public interface Callback {
        void onZoomStart();

        void onZoomChanged(float scaleFactor);

        void onScrollChanged(float distanceX, float distanceY);

        void onSingleTapConfirmed();

        void onZoomEnd();
    }
}

/*
 * Adds pinch, double-tap and pan zoom to a view tree. Touches land on a source view, and the
 * matching frame inside a target view group is enlarged in place by rewriting its layout bounds
 * and scale. prepareZoom connects a ScaleGestureDetector and a GestureDetector to the source
 * view's touch listener and returns the ZoomState that every handler shares. onStartZoom finds the
 * frame under the focus, hides sibling content, raises elevations, turns off parent clipping and
 * records each change in ZoomState. onZoom and applyZoom then size the frame, and onComplete
 * animates it back, undoes the recorded changes and resets the state. Events the zoom does not
 * consume are forwarded to the target view group by hand.
 */
package ai.dalridex.ixritra.view;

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
import android.widget.ImageView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZoomUtilsV25 {

    /**
     * Ease-in curve e^(8(v-1)): about 0.0003 at v=0, 0.018 at v=0.5 and exactly 1 at v=1. Nearly
     * all motion happens near the end of the run, and the start is not exactly zero.
     */
    public static final TimeInterpolator INTERPOLATOR = new TimeInterpolator() {
        @Override
        public float getInterpolation(float v) {
            return (float) Math.exp((v - 1.0f) * 8);
        }
    };
    public static final int DURATION = 300;
    /**
     * Multiplies the current scale on a double tap. A double tap only zooms from the idle state,
     * so scale goes from 1 to 2.
     */
    public static final int DOUBLE_TAP_SCALE_FACTOR = 2;
    private static final String TAG = ZoomUtilsV25.class.getName();

    /**
     * Installs gesture handling on sourceView and returns the shared ZoomState; callers can poll
     * isOnProgress or end a zoom with onComplete. targetId names the frames that can be zoomed,
     * and childIds lists children of such a frame that serve as the double-tap hit area. check
     * turns on horizontal pan clamping, and textInput sends single taps to targetViewGroup at once
     * instead of after confirmation.
     */
    public static ZoomState prepareZoom(final Context context,
                                        final View sourceView,
                                        final View targetViewGroup,
                                        final Callback callback,
                                        final int targetId,
                                        final boolean check,
                                        final boolean textInput,
                                        final int[] childIds) {
        Log.i(TAG, "prepareZoom: ++");
        final ZoomState zoomState = new ZoomState();

        final ScaleGestureDetector scaleGestureDetector =
                new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // A long press hands the gesture to targetViewGroup. Pinch events are
                        // swallowed until the next onDown clears the flag.
                        if (zoomState.onLongPressed) {
                            return true;
                        }
                        // Scroll forwarding stops, then the frame under the pinch focus is chosen.
                        // The empty child-id array makes the frame itself the hit area; if a zoom
                        // is already running, onStartZoom keeps the existing frame and focus.
                        zoomState.onScroll = false;
                        onStartZoom(zoomState, targetViewGroup, sourceView, callback,
                                detector.getEventTime(), detector.getFocusX(), detector.getFocusY(),
                                targetId, new int[0]);
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        if (zoomState.onLongPressed) {
                            return true;
                        }
                        // getScaleFactor is the change since the previous onScale, so it
                        // multiplies into the stored scale, which onZoom clamps.
                        onZoom(detector.getScaleFactor(), zoomState, false);
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                    }
                });

        // Quick scale lets a one-finger double-tap-and-drag drive onScale as well.
        scaleGestureDetector.setQuickScaleEnabled(true);

        final GestureDetector gestureDetector =
                new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                    // Copy of the last single-tap-up event, held until GestureDetector confirms it
                    // was not the first half of a double tap. Each copy is recycled when it is
                    // replaced or replayed.
                    private MotionEvent onSingleTapUPMotionEvent;

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                            float distanceX, float distanceY) {
                        // Panning applies only to a running zoom above 1x. The scroll distances
                        // are old position minus new, so subtracting them moves the frame with the
                        // finger.
                        if (zoomState.onProgress && zoomState.scale > 1.0f) {
                            zoomState.distanceX -= distanceX;
                            zoomState.distanceY -= distanceY;

                            // Horizontal clamp: the union of target rects is scaled about the
                            // focus without the pan, then distanceX is limited so the left edge
                            // stays at or left of 0 and the right edge at or right of the first
                            // target's width. Example: a rect spanning 0..100 scaled 2x about x=50
                            // spans -50..150, so distanceX is held in -50..50. Vertical pan is not
                            // limited.
                            if (check) {
                                final RectF rectF = new RectF(zoomState.getRect());
                                final Matrix matrix = new Matrix();
                                matrix.preScale(zoomState.scale, zoomState.scale, zoomState.focusX, zoomState.focusY);
                                matrix.mapRect(rectF);

                                final Rect rectActual = new Rect(
                                        (int) rectF.left,
                                        (int) rectF.top,
                                        (int) rectF.right,
                                        (int) rectF.bottom);
                                final TargetView targetView = zoomState.targetViewList.get(0);
                                final Rect rectExpected = new Rect();
                                getGlobalVisibleRect(targetView.targetView, rectExpected, rectActual);
                                Log.i(TAG, "onScroll: " + rectActual + " " + zoomState.distanceX + " " + zoomState.distanceY);

                                if (zoomState.distanceX + rectF.left > 0) {
                                    zoomState.distanceX = -rectF.left;
                                }

                                if (zoomState.distanceX + rectF.right < targetView.rectF.width()) {
                                    zoomState.distanceX = targetView.rectF.width() - rectF.right;
                                }
                            }

                            applyZoom(zoomState, false);
                        }
                        // Outside a zoom, a one-finger scroll sets onScroll so the touch listener
                        // forwards the raw event stream to targetViewGroup for its own scrolling.
                        if (!zoomState.onProgress && e2.getPointerCount() <= 1) {
                            zoomState.onScroll = true;
                        }
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {

                        // Without text input the tap is deferred: a copy is kept and replayed in
                        // onSingleTapConfirmed, so the first tap of a double tap never reaches
                        // targetViewGroup. With text input it goes through at once.
                        if (!textInput) {
                            if (onSingleTapUPMotionEvent != null) {
                                onSingleTapUPMotionEvent.recycle();
                            }
                            onSingleTapUPMotionEvent = MotionEvent.obtain(e);
                        } else {
                            targetViewGroup.dispatchTouchEvent(e);
                        }

                        return super.onSingleTapUp(e);
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (!textInput) {
                            // The stored tap is replayed only when no zoom is running and one
                            // pointer is down; either way the copy is recycled and cleared.
                            if (!zoomState.onProgress && e.getPointerCount() <= 1
                                    && onSingleTapUPMotionEvent != null) {
                                targetViewGroup.dispatchTouchEvent(onSingleTapUPMotionEvent);
                            }
                            if (onSingleTapUPMotionEvent != null) {
                                onSingleTapUPMotionEvent.recycle();
                                onSingleTapUPMotionEvent = null;
                            }
                        }

                        // Callback exceptions are caught and printed so a failing listener does
                        // not stop gesture handling.
                        try {
                            if (callback != null && !zoomState.onProgress) {
                                callback.onSingleTapConfirmed();
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                        return super.onSingleTapConfirmed(e);
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // A double tap toggles. During a zoom it animates back to 1x; otherwise it
                        // zooms 2x about the tap, animated, but only if a frame was found under
                        // the tap.
                        if (zoomState.onProgress) {
                            onComplete(zoomState, callback);
                        } else {
                            if (onStartZoom(zoomState, targetViewGroup, sourceView, callback,
                                    e.getEventTime(), e.getX(), e.getY(), targetId, childIds)) {
                                onZoom(DOUBLE_TAP_SCALE_FACTOR, zoomState, true);
                            }
                        }
                        // GestureDetector calls onDown after onDoubleTap for the same second down
                        // event. This flag makes that onDown return early without forwarding the
                        // event or clearing state.
                        zoomState.isDoubleTapped = true;
                        return super.onDoubleTap(e);
                    }

                    @Override
                    public boolean onDown(MotionEvent e) {
                        if (zoomState.isDoubleTapped) {
                            zoomState.isDoubleTapped = false;
                            return false;
                        }

                        // Outside a zoom the down is forwarded so targetViewGroup sees the start
                        // of any tap, scroll or long press it may receive later.
                        if (!zoomState.onProgress && e.getPointerCount() <= 1) {
                            targetViewGroup.dispatchTouchEvent(e);
                        }
                        zoomState.onScroll = false;
                        zoomState.onLongPressed = false;
                        zoomState.isDoubleTapped = false;
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        // A long press counts only outside a zoom. The flag makes the touch
                        // listener forward the rest of the gesture and makes the scale listener
                        // ignore pinches.
                        if (zoomState.onProgress) {
                            // Ignore
                        } else {
                            zoomState.onLongPressed = true;
                            super.onLongPress(e);
                        }
                    }
                });

        // Every event on sourceView is consumed here by returning true. targetViewGroup gets only
        // what is forwarded explicitly.
        sourceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A finger landing during the zoom-out animation cancels it and keeps the zoom
                // live. ZoomState still holds its earlier scale, pan and targets, because reset
                // runs only when the animation ends.
                if (zoomState.animator.isRunning() && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    zoomState.animator.cancel();
                    zoomState.onProgress = true;
                }

                scaleGestureDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);

                // Forwarding happens after the detectors run, so the event that first sets
                // onScroll or onLongPressed is passed on too.
                if (zoomState.onScroll || zoomState.onLongPressed) {
                    targetViewGroup.dispatchTouchEvent(event);
                }
                Log.i(TAG, "onTouch: " + zoomState.scale);

                // Lifting the last finger with scale at or below 1.1 ends the zoom, so a pinch
                // that barely enlarges snaps back to 1x.
                if (zoomState.onProgress && event.getActionMasked() == MotionEvent.ACTION_UP
                        && zoomState.scale <= 1.1) {
                    Log.i(TAG, "onTouch: ----- " + zoomState.scale);
                    onComplete(zoomState, callback);
                }
                return true;
            }
        });

        return zoomState;
    }

    /**
     * Example: scale 6 with factor 2 gives 12, which is capped at 8; scale 1 with factor 0.5 gives
     * 0.5, which is raised to 1.
     */
    private static void onZoom(float scaleFactor, ZoomState zoomState, boolean animation) {
        zoomState.scale = Math.max(1.0f, zoomState.scale * scaleFactor);
        zoomState.scale = Math.min(8.0f, zoomState.scale);

        applyZoom(zoomState, animation);

        // On the first step above 1x, each target's descendants tagged with an image file path are
        // collected into viewList, and every ImageView is reloaded from its path and filter-name
        // tags. notified prevents a repeat until reset.
        if (!zoomState.notified && zoomState.scale > 1) {
            for (TargetView t : zoomState.targetViewList) {
                // image size 512 -> 1536
                findAllViewByTag(t.targetView, R.id.current_image_filepath, zoomState.viewList);
                for (View v : zoomState.viewList) {
                    if (v instanceof ImageView) {
                        ImageViewUtils.setImage((ImageView) v,
                                (String) v.getTag(R.id.current_image_filepath),
                                1536, (String) v.getTag(R.id.current_image_filter_name),
                                false);
                    }
                }
            }
            zoomState.notified = true;
        }
    }

    /**
     * Returns true when a zoom is already running or has just started at the focus, and false when
     * no targetId frame contains it. focusX/focusY are in sourceView coordinates; both the source
     * rect and each hit area are converted to root coordinates by summing ancestor offsets before
     * they are compared.
     */
    private static boolean onStartZoom(ZoomState zoomState, View targetViewGroup, View sourceView,
                                       Callback callback,
                                       long eventTime, float focusX, float focusY,
                                       int targetId, int[] childIds) {
        // A synthetic ACTION_CANCEL tells targetViewGroup to drop the touch sequence it got from
        // onDown, so its children do not finish it as a tap or scroll. It is sent on every call,
        // even when a zoom is already live.
        final MotionEvent _e = MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_CANCEL, focusX, focusY, 0);
        targetViewGroup.dispatchTouchEvent(_e);

        // A non-empty target list means the zoom is live, for example a new pinch during a zoom;
        // the frame and focus stay as they are.
        if (zoomState.targetViewList.isEmpty()) {
            float[] xy = new float[]{sourceView.getLeft() + focusX, sourceView.getTop() + focusY};
            List<View> frframes = new ArrayList<>();
            findAllViewById((ViewGroup) targetViewGroup, targetId, frframes);
            Rect inSource = new Rect();
            ZoomUtilsV25.getGlobalVisibleRect(sourceView, inSource);

            for (int i = 0; i < frframes.size(); i++) {
                View frframe = frframes.get(i);
                Rect inTarget = new Rect();
                View target = frframe;
                // A frame's hit area is the first child listed in childIds that exists and is
                // visible; with no ids it is the frame itself.
                for (int id : childIds) {
                    target = frframe.findViewById(id);
                    Log.i(TAG, "onStartZoom: " + target);
                    if (target != null && target.getVisibility() == View.VISIBLE) {
                        break;
                    }
                }

                ZoomUtilsV25.getGlobalVisibleRect(target, inTarget);

                // Example: source at root (0,100) with focus (30,40) tests root point (30,140). If
                // the hit area starts at root (0,120), the stored focus becomes (30,20), relative
                // to that area.
                if (inTarget.contains(inSource.left + (int) focusX, inSource.top + (int) focusY)) {
                    TargetView t = new TargetView();
                    t.targetView = (ViewGroup) frframe;
                    xy = new float[]{inSource.left + focusX - inTarget.left, inSource.top + focusY - inTarget.top};
                    zoomState.targetViewList.add(t);

                    // A page_side tag marks a spread: the frame at index i minus the tag also
                    // joins the list so both pages zoom together. For example, a frame at index 3
                    // tagged 1 pairs with index 2. Only the first frame that is hit is used.
                    Integer pageSide = (Integer) t.targetView.getTag(R.id.page_side);
                    if (pageSide != null) {
                        // spread mode
                        TargetView tpair = new TargetView();
                        tpair.targetView = (ViewGroup) frframes.get(i - pageSide);
                        zoomState.targetViewList.add(tpair);
                    }
                    break;
                }
            }

            // A new zoom starts from the hit focus with no pan and is marked live.
            if (!zoomState.targetViewList.isEmpty()) {
                zoomState.focusX = xy[0];
                zoomState.focusY = xy[1];
                zoomState.distanceX = 0f;
                zoomState.distanceY = 0f;
                zoomState.onProgress = true;

                for (TargetView t : zoomState.targetViewList) {
                    for (int i = 0; i < t.targetView.getChildCount(); i++) {
                        View v = t.targetView.getChildAt(i);
                        boolean isShowByChildView = false;
                        // A direct child that holds a frmPage or frmCover view keeps only those
                        // visible; its other visible children are hidden and recorded so
                        // onComplete can show them again.
                        if (v instanceof ViewGroup) {
                            final ViewGroup viewGroup = (ViewGroup) v;
                            Log.i(TAG, "onStartZoom: viewGroup.getId(): " + viewGroup.getId() + ", viewGroup.getChildCount(): " + viewGroup.getChildCount());
                            for (int j = 0; j < viewGroup.getChildCount(); j++) {
                                final View childView = viewGroup.getChildAt(j);
                                if (childView.getId() == R.id.frmPage || childView.getId() == R.id.frmCover) {
                                    isShowByChildView = true;
                                    break;
                                }
                            }
                        }

                        Log.i(TAG, "onStartZoom: isShowByChildView: " + isShowByChildView);
                        if (isShowByChildView && v instanceof ViewGroup) {
                            final ViewGroup viewGroup = (ViewGroup) v;
                            for (int j = 0; j < viewGroup.getChildCount(); j++) {
                                final View childView = viewGroup.getChildAt(j);
                                if (childView.getId() == R.id.frmPage || childView.getId() == R.id.frmCover) {
                                    continue;
                                }

                                if (childView.getVisibility() == View.VISIBLE) {
                                    childView.setVisibility(View.INVISIBLE);
                                    zoomState.invisibleViewList.add(childView);
                                }
                            }
                        }

                        // Any other visible direct child is hidden and recorded unless its id is
                        // one of the listed page frames.
                        if (v.getId() != R.id.frame_page_spread
                                && v.getId() != R.id.frame_page_spread_cover
                                && v.getId() != R.id.frameEditPage
                                && v.getId() != R.id.ivIxriTra
                                && !isShowByChildView
                                && v.getVisibility() == View.VISIBLE) {
                            v.setVisibility(View.INVISIBLE);
                            zoomState.invisibleViewList.add(v);
                        }

                        // Backgrounds of the direct children are removed and kept per view for
                        // restoring.
                        if (v.getBackground() != null) {
                            zoomState.backgroundViewList.put(v, v.getBackground());
                            v.setBackground(null);
                        }
                    }

                    // The target's elevation is saved before it is raised to 100, so the zoomed
                    // frame draws above siblings in the same parent.
                    zoomState.elevatedViewList.put(t.targetView, t.targetView.getElevation());
                    t.targetView.setElevation(100f);


                    // Original layout bounds in parent coordinates. applyZoom maps these, and
                    // onComplete animates back to them.
                    t.rectF = new RectF(t.targetView.getLeft(), t.targetView.getTop(),
                            t.targetView.getRight(), t.targetView.getBottom());

                    ViewGroup vg = (ViewGroup) t.targetView.getParent();

                    // Every ancestor up to the root that clips children has clipping turned off
                    // and is recorded, so the enlarged frame can draw past its bounds. Ancestors
                    // below targetViewGroup are also raised to 100, while targetViewGroup and
                    // those above it keep their elevation. The containsKey test stops a second
                    // spread page from recording 100 as a shared ancestor's original value.
                    boolean isAboveTarget = false;
                    while (vg != null) {
                        if (vg.getClipChildren()) {
                            zoomState.clippedViewList.add(vg);
                            vg.setClipChildren(false);
                        }
                        if (vg == targetViewGroup) {
                            isAboveTarget = true;
                        }
                        if (!isAboveTarget && !zoomState.elevatedViewList.containsKey(vg)) {
                            zoomState.elevatedViewList.put(vg, vg.getElevation());
                            vg.setElevation(100f);
                        }
                        vg = (vg.getParent() instanceof ViewGroup) ? (ViewGroup) vg.getParent() : null;
                    }
                }

                zoomState.animator.cancel();

                if (callback != null) {
                    try {
                        callback.onZoomStart();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                return true;

            }
            return false;
        }

        return true;
    }

    /**
     * Maps each target's original rect by scaling about the focus first and then shifting by the
     * pan. Example: rect (0,0,100,200) with focus (50,100), scale 2 and no pan gives
     * (-50,-100,150,300).
     */
    private static void applyZoom(ZoomState zoomState, boolean animation) {
        for (TargetView t : zoomState.targetViewList) {
            final RectF rectF = new RectF(t.rectF);
            Matrix matrix = new Matrix();
            matrix.preTranslate(zoomState.distanceX, zoomState.distanceY);
            matrix.preScale(zoomState.scale, zoomState.scale, zoomState.focusX, zoomState.focusY);
            matrix.mapRect(rectF);

            // Animated mode, used by double tap, tweens the scale and the four bounds over
            // DURATION. This set is not stored in ZoomState, so the touch listener cannot cancel
            // it.
            if (animation) {

                t.targetView.setPivotX(0);
                t.targetView.setPivotY(0);

                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(ObjectAnimator.ofFloat(t.targetView,
                        View.SCALE_X,
                        t.targetView.getScaleX(),
                        zoomState.scale))
                        .with(ObjectAnimator.ofFloat(t.targetView,
                                View.SCALE_Y,
                                t.targetView.getScaleY(),
                                zoomState.scale))
                        .with(ObjectAnimator.ofInt(t.targetView,
                                "left",
                                t.targetView.getLeft(),
                                (int) rectF.left))
                        .with(ObjectAnimator.ofInt(t.targetView,
                                "top",
                                t.targetView.getTop(),
                                (int) rectF.top))
                        .with(ObjectAnimator.ofInt(t.targetView,
                                "right",
                                t.targetView.getRight(),
                                (int) rectF.right))
                        .with(ObjectAnimator.ofInt(t.targetView,
                                "bottom",
                                t.targetView.getBottom(),
                                (int) rectF.bottom));
                animatorSet.setDuration(DURATION);
                animatorSet.setInterpolator(INTERPOLATOR);
                animatorSet.start();
                continue;
            }

            // Direct mode writes the mapped rect as the layout bounds, truncated to int, and
            // scales the content from its top-left corner (pivot 0,0) so the drawing starts at the
            // new left and top.
            t.targetView.setLeft((int) rectF.left);
            t.targetView.setTop((int) rectF.top);
            t.targetView.setRight((int) rectF.right);
            t.targetView.setBottom((int) rectF.bottom);
            t.targetView.setPivotX(0);
            t.targetView.setPivotY(0);
            t.targetView.setScaleX(zoomState.scale);
            t.targetView.setScaleY(zoomState.scale);

        }
    }

    /**
     * Depth-first collection of descendants, not parent itself, that have a non-null tag under
     * tagId. Results are appended without clearing the list first.
     */
    private static void findAllViewByTag(ViewGroup parent, int tagId, List<View> results) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v.getTag(tagId) != null) {
                results.add(v);
            }
            if (v instanceof ViewGroup) {
                findAllViewByTag((ViewGroup) v, tagId, results);
            }
        }
    }

    /**
     * Depth-first collection of parent and its descendants whose id matches. A matching child is
     * added in the loop and checked again as parent in the recursive call; the contains test keeps
     * it from being added twice.
     */
    private static void findAllViewById(ViewGroup parent, int id, List<View> results) {
        if (parent.getId() == id && !results.contains(parent)) {
            results.add(parent);
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View v = parent.getChildAt(i);
            if (v.getId() == id) {
                results.add(v);
            }
            if (v instanceof ViewGroup) {
                findAllViewById((ViewGroup) v, id, results);
            }
        }
    }

    /**
     * Animates each target back to scale 1 and its recorded bounds. Images, visibility, clipping,
     * elevation and backgrounds are restored and the state is reset only when the set ends. The
     * set is stored in zoomState.animator so a new touch can cancel it.
     */
    public static void onComplete(final ZoomState zoomState, final Callback callback) {

        List<Animator> animatorList = new ArrayList<>();

        for (TargetView t : zoomState.targetViewList) {
            animatorList.add(ObjectAnimator.ofFloat(t.targetView,
                    View.SCALE_X,
                    t.targetView.getScaleX(),
                    1.0f));
            animatorList.add(ObjectAnimator.ofFloat(t.targetView,
                    View.SCALE_Y,
                    t.targetView.getScaleY(),
                    1.0f));
            animatorList.add(ObjectAnimator.ofInt(t.targetView,
                    "left",
                    t.targetView.getLeft(),
                    (int) t.rectF.left));
            animatorList.add(ObjectAnimator.ofInt(t.targetView,
                    "top",
                    t.targetView.getTop(),
                    (int) t.rectF.top));
            animatorList.add(ObjectAnimator.ofInt(t.targetView,
                    "right",
                    t.targetView.getRight(),
                    (int) t.rectF.right));
            animatorList.add(ObjectAnimator.ofInt(t.targetView,
                    "bottom",
                    t.targetView.getBottom(),
                    (int) t.rectF.bottom));
        }

        zoomState.animator = new AnimatorSet();
        zoomState.animator.playTogether(animatorList);
        zoomState.animator.setDuration(DURATION);
        zoomState.animator.setInterpolator(ZoomUtilsV25.INTERPOLATOR);
        zoomState.animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Reloads the views that onZoom collected; viewList is empty if the zoom never
                // went above 1x.
                for (View v : zoomState.viewList) {
                    // image size 1536 -> 512
                    if (v instanceof ImageView) {
                        ImageViewUtils.setImage((ImageView) v,
                                (String) v.getTag(R.id.current_image_filepath),
                                512, (String) v.getTag(R.id.current_image_filter_name),
                                false);
                    }
                }

                // Undoes the changes recorded by onStartZoom: hidden views are shown again,
                // clipping is turned back on, and the original elevations and backgrounds are put
                // back.
                for (View v : zoomState.invisibleViewList) {
                    v.setVisibility(View.VISIBLE);
                }

                for (ViewGroup vg : zoomState.clippedViewList) {
                    vg.setClipChildren(true);
                }

                for (View v : zoomState.elevatedViewList.keySet()) {
                    v.setElevation(zoomState.elevatedViewList.get(v));
                }

                for (View v : zoomState.backgroundViewList.keySet()) {
                    v.setBackground(zoomState.backgroundViewList.get(v));
                }

                // reset clears the targets and recorded views and creates a fresh animator, so the
                // restore loops above must run first.
                zoomState.reset();

                // The listener removes itself so it runs once for this set.
                animation.removeListener(this);
                try {
                    if (callback != null) {
                        callback.onZoomEnd();
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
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
     * Bounds of view in the coordinates of the top of its View ancestor chain, found by adding
     * each ancestor's left and top. Scroll offsets, translation and scale are not included.
     */
    public static void getGlobalVisibleRect(View view, Rect rect) {
        rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        View parent = (View) view.getParent();
        while (parent != null) {
            rect.offset(parent.getLeft(), parent.getTop());
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
    }

    /**
     * Same as the two-argument form, and also shifts rectParent by the same ancestor offsets
     * without the view's own left and top. This turns a rect given in the view parent's
     * coordinates into root coordinates.
     */
    public static void getGlobalVisibleRect(View view,
                                            Rect rect, Rect rectParent) {
        rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        View parent = (View) view.getParent();
        while (parent != null) {
            rect.offset(parent.getLeft(), parent.getTop());
            rectParent.offset(parent.getLeft(), parent.getTop());
            parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        }
    }

    /**
     * onZoomStart fires after a new zoom begins, onZoomEnd after the zoom-out animation ends and
     * the state is reset, and onSingleTapConfirmed for confirmed taps outside a zoom. Each call is
     * wrapped so any Throwable is printed.
     */
    public interface Callback {
        void onZoomStart();

        void onZoomEnd();

        void onSingleTapConfirmed();
    }

    /**
     * One zoomed frame and its original layout bounds within its parent.
     */
    private static class TargetView {
        private ViewGroup targetView;
        private RectF rectF;
    }

    /**
     * Mutable state shared by all gesture handlers of one sourceView and by onComplete.
     */
    public static class ZoomState {

        /**
         * Current zoom-out set; onComplete and reset replace it.
         */
        AnimatorSet animator = new AnimatorSet();
        /**
         * Tagged image views that are reloaded on zoom in and zoom out.
         */
        final List<View> viewList = new ArrayList<>();
        final List<View> invisibleViewList = new ArrayList<>();
        /**
         * Original elevation of each view that was raised.
         */
        final Map<View, Float> elevatedViewList = new HashMap<>();
        final Map<View, Drawable> backgroundViewList = new HashMap<>();
        /**
         * Ancestors whose clipChildren was turned off and must be turned back on.
         */
        final List<ViewGroup> clippedViewList = new ArrayList<>();
        /**
         * Zoom factor, kept within 1..8 by onZoom.
         */
        private float scale = 1.0f;
        /**
         * Scale center, relative to the hit area chosen in onStartZoom.
         */
        private float focusX;
        private float focusY;
        /**
         * Pan offsets applied after scaling.
         */
        private float distanceX;
        private float distanceY;
        /**
         * True from a successful onStartZoom until reset; it gates panning, tap forwarding and
         * callbacks.
         */
        private boolean onProgress = false;
        private boolean onScroll = false;
        private boolean onLongPressed = false;
        /**
         * Set once the high-resolution image reload has been done for this zoom.
         */
        private boolean notified = false;
        private boolean isDoubleTapped = false;
        private final List<TargetView> targetViewList = new ArrayList<>();

        public boolean isOnProgress() {
            return onProgress;
        }

        /**
         * Leaves onLongPressed and isDoubleTapped, which onDown manages, and the focus values,
         * which onStartZoom sets.
         */
        public void reset() {
            onProgress = false;
            distanceX = 0f;
            distanceY = 0f;
            scale = 1.0f;
            notified = false;
            viewList.clear();
            onScroll = false;
            targetViewList.clear();
            invisibleViewList.clear();
            elevatedViewList.clear();
            backgroundViewList.clear();
            clippedViewList.clear();
            animator = new AnimatorSet();
        }

        /**
         * Union of the targets' original bounds, truncated to int; an empty rect when there are
         * none. Example: pages (0,0,100,200) and (100,0,200,200) give (0,0,200,200).
         */
        public Rect getRect() {
            Rect rect = new Rect();
            if (!targetViewList.isEmpty()) {
                final RectF rectF = targetViewList.get(0).rectF;
                rect.set((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
            }
            for (int i = 1; i < targetViewList.size(); i++) {
                final RectF rectF = targetViewList.get(i).rectF;
                if (rect.left > rectF.left) {
                    rect.left = (int) rectF.left;
                }
                if (rect.top > rectF.top) {
                    rect.top = (int) rectF.top;
                }
                if (rect.right < rectF.right) {
                    rect.right = (int) rectF.right;
                }
                if (rect.bottom < rectF.bottom) {
                    rect.bottom = (int) rectF.bottom;
                }
            }
            return rect;
        }
    }
}

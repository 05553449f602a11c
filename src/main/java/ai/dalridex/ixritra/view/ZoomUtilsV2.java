/*
 * Pinch, double-tap and pan zoom for a view: touches on viewZoomed drive a ScaleGestureDetector
 * and a GestureDetector, which update a shared static ZoomState holding scale, focus point and pan
 * offset. From that state, applyZoom rewrites viewResized's layout bounds and scale, either at
 * once or animated. prepareZoom must run first, since it creates the static animator and state
 * every other method uses. On the first real enlargement, tagged image views inside the
 * RecyclerView are reloaded with 1536. onComplete animates back to viewZoomed's bounds, reloads
 * with 512, resets the state and fires onZoomEnd.
 */
package ai.dalridex.ixritra.view;

import ai.dalridex.ixritra.R;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranoto.asset.ixritra.ui.utils.ImageViewUtils;

import java.util.ArrayList;
import java.util.List;

public class ZoomUtilsV2 {
    public static final TimeInterpolator INTERPOLATOR = new TimeInterpolator() {
        @Override
        public float getInterpolation(float input) {
            // e^(8(t-1)) gives about 0.0003 at t=0, 0.018 at t=0.5 and 1 at t=1, so motion stays
            // slow and then rushes into the end value.
            return (float) Math.exp(8.0 * (input - 1.0f));
        }
    };
    public static final int DURATION = 300;//ms

    public interface Callback {
        void onZoomStart();

        void onZoomEnd();
    }

    //viewZoomed: view receiving the touch gestures, its bounds limit the zoom
    //viewResized: target view which is resized
    //callback: event listener
    public static void prepareZoom(Context context, final View viewZoomed, final View viewResized, final Callback callback) {
        Log.i(TAG, "prepareZoom: ++");
        // Both are static, so a later call replaces the animator and state for every view prepared
        // earlier.
        animator = new AnimatorSet();
        zoomState = new ZoomState();
        final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                onStartZoom(viewResized, viewZoomed, callback, detector.getEventTime(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                onZoom(detector.getScaleFactor(), zoomState, viewZoomed, viewResized, false);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });
        // Quick scale lets a double-tap-and-drag scale through onScale as well.
        scaleGestureDetector.setQuickScaleEnabled(true);

        final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            private MotionEvent onSingaleTapUPMotionEvent;

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Panning applies only while a zoom is active and the view is actually enlarged.
                if (zoomState.onProgress && viewResized.getScaleX() > 1.0f) {

                    // rect is viewZoomed's bounds scaled about the focus, without the pan, and is
                    // used to bound the pan.
                    RectF rect = new RectF(viewZoomed.getLeft(), viewZoomed.getTop(),
                            viewZoomed.getRight(), viewZoomed.getBottom());
                    Matrix matrix = new Matrix();
                    matrix.preScale(zoomState.scale, zoomState.scale, zoomState.focusX, zoomState.focusY);
                    matrix.mapRect(rect);

                    // onScroll distances are previous minus current position, so subtracting them
                    // accumulates finger movement.
                    zoomState.distanceX -= distanceX;
                    zoomState.distanceY -= distanceY;

                    // Keeps the scaled edges from moving inside viewZoomed: bounds 0..1000, scale
                    // 2, focus 500 give rect -500..1500, so distanceX is clamped to [-500, 500].
                    zoomState.distanceX = Math.max(Math.min(zoomState.distanceX, viewZoomed.getLeft() - rect.left), viewZoomed.getRight() - rect.right);
                    zoomState.distanceY = Math.max(Math.min(zoomState.distanceY, viewZoomed.getTop() - rect.top), viewZoomed.getBottom() - rect.bottom);

                    applyZoom(viewZoomed, zoomState, viewResized, false);
                }
                // Outside a zoom, a one-finger scroll sets onScroll, and the touch listener then
                // forwards raw events so viewResized scrolls itself.
                if (!zoomState.onProgress && e2.getPointerCount() <= 1) {
                    zoomState.onScroll = true;
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A copy is kept because the framework recycles the event before the tap is
                // confirmed.
                onSingaleTapUPMotionEvent = MotionEvent.obtain(e);
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (!zoomState.onProgress && e.getPointerCount() <= 1) {
                    // The down already went out in onDown; replaying the up only once no double
                    // tap can follow keeps a double tap from also clicking.
                    viewResized.dispatchTouchEvent(onSingaleTapUPMotionEvent);
                }
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap toggles: while zoomed it animates back, otherwise it zooms by 3
                // around the tap point (scale 1 becomes 3) with animation.
                if (zoomState.onProgress) {
                    onComplete(viewZoomed, viewResized, callback);
                } else {
                    onStartZoom(viewResized, viewZoomed, callback, e.getEventTime(), e.getX(), e.getY());
                    onZoom(3f, zoomState, viewZoomed, viewResized, true);
                }
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Outside a zoom, viewResized gets the down so it can start its own gesture.
                if (!zoomState.onProgress && e.getPointerCount() <= 1) {
                    viewResized.dispatchTouchEvent(e);
                }
                zoomState.onScroll = false;
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // After a long press, the following events are forwarded to viewResized as well.
                zoomState.onScroll = true;
                super.onLongPress(e);
            }

        });

        viewZoomed.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching during the onComplete animation cancels it; its cancel handler only
                // drops the listener, so the state is not reset and the zoom carries on from where
                // the view stopped.
                if (animator.isRunning() && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    animator.cancel();
                    zoomState.onProgress = true;
                }
                scaleGestureDetector.onTouchEvent(event);
                gestureDetector.onTouchEvent(event);

                if (zoomState.onScroll) {
                    viewResized.dispatchTouchEvent(event);
                }
                Log.i(TAG, "onTouch: " + zoomState.scale);
                // Lifting the finger near the original size snaps back: a pinch that ends at 1.05
                // triggers onComplete, one that ends at 1.2 stays zoomed.
                if (zoomState.onProgress && event.getActionMasked() == MotionEvent.ACTION_UP && zoomState.scale <= 1.1) {
                    Log.i(TAG, "onTouch: ----- " + zoomState.scale);
                    onComplete(viewZoomed, viewResized, callback);
                }

                // Every event is consumed, so viewZoomed gets no default touch handling.
                return true;
            }
        });
    }

    private static void onZoom(float scaleFactor, ZoomState zoomState, View viewZoomed, View viewResized, boolean withAnimation) {
        // Scale never drops below 1: scale 1.2 with factor 0.5 gives 0.6, which is raised to 1.0.
        zoomState.scale = Math.max(1.0f, zoomState.scale * scaleFactor);
        applyZoom(viewZoomed, zoomState, viewResized, withAnimation);
        // notified limits the lookup and 1536 reload to once per zoom session, until reset.
        // viewResized must be a RecyclerView or the cast throws.
        if (!zoomState.notified && viewResized.getScaleX() > 1.f) {
            findAllViewByTag((RecyclerView) viewResized, R.id.current_image_filepath, zoomState.viewList);
            for (View view : zoomState.viewList) {
                if (view instanceof ImageView) {
                    ImageViewUtils.setImage(((ImageView) view), (String) view.getTag(R.id.current_image_filepath), 1536, (String) view.getTag(R.id.current_image_filter_name), false);
                }
            }
            zoomState.notified = true;
        }
    }

    /**
     * Shared zoom-out animation, created by prepareZoom and replaced by each onComplete.
     */
    private static AnimatorSet animator;

    private static void onStartZoom(View viewResized, View viewZoomed, Callback callback, long eventTime, float x, float y) {
        // A cancel makes viewResized drop any gesture it started from forwarded events.
        viewResized.dispatchTouchEvent(MotionEvent.obtain(eventTime, eventTime, MotionEvent.ACTION_CANCEL, x, y, 0));
        Matrix matrix = new Matrix();
        // Rebuilds the current transform, scale about the old focus then pan, and inverts it so
        // the touch point is mapped back into untransformed coordinates.
        matrix.preTranslate(zoomState.distanceX, zoomState.distanceY);
        matrix.preScale(zoomState.scale, zoomState.scale, zoomState.focusX, zoomState.focusY);
        Matrix m1 = new Matrix();
        matrix.invert(m1);
        RectF rect = new RectF(viewZoomed.getLeft(), viewZoomed.getTop(), viewZoomed.getRight(), viewZoomed.getBottom());
        matrix.mapRect(rect);
        // x and y are relative to viewZoomed, while the matrix works in its parent's coordinates.
        // With scale 1 and no pan, the new focus is just left+x, top+y.
        float[] point = new float[]{viewZoomed.getLeft() + x, viewZoomed.getTop() + y};
        m1.mapPoints(point);
        zoomState.focusX = point[0];
        zoomState.focusY = point[1];

        // The pan restarts from zero around the new focus.
        zoomState.distanceX = 0.0f;
        zoomState.distanceY = 0.0f;

        zoomState.onProgress = true;

        // Cancelling a running zoom-out keeps its end listener from resetting the state in the
        // middle of this gesture.
        animator.cancel();

        if (callback != null) {
            try {
                callback.onZoomStart();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Maps viewZoomed's bounds by scale about the focus, then pan: bounds 0..1000, scale 2, focus
     * 500, distanceX 100 give -400..1600. viewResized takes those bounds plus the scale, pivoted
     * at its top-left corner.
     */
    private static void applyZoom(final View viewZoomed, ZoomState zoomState, final View viewResized, boolean withAnimation) {
        RectF rect = new RectF(viewZoomed.getLeft(), viewZoomed.getTop(),
                viewZoomed.getRight(), viewZoomed.getBottom());
        Matrix matrix = new Matrix();
        matrix.preTranslate(zoomState.distanceX, zoomState.distanceY);
        matrix.preScale(zoomState.scale, zoomState.scale, zoomState.focusX, zoomState.focusY);
        matrix.mapRect(rect);

        if (withAnimation) {
            viewResized.setPivotX(0.0f);
            viewResized.setPivotY(0.0f);

            // A new local set per call, animating from the view's current values; the int casts
            // truncate toward zero.
            AnimatorSet set = new AnimatorSet();

            set.play(ObjectAnimator.ofFloat(viewResized, View.SCALE_X, viewResized.getScaleX(), zoomState.scale))
                    .with(ObjectAnimator.ofFloat(viewResized, View.SCALE_Y, viewResized.getScaleY(), zoomState.scale))
                    .with(ObjectAnimator.ofInt(viewResized, "left", viewResized.getLeft(), (int) rect.left))
                    .with(ObjectAnimator.ofInt(viewResized, "top", viewResized.getTop(), (int) rect.top))
                    .with(ObjectAnimator.ofInt(viewResized, "right", viewResized.getRight(), (int) rect.right))
                    .with(ObjectAnimator.ofInt(viewResized, "bottom", viewResized.getBottom(), (int) rect.bottom));
            set.setDuration(DURATION);
            set.setInterpolator(INTERPOLATOR);
            set.start();
        } else {
            viewResized.setLeft((int) rect.left);
            viewResized.setTop((int) rect.top);
            viewResized.setRight((int) rect.right);
            viewResized.setBottom((int) rect.bottom);
            viewResized.setPivotX(0.0f);
            viewResized.setPivotY(0.0f);
            viewResized.setScaleX(zoomState.scale);
            viewResized.setScaleY(zoomState.scale);
        }
    }

    /**
     * Gesture state shared by every handler: scale is kept at 1 or more by onZoom, focus is in
     * viewZoomed's parent coordinates, and distance is the clamped pan offset.
     */
    private static class ZoomState {
        private float scale = 1.0f;

        private float focusX;

        private float focusY;

        private float distanceX;

        private float distanceY;

        private boolean onProgress = false;

        /**
         * Set when touches should be forwarded to viewResized; onDown clears it, reset leaves it
         * alone.
         */
        private boolean onScroll = false;

        private boolean notified = false;

        /**
         * Tagged views collected on the first enlargement and reloaded again when the zoom ends.
         */
        final List<View> viewList = new ArrayList<>();

        /**
         * Called when the zoom-out animation ends, so the next gesture starts at scale 1 with no
         * focus or pan.
         */
        public void reset() {
            onProgress = false;
            distanceX = 0.0f;
            distanceY = 0.0f;
            focusX = 0.0f;
            focusY = 0.0f;
            scale = 1.0f;
            notified = false;
            viewList.clear();
        }
    }


    private static ZoomState zoomState;

    private static final String TAG = "ai.dalridex.ixritra.view.ZoomUtilsV2";

    /**
     * Depth-first search that appends every descendant with a non-null value for this tag key. The
     * list is not cleared here; reset does that.
     */
    private static void findAllViewByTag(ViewGroup parent, int tag, List<View> viewList) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getTag(tag) != null) {
                viewList.add(child);
            }
            if (child instanceof ViewGroup) {
                findAllViewByTag((ViewGroup) child, tag, viewList);
            }
        }
    }


    /**
     * Requires prepareZoom first, as it uses the static animator and state. Animates scale back to
     * 1 and the bounds back to viewZoomed's.
     */
    public static void onComplete(final View viewZoomed, final View viewResized, final Callback callback) {
        animator.cancel();
        animator = new AnimatorSet();
        animator.play(ObjectAnimator.ofFloat(viewResized, View.SCALE_X, viewResized.getScaleX(), 1.f))
                .with(ObjectAnimator.ofFloat(viewResized, View.SCALE_Y, viewResized.getScaleY(), 1.f))
                .with(ObjectAnimator.ofInt(viewResized, "left", viewResized.getLeft(), viewZoomed.getLeft()))
                .with(ObjectAnimator.ofInt(viewResized, "top", viewResized.getTop(), viewZoomed.getTop()))
                .with(ObjectAnimator.ofInt(viewResized, "right", viewResized.getRight(), viewZoomed.getRight()))
                .with(ObjectAnimator.ofInt(viewResized, "bottom", viewResized.getBottom(), viewZoomed.getBottom()));
        animator.setDuration(DURATION);
        animator.setInterpolator(INTERPOLATOR);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Only a finished animation runs this: the reload with 512, the reset and
                // onZoomEnd. A cancel skips all three.
                for (View view : zoomState.viewList) {
                    if (view instanceof ImageView) {
                        ImageViewUtils.setImage(((ImageView) view), (String) view.getTag(R.id.current_image_filepath), 512, (String) view.getTag(R.id.current_image_filter_name), false);
                    }
                }
                zoomState.reset();
                animator.removeListener(this);
                try {
                    if (callback != null) {
                        callback.onZoomEnd();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                animator.removeListener(this);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }
}

/*
 * Shows a square image that the user can slide along its longer side after a long press, and
 * reports mostly vertical flings to a callback. The detector built in init switches state to drag
 * mode on long press. onScroll then moves a shift kept as a fraction of the view size, clamps it
 * so the bitmap still covers the view, and stores it in default SharedPreferences under keys
 * prefixed by storyId. onDraw clips to the area inside the background padding and draws with that
 * shift, and lifting the finger ends drag mode.
 */
package com.dranoto.asset.ixritra.ui.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
    private static final String TAG = SquareImageView.class.getName();
    /**
     * Horizontal shift as a fraction of view width, so a stored value still fits after a resize; 0
     * means no shift.
     */
    private float translateXFactor = 0;
    private float translateYFactor = 0;
    private String storyId;
    /**
     * 0 is idle and 1 is drag mode, entered on long press and left on up or cancel.
     */
    private int state = 0;
    private OnActionCallBack callBack;
    /**
     * Needed by onScroll to compute bounds; while it is null, drags are ignored.
     */
    private Bitmap bitmap;

    public SquareImageView(Context context) {
        super(context);
        init();
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        setHapticFeedbackEnabled(true);
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // storyId is still null during construction, so these keys begin with "null"; setStoryId
        // reads them again under the real id.
        translateXFactor = defaultSharedPreferences.getFloat(storyId + "translateXFactor", 0);
        translateYFactor = defaultSharedPreferences.getFloat(storyId + "translateYFactor", 0);

        Log.d(TAG, "init: " + translateXFactor + " " + translateYFactor + " " + storyId);

        this.gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                Log.i(TAG, "onDown: ");
                if (state == 2) {
                    state = 0;
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                Log.d(TAG, "onScroll: ");
                if (state == 1 && bitmap != null) {
                    if (bitmap.getWidth() >= bitmap.getHeight()) {
                        // distanceX is the previous minus the current position, so subtracting it
                        // moves the image with the finger.
                        translateXFactor = (translateXFactor - distanceX / getWidth());
                        Rect rect = getClipRect();
                        // The bitmap's width scaled to the clip height; the allowed shift either
                        // way is half the overflow over the view width. A 2000×1000 bitmap in a
                        // 500 px view without padding scales to 1000 px wide, so the factor is
                        // clamped to ±0.5, that is ±250 px.
                        float imageWidth = bitmap.getWidth() * rect.height() / bitmap.getHeight();
                        float offsetXFactor = ((imageWidth - (float) getWidth()) * 1.0f / 2.0f / (float) getWidth());
                        translateXFactor = Math.max(-offsetXFactor, Math.min(translateXFactor, offsetXFactor));
                        // commit writes synchronously on every scroll step, so the position
                        // outlives the view.
                        defaultSharedPreferences.edit().putFloat(storyId + "translateXFactor", translateXFactor).commit();
                    } else {
                        // Portrait bitmaps scroll vertically by the same rule, with width and
                        // height swapped.
                        translateYFactor = (translateYFactor - distanceY / getHeight());
                        Rect rect = getClipRect();
                        float imageHeight = bitmap.getHeight() * rect.width() / bitmap.getWidth();
                        float offsetYFactor = ((imageHeight - (float) getHeight()) * 1.0f / 2.0f / (float) getHeight());
                        translateYFactor = Math.max(-offsetYFactor, Math.min(translateYFactor, offsetYFactor));
                        defaultSharedPreferences.edit().putFloat(storyId + "translateYFactor", translateYFactor).commit();
                    }
                    invalidate();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Log.d(TAG, "onLongPress: ");
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                state = 1;
                // After a long press the detector reports no scrolls for the rest of the gesture;
                // replaying this event as UP then DOWN restarts it here so later moves reach
                // onScroll, and disabling long press first keeps the new DOWN from firing another.
                MotionEvent cancelEvent = MotionEvent.obtain(e);
                cancelEvent.setAction(MotionEvent.ACTION_UP);
                gestureDetector.setIsLongpressEnabled(false);
                gestureDetector.onTouchEvent(cancelEvent);
                cancelEvent.setAction(MotionEvent.ACTION_DOWN);
                gestureDetector.onTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                Log.d(TAG, "onFling: " + velocityX + " " + velocityY);
                // Only flings more vertical than horizontal are consumed and reported; the rest
                // return false.
                if ((Math.abs(velocityX) < Math.abs(velocityY))) {
                    if (callBack != null) {
                        callBack.onFling();
                    }
                    return true;
                } else
                    return false;
            }
        });
        gestureDetector.setIsLongpressEnabled(true);
    }

    private GestureDetector gestureDetector;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = resolveSize(widthMeasureSpec, ViewGroup.LayoutParams.MATCH_PARENT);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d(TAG, "onDraw: " + translateXFactor + " " + translateYFactor);
        Rect rect = getClipRect();
        canvas.save();
        // Clipping before the shift keeps the moved image inside the padded area instead of over
        // the background's border.
        canvas.clipRect(rect);
        float translateX = translateXFactor * getWidth();
        float translateY = translateYFactor * getHeight();
        canvas.translate(translateX, translateY);
        super.onDraw(canvas);
        canvas.restore();
    }

    private Rect getClipRect() {
        // Inset by the background's padding; with no background the rectangle is the whole view.
        Rect rect = new Rect();
        Drawable background = getBackground();
        if (background != null) {
            background.getPadding(rect);
        }

        rect = new Rect(rect.left, rect.top, getWidth() - rect.right, getHeight() - rect.bottom);
        return rect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP: {
                // Reset before the detector sees the event, so each new gesture needs its own long
                // press to drag.
                gestureDetector.setIsLongpressEnabled(true);
                state = 0;
            }
        }
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
    }

    public SquareImageView setStoryId(String storyId) {
        this.storyId = storyId;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Loads the stored shift for this id; no redraw is requested here.
        translateXFactor = defaultSharedPreferences.getFloat(storyId + "translateXFactor", 0);
        translateYFactor = defaultSharedPreferences.getFloat(storyId + "translateYFactor", 0);
        return this;
    }

    public SquareImageView setCallBack(OnActionCallBack callBack) {
        this.callBack = callBack;
        return this;
    }

    public SquareImageView setTranslateX(float translateX) {
        // The argument is a fraction of view width, not pixels, and is stored unclamped under the
        // current storyId.
        this.translateXFactor = translateX;
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putFloat(storyId + "translateXFactor", translateXFactor).commit();
        invalidate();
        return this;
    }

    public SquareImageView setTranslateY(float translateY) {
        this.translateYFactor = translateY;
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putFloat(storyId + "translateYFactor", translateYFactor).commit();
        invalidate();
        return this;
    }

    public interface OnActionCallBack {
        void onFling();
    }
}

/*
 * Displays a photo through an image matrix so that a chosen region of the bitmap fills a target
 * rectangle centred in the view, and in edit mode lets the user drag and pinch to change that
 * region. The region is kept in sourceBounds as fractions of the bitmap size. The gesture
 * listeners build screen-space matrices, performTransform maps them back into bitmap space and
 * clamps them, and setMatrix rebuilds the image matrix through IxriTraUiEngine. onMeasure turns
 * targetBounds into pixel rectangles, and the page rectangle among them drives hit testing and the
 * overlays that onDraw stacks over the photo. setMatrix acts only once sourceBounds, the bitmap
 * and a measured target all exist.
 */
package com.dranoto.asset.ixritra.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;

/**
 * 相片编辑界面
 * <p>
 * （1）拖动相片可调整位置
 * （2）两个手指缩放可调整大小
 */
public class EditPhotoViewV2 extends AppCompatImageView {

    private final static String TAG = EditPhotoViewV2.class.getName();
    /**
     * 最小宽/高缩放比例
     */
    private RectF minSourceRect = new RectF();
    /**
     * 边框
     */
    Paint paintBorderLine;
    /**
     * create box for border of target area
     */
    Paint paintBorder;
    /**
     * the bg paint of the dash line
     */
    Paint paintDashBG;
    /**
     * dash line
     */
    Paint paintDash;
    /**
     * 网格线
     */
    Paint paintCropGrid;
    /**
     * paint to dim the area outside of target bounds
     */
    Paint paintDim;
    /**
     * paint to dim the area between surface and page
     */
    Paint paintSurface;
    /**
     * 显示外部模版时 遮罩的 paint
     */
    Paint maskPaint;
    /**
     * 显示 Bitmap
     */
    Paint bitmapPaint;
    /**
     * text paint
     */
    Paint paintText;
    /**
     * 当前相片
     */
    private Bitmap bitmap;
    /**
     * 源矩形
     */
    private RectF sourceBounds;
    /**
     * 目标矩形（Surface）
     */
    private RectF targetBounds;
    /**
     * 目标矩形显示到屏幕上的大小，单位 pixel
     */
    private Rect targetBoundsMeasured;
    /**
     * external mask (alpha)
     */
    private Bitmap bitmapMask;
    /**
     * cropped photo
     */
    private Bitmap bitmapCrop;
    /**
     * 描边, paint the dash border on cropped photo
     */
    private Bitmap bitmapDashBorder;
    /**
     * 描边  paint the main border on cropped photo
     */
    private Bitmap bitmapBorderMask;
    /**
     * 低画质提示图标 paint the exclamation of low quality picture
     */
    private Bitmap bitmapPoorQuality;
    /**
     * the bitmap of the crop frame
     */
    private Bitmap bitmapCropFrame;
    /**
     * cropped border width
     */
    private float borderWidth;
    /**
     * 图片是否调整过
     */
    private boolean isUpdated;
    /**
     * 回调事件：已经到最小dpi
     */
    private Callback callback;
    /**
     * 手势缩放识别器
     */
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * 手势识别器
     */
    private GestureDetector gestureDetector;
    /**
     * if picture has flipped
     */
    private boolean flip = false;
    /**
     * 照片旋转角度 press the rotate button to rotate the picture
     */
    private float userRotation = 0f;
    /**
     * 是否按下
     */
    private boolean isPressed;
    /**
     * if the view is in edit mode
     */
    private boolean editMode = false;
    /**
     * 容器左右偏移（相对容器宽度的比例）
     */
    private float surfaceXOffset = 0;
    /**
     * 容器上下偏移（相对容器高度的比例）
     */
    private float surfaceYOffset = 0;
    /**
     * 容器宽度 相对屏幕的百分比
     */
    private float surfaceWidthFactor = 0;
    /**
     * 容器高度 相对屏幕的百分比
     */
    private float surfaceHeightFactor = 0;
    /**
     * 照片布局宽度 相对屏幕的百分比
     */
    private float targetWidthFactor = 0.75f;
    /**
     * 照片布局高度 相对屏幕的百分比
     */
    private float targetHeightFactor = 0.75f;
    /**
     * crop frame scale factor
     */
    private float cropFrameScaleFactor = 0.75f;
    /**
     * foreground scale factor
     */
    private float foregroundScaleFactor = 0.75f;
    /**
     * mop version，1：mop version 1.x；2：mop version 2.0
     */
    private int mopVersion = 1;
    /**
     * 屏幕显示出来的目标矩形
     */
    private Rect targetBoundsMeasuredPage;
    /**
     * crop image mask
     */
    private Xfermode xfermode;
    /**
     * allow touch even the touch point is outside of target bounds
     */
    private boolean allowOutsideTouch;
    /**
     * source rect 是否被更新
     */
    private boolean isUpdatedSourceRect;
    /**
     * 是否显示边框
     */
    private boolean drawBorder = true;
    /**
     * draw dash border
     */
    private boolean drawDashBorder = true;
    /**
     * draw crop grid
     */
    private boolean drawCropGrid = true;
    /**
     * 回调：改变大小、位置后回调
     */
    private ZoomCallback zoomCallback;
    /**
     * 松开回调监听
     */
    private TouchCallback touchCallback;
    /**
     * the image rect of the poor quality icon
     */
    private RectF poorQualityImageRect;
    /**
     * crop frame rect
     */
    private Rect cropFrameRect;
    /**
     * foreground image rect
     */
    private Rect foregroundImageRect;
    /**
     * 低画质 hint message
     */
    private String poorQualityMessage;
    /**
     * cropped image rect
     */
    private Rect croppedImageRect;
    /**
     * border color
     */
    private int borderColor = Color.TRANSPARENT;
    /**
     * dimmed area color when pressed
     */
    private int dimColor = Color.argb(127, 0, 0, 0);
    /**
     * background color
     */
    private int backgroundColor = Color.parseColor("#F3F4F6");
    /**
     * surface color
     */
    private int surfaceColor = Color.TRANSPARENT;
    /**
     * the aspect ratio of the page
     */
    public float surfaceRatio;
    /**
     * rotate the crop frame and foreground image by orientation
     */
    private boolean rotatable;
    /**
     * it works when rotatable is true, false: landscape, true: portrait
     */
    private boolean portrait;
    /**
     * shadows
     */
    Paint paintShadow;
    /**
     * if has shadows
     */
    private boolean hasShadows;
    /**
     * local coordinates of the shadow
     */
    private RectF shadowRectF;

    /**
     * 照片编辑 回调
     */
    public interface Callback {
        /**
         * 缩放大小到达最小照片分辨率的时候回调
         */
        void onDpiLimitReached();
    }

    /**
     * 缩放/拖动回调
     */
    public interface ZoomCallback {
        /**
         * 缩放比例改变回调
         */
        void onZoomChanged();
    }

    /**
     * touch callback;
     */
    public interface TouchCallback {
        /**
         * when finger up
         */
        void onTouchUp();
    }

    /**
     * Each constructor builds the same paints before calling init, because init sets stroke widths
     * and the border colour on them and would fail on null paints if called earlier. The 5 and 3
     * pixel stroke widths set here are all replaced by density-scaled values in init.
     */
    public EditPhotoViewV2(Context context) {
        super(context);
        paintBorder = new Paint();
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorderLine = new Paint();
        paintBorderLine.setStyle(Paint.Style.STROKE);
        paintDashBG = new Paint();
        paintDashBG.setColor(Color.argb(127, 255, 255, 255));
        paintDashBG.setStyle(Paint.Style.STROKE);
        paintDashBG.setStrokeWidth(5);
        paintDash = new Paint();
        paintDash.setColor(Color.argb(127, 33, 33, 33));
        paintDash.setStyle(Paint.Style.STROKE);
        paintDash.setStrokeWidth(5);
        // The dash on and off lengths are 15 raw pixels each; init scales only stroke widths, not
        // these intervals.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{15, 15}, 0);
        paintDash.setPathEffect(dashPathEffect);
        paintCropGrid = new Paint();
        paintCropGrid.setColor(Color.argb(127, 255, 255, 255));
        paintCropGrid.setStyle(Paint.Style.STROKE);
        paintCropGrid.setStrokeWidth(3);

        // paintDim is shared: drawBackground and dimOutside recolour it on every draw, so this
        // starting colour is overwritten before onDraw uses it.
        paintDim = new Paint();
        paintDim.setColor(backgroundColor);
        paintDim.setStyle(Paint.Style.FILL_AND_STROKE);
        // paintSurface gets its colour and alpha set again each time drawSurfaceMargins draws.
        paintSurface = new Paint();
        paintSurface.setColor(surfaceColor);
        paintSurface.setStyle(Paint.Style.FILL_AND_STROKE);
        // Refilled by drawPoorQualityIcon on each draw, so no new rect is needed per frame.
        poorQualityImageRect = new RectF(0, 0, 0, 0);
        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);
        bitmapPaint = new Paint();
        bitmapPaint.setColor(Color.BLACK);
        bitmapPaint.setStyle(Paint.Style.FILL);
        // These rectangles are allocated once and overwritten with set() while drawing;
        // foregroundImageRect is also the instance getForegroundImageRect hands out.
        cropFrameRect = new Rect(0, 0, 0, 0);
        foregroundImageRect = new Rect(0, 0, 0, 0);
        croppedImageRect = new Rect(0, 0, 0, 0);
        paintText = new Paint();
        paintText.setColor(Color.parseColor("#333333"));
        paintText.setAntiAlias(true);
        // Shadow strips are drawn in black at alpha 30 out of 255.
        paintShadow = new Paint();
        paintShadow.setColor(Color.argb(30, 0x00, 0x00, 0x00));
        init(context, null);
    }

    /**
     * Same paint setup as the one-argument constructor, with the XML attributes passed to the
     * superclass.
     */
    public EditPhotoViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintBorder = new Paint();
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorderLine = new Paint();
        paintBorderLine.setStyle(Paint.Style.STROKE);
        paintDashBG = new Paint();
        paintDashBG.setColor(Color.argb(127, 255, 255, 255));
        paintDashBG.setStyle(Paint.Style.STROKE);
        paintDashBG.setStrokeWidth(5);
        paintDash = new Paint();
        paintDash.setColor(Color.argb(127, 33, 33, 33));
        paintDash.setStyle(Paint.Style.STROKE);
        paintDash.setStrokeWidth(5);
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{15, 15}, 0);
        paintDash.setPathEffect(dashPathEffect);
        paintCropGrid = new Paint();
        paintCropGrid.setColor(Color.argb(127, 255, 255, 255));
        paintCropGrid.setStyle(Paint.Style.STROKE);
        paintCropGrid.setStrokeWidth(3);

        paintDim = new Paint();
        paintDim.setColor(backgroundColor);
        paintDim.setStyle(Paint.Style.FILL_AND_STROKE);
        paintSurface = new Paint();
        paintSurface.setColor(surfaceColor);
        paintSurface.setStyle(Paint.Style.FILL_AND_STROKE);
        poorQualityImageRect = new RectF(0, 0, 0, 0);
        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);
        bitmapPaint = new Paint();
        bitmapPaint.setColor(Color.BLACK);
        bitmapPaint.setStyle(Paint.Style.FILL);
        cropFrameRect = new Rect(0, 0, 0, 0);
        foregroundImageRect = new Rect(0, 0, 0, 0);
        croppedImageRect = new Rect(0, 0, 0, 0);
        paintText = new Paint();
        paintText.setColor(Color.parseColor("#333333"));
        paintText.setAntiAlias(true);
        paintShadow = new Paint();
        paintShadow.setColor(Color.argb(30, 0x00, 0x00, 0x00));
        init(context, attrs);
    }

    /**
     * Same setup again, with a default style attribute passed to the superclass.
     */
    public EditPhotoViewV2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        paintBorder = new Paint();
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorderLine = new Paint();
        paintBorderLine.setStyle(Paint.Style.STROKE);
        paintDashBG = new Paint();
        paintDashBG.setColor(Color.argb(127, 255, 255, 255));
        paintDashBG.setStyle(Paint.Style.STROKE);
        paintDashBG.setStrokeWidth(5);
        paintDash = new Paint();
        paintDash.setColor(Color.argb(127, 33, 33, 33));
        paintDash.setStyle(Paint.Style.STROKE);
        paintDash.setStrokeWidth(5);
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{15, 15}, 0);
        paintDash.setPathEffect(dashPathEffect);
        paintCropGrid = new Paint();
        paintCropGrid.setColor(Color.argb(127, 255, 255, 255));
        paintCropGrid.setStyle(Paint.Style.STROKE);
        paintCropGrid.setStrokeWidth(3);

        paintDim = new Paint();
        paintDim.setColor(backgroundColor);
        paintDim.setStyle(Paint.Style.FILL_AND_STROKE);
        paintSurface = new Paint();
        paintSurface.setColor(surfaceColor);
        paintSurface.setStyle(Paint.Style.FILL_AND_STROKE);
        poorQualityImageRect = new RectF(0, 0, 0, 0);
        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);
        bitmapPaint = new Paint();
        bitmapPaint.setColor(Color.BLACK);
        bitmapPaint.setStyle(Paint.Style.FILL);
        cropFrameRect = new Rect(0, 0, 0, 0);
        foregroundImageRect = new Rect(0, 0, 0, 0);
        croppedImageRect = new Rect(0, 0, 0, 0);
        paintText = new Paint();
        paintText.setColor(Color.parseColor("#333333"));
        paintText.setAntiAlias(true);
        paintShadow = new Paint();
        paintShadow.setColor(Color.argb(30, 0x00, 0x00, 0x00));
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Sizes scale with density: at density 3 the border is 15 pixels, border-line and dash
        // strokes about 5 pixels, and the grid 3 pixels.
        float d = context.getResources().getDisplayMetrics().density;
        borderWidth = d * 5;
        paintBorder.setStrokeWidth(borderWidth);
        paintBorderLine.setStrokeWidth(d * 1.66f);
        paintCropGrid.setStrokeWidth(d * 1);
        paintDash.setStrokeWidth(d * 1.66f);
        paintDashBG.setStrokeWidth(d * 1.66f);
        // 13.33 dp comes to about 40 pixels at density 3.
        float textSize = getResources().getDisplayMetrics().density * 13.33f;
        paintText.setTextSize(textSize);
        paintBorder.setColor(borderColor);
        paintBorderLine.setColor(borderColor);
        // DST_IN keeps the pixels already on the canvas only where the drawn bitmap has alpha,
        // scaling their alpha by it; maskPaint uses it for the external mask and for shaping the
        // border colour in drawBorder.
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        maskPaint.setXfermode((PorterDuffXfermode) xfermode);
        // A software layer gives the view its own offscreen bitmap, so the DST_IN compositing
        // works on this view's own pixels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Each onScale step becomes a scale matrix around the fingers' focus point, applied to the
        // crop in view space.
        this.scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                Log.d(TAG, "onScale: ");
                Matrix matrix = new Matrix();
                // The factor is the previous span over the current span, so spreading the fingers
                // gives a value below 1: going from 200 to 250 pixels scales the source rect by
                // 0.8, and the photo appears larger.
                matrix.setScale(detector.getPreviousSpan() / detector.getCurrentSpan(),
                        detector.getPreviousSpan() / detector.getCurrentSpan(),
                        detector.getFocusX(), detector.getFocusY());
                // false selects the scaling branch of performTransform, which enforces the minimum
                // size and shrinks the rect to fit inside the bitmap.
                performTransform(matrix, false);
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                Log.d(TAG, "onScaleBegin: ");
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                Log.d(TAG, "onScaleEnd: ");
            }
        });

        this.gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                Log.d(TAG, "onDown: ");
                // onDown must return true or GestureDetector ignores the rest of the gesture;
                // isPressed switches onDraw to its pressed layout.
                isPressed = true;
                invalidate();
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
                Log.d(TAG, "onShowPress: ");
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                Log.d(TAG, "onSingleTapUp: ");
                // Taps are not consumed; only drags and pinches change the crop.
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX and distanceY are the previous position minus the current one, so a
                // 30-pixel drag to the right gives -30 and moves the source rect left, making the
                // photo follow the finger.
                Matrix matrix = new Matrix();
                matrix.setTranslate(distanceX, distanceY);
                // true selects the translation branch, which slides the rect back inside the
                // bitmap without resizing it.
                performTransform(matrix, true);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                Log.d(TAG, "onLongPress: ");
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings add no momentum; the crop moves only while the finger drags.
                Log.d(TAG, "onFling: ");
                return false;
            }
        });
    }

    /**
     * transform the crop rect
     *
     * @param transform    the transform matrix
     * @param isTranslated true if matrix is created by translate (rather than scale)
     */
    private void performTransform(Matrix transform, boolean isTranslated) {
        // Any failure while mapping, inverting or calling back is caught and printed; a failure
        // before setSourceBounds leaves the stored bounds as they were.
        try {
            if (bitmap != null) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // sourceBounds holds fractions, so multiplying by the bitmap size gives bitmap
                // pixels: on a 4000x3000 bitmap, left 0.25 becomes 1000.
                RectF to = new RectF(sourceBounds);
                to.left *= w;
                to.top *= h;
                to.right *= w;
                to.bottom *= h;
                // The image matrix maps bitmap pixels to view pixels, which puts the rect in the
                // same space as the gesture matrix; if that matrix rotates, mapRect gives the
                // axis-aligned bounds.
                getImageMatrix().mapRect(to);
                transform.mapRect(to);
                Matrix inverse = new Matrix();
                // The inverse of the still-unchanged image matrix carries the moved rect back into
                // bitmap pixels; the matrix is rebuilt only after setSourceBounds below.
                getImageMatrix().invert(inverse);
                inverse.mapRect(to);
                //constraint to rect
                if (!isTranslated) {
                    // The minimum is minSourceRect's width and height as fractions of the bitmap;
                    // its default is an empty rect, so no minimum applies until setMinSourceRect
                    // is called.
                    boolean mustReachMinScale = false;
                    // Example: a minimum width of 0.2 on a 4000-pixel bitmap is 800, so a 600-wide
                    // rect centred at x 2000 is widened to 1600..2400.
                    if (to.width() < minSourceRect.width() * w) {
                        Log.d(TAG, "performTransform: <<w< ");
                        float throttledScaleX = to.centerX();
                        to.left = throttledScaleX - (minSourceRect.width() / 2f) * w;
                        to.right = throttledScaleX + (minSourceRect.width() / 2f) * w;
                        mustReachMinScale = true;
                    }
                    if (to.height() < minSourceRect.height() * h) {
                        Log.d(TAG, "performTransform: <<h< ");
                        float throttledScaleY = to.centerY();
                        to.top = throttledScaleY - (minSourceRect.height() / 2f) * h;
                        to.bottom = throttledScaleY + (minSourceRect.height() / 2f) * h;
                        mustReachMinScale = true;
                    }
                    // With a Callback set, reaching the minimum fires onDpiLimitReached and drops
                    // the whole step, leaving the crop unchanged; without one the widened rect is
                    // kept and the edge checks below still run.
                    if (mustReachMinScale && callback != null) {
                        callback.onDpiLimitReached();
                        return;
                    }
                    // A rect past the left edge is scaled around its right edge and vertical
                    // centre so left lands on 0 and the aspect ratio holds: width 1000 with left
                    // -200 gives factor 0.8, right stays put, left becomes 0.
                    if (to.left < 0) {
                        Matrix centeredScale = new Matrix();
                        centeredScale.setScale((to.width() + to.left) / to.width(), (to.width() + to.left) / to.width(), to.right, to.centerY());
                        centeredScale.mapRect(to);
                    }
                    // The top edge is handled the same way, anchored at the bottom edge and the
                    // horizontal centre.
                    if (to.top < 0) {
                        Matrix centeredScale = new Matrix();
                        centeredScale.setScale((to.height() + to.top) / to.height(), (to.height() + to.top) / to.height(), to.centerX(), to.bottom);
                        centeredScale.mapRect(to);
                    }
                    // Past the right edge the rect shrinks around its left edge: width 1000 with
                    // right 4200 on a 4000-pixel bitmap gives factor 0.8, and right becomes 4000.
                    if (to.right > w) {
                        Matrix centeredScale = new Matrix();
                        centeredScale.setScale((to.width() + (w - to.right)) / to.width(), (to.width() + (w - to.right)) / to.width(), to.left, to.centerY());
                        centeredScale.mapRect(to);
                    }
                    // Past the bottom edge it shrinks around the top edge in the same way.
                    if (to.bottom > h) {
                        Matrix centeredScale = new Matrix();
                        centeredScale.setScale((to.height() + (h - to.bottom)) / to.height(), (to.height() + (h - to.bottom)) / to.height(), to.centerX(), to.top);
                        centeredScale.mapRect(to);
                    }
                } else {
                    // Dragging keeps the size and slides the rect back by the overshoot, so left
                    // -50 moves it 50 pixels right; the right and bottom checks come after left
                    // and top.
                    if (to.left < 0) {
                        to.offset(-to.left, 0);
                    }
                    if (to.top < 0) {
                        to.offset(0, -to.top);
                    }
                    if (to.right > w) {
                        to.offset(w - to.right, 0);
                    }
                    if (to.bottom > h) {
                        to.offset(0, h - to.bottom);
                    }
                }
                // Dividing by the bitmap size turns the result back into fractions before it is
                // stored.
                to.left /= w;
                to.top /= h;
                to.right /= w;
                to.bottom /= h;
                // The bounds are stored before setMatrix, which reads them to build the next image
                // matrix; zoomCallback then fires after every applied drag or pinch step.
                setSourceBounds(to);
                setMatrix();
                if (zoomCallback != null) {
                    zoomCallback.onZoomChanged();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets the view's own size, which every getMeasuredWidth and
        // getMeasuredHeight call below depends on.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //Rect of the target area
        if (targetBounds != null) {
            // The target takes targetWidthFactor of the view width and keeps targetBounds' aspect
            // ratio: a 1000x1600 view with factor 0.75 and targetBounds 1.0 wide by 1.2 tall gives
            // 750 by 900.
            int measuredTargetWidth = Math.round(getMeasuredWidth() * targetWidthFactor);
            int measuredTargetHeight = Math.round((targetBounds.height() / targetBounds.width()) * measuredTargetWidth);
            Log.d(TAG, "onMeasure: before width = " + measuredTargetWidth + " height = " + measuredTargetHeight);
            // A height above targetHeightFactor of the view height is capped and the width
            // recomputed: a target twice as tall as wide in that view would give 750x1500, capped
            // to 600x1200.
            if (measuredTargetHeight > getMeasuredHeight() * targetHeightFactor) {
                measuredTargetHeight = (int) (getMeasuredHeight() * targetHeightFactor);
                measuredTargetWidth = (int) (targetBounds.width() / targetBounds.height() * measuredTargetHeight);
            }
            Log.d(TAG, "onMeasure: after width = " + measuredTargetWidth + " height = " + measuredTargetHeight);
            // The rect is centred in the view; integer halving makes an odd size one pixel
            // smaller, so 751 becomes 750. The 750x900 example gives 125, 350, 875, 1250.
            targetBoundsMeasured = new Rect(getMeasuredWidth() / 2 - measuredTargetWidth / 2,
                    getMeasuredHeight() / 2 - measuredTargetHeight / 2,
                    getMeasuredWidth() / 2 + measuredTargetWidth / 2,
                    getMeasuredHeight() / 2 + measuredTargetHeight / 2);

            // targetBounds may reach beyond the page, so a copy is clipped to the page, which
            // spans 0..rightLimit by 0..bottomLimit in targetBounds' units.
            RectF targetBoundsMeasuredPagePortion = new RectF(targetBounds);
            if (targetBoundsMeasuredPagePortion.left < 0) {
                targetBoundsMeasuredPagePortion.left = 0;
            }
            if (targetBoundsMeasuredPagePortion.top < 0) {
                targetBoundsMeasuredPagePortion.top = 0;
            }
            // A surfaceRatio below 1 makes the page narrower than it is tall, ending at x =
            // surfaceRatio; otherwise its width is 1.
            float rightLimit = 1f;
            try {
                if (surfaceRatio > 0 && surfaceRatio < 1) {
                    rightLimit = surfaceRatio;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Log.i(TAG, "onMeasure: rightLimit: " + rightLimit);
            if (targetBoundsMeasuredPagePortion.right > rightLimit) {
                targetBoundsMeasuredPagePortion.right = rightLimit;
            }
            // A surfaceRatio above 1 ends the page at y = 1/surfaceRatio, so its longer side is
            // always 1; a ratio of 2 gives a bottom limit of 0.5.
            float bottomLimit = 1f;
            try {
                if (surfaceRatio > 0 && (1 / surfaceRatio) < 1) {
                    bottomLimit = 1 / surfaceRatio;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Log.i(TAG, "onMeasure: 2 bottomLimit: " + bottomLimit);
            if (targetBoundsMeasuredPagePortion.bottom > bottomLimit) {
                targetBoundsMeasuredPagePortion.bottom = bottomLimit;
            }
            // The clipped page is re-expressed as fractions of targetBounds: targetBounds (-0.1,
            // -0.1, 0.9, 1.1) with surfaceRatio 0.8 clips to (0, 0, 0.8, 1) and becomes (0.1,
            // 0.083, 0.9, 0.917).
            targetBoundsMeasuredPagePortion.offset(-targetBounds.left, -targetBounds.top);
            targetBoundsMeasuredPagePortion.left /= targetBounds.width();
            targetBoundsMeasuredPagePortion.right /= targetBounds.width();
            targetBoundsMeasuredPagePortion.top /= targetBounds.height();
            targetBoundsMeasuredPagePortion.bottom /= targetBounds.height();
            targetBoundsMeasuredPage = new Rect();
            // The fractions are laid over targetBoundsMeasured and truncated to whole pixels: over
            // (125, 350, 875, 1250) the page becomes (200, 425, 800, 1175).
            targetBoundsMeasuredPage.left = (int) (targetBoundsMeasured.left + targetBoundsMeasuredPagePortion.left * targetBoundsMeasured.width());
            targetBoundsMeasuredPage.top = (int) (targetBoundsMeasured.top + targetBoundsMeasuredPagePortion.top * targetBoundsMeasured.height());
            targetBoundsMeasuredPage.right = (int) (targetBoundsMeasured.left + targetBoundsMeasuredPagePortion.right * targetBoundsMeasured.width());
            targetBoundsMeasuredPage.bottom = (int) (targetBoundsMeasured.top + targetBoundsMeasuredPagePortion.bottom * targetBoundsMeasured.height());
            Log.i(TAG, "onMeasure: " + targetBounds + " " + targetBoundsMeasuredPagePortion + " " + targetBoundsMeasured + " " + targetBoundsMeasuredPage);
        } else {
            // Without targetBounds the target and the page both fill the whole view.
            targetBoundsMeasured = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
            targetBoundsMeasuredPage = new Rect(targetBoundsMeasured);
        }
        // The image matrix depends on targetBoundsMeasured, so it is rebuilt after every measure
        // pass.
        setMatrix();
    }

    private void setMatrix() {
        // Until all three exist, the image matrix is left as it was.
        if (sourceBounds != null && bitmap != null && targetBoundsMeasured != null) {
            // A 600x750 target, for example, has aspect ratio 0.8.
            float targetAspectRatio = 1.0f * targetBoundsMeasured.width() / targetBoundsMeasured.height();
            Log.i(TAG, "setMatrix: targetAspectRatio: " + targetAspectRatio);
            //根据目标宽高比计算源矩形
            RectF to = IxriTraUiEngine.prepareSourceRect(sourceBounds, bitmap.getWidth(), bitmap.getHeight(), userRotation, targetAspectRatio);
            Log.i(TAG, "setMatrix: > sourceBounds: " + to + ", isUpdatedSourceRect: " + isUpdatedSourceRect());
            // Only the first call stores that rect; later calls use it for the matrix without
            // writing it back, so the stored bounds change only through gestures, setSourceBounds
            // or a cleared isUpdatedSourceRect.
            if (!isUpdatedSourceRect()) {
                //只初始化一次
                setSourceBounds(to);
                setUpdatedSourceRect(true);
            }
            // The engine matrix is built for the target's width and height alone; the translation
            // that follows shifts it onto targetBoundsMeasured's position in the view.
            Matrix matrix = IxriTraUiEngine.prepareMatrix(to, bitmap.getWidth(), bitmap.getHeight(), userRotation, flip, targetBoundsMeasured.width(), targetBoundsMeasured.height());
            matrix.postTranslate(targetBoundsMeasured.left, targetBoundsMeasured.top);
            setImageMatrix(matrix);
        }
    }

    /**
     * 获取/设置源矩形
     */
    public RectF getSourceBounds() {
        // Returns the stored instance itself, in fractions of the bitmap size.
        return sourceBounds;
    }

    public void setSourceBounds(RectF bounds) {
        // Stores the reference without rebuilding the matrix; the change shows only after a later
        // bitmap, flip, rotation or layout change runs setMatrix.
        sourceBounds = bounds;
    }

    /**
     * 设置目标矩形
     */
    public void setTargetBounds(RectF targetBounds) {
        // requestLayout leads to onMeasure, which recomputes the pixel rectangles and the image
        // matrix from the new bounds.
        this.targetBounds = targetBounds;
        requestLayout();
    }

    /**
     * 获取目标矩形
     */
    public RectF getTargetBounds() {
        return targetBounds;
    }

    /**
     * 转换为屏幕上的真实位置和大小
     */
    public Rect getTargetBoundsMeasuredPage() {
        // Null until the first measure pass, then in view pixels.
        return targetBoundsMeasuredPage;
    }

    /**
     * @return bitmap of the foreground image
     */
    public Bitmap getBitmapForeground() {
        return bitmapForeground;
    }

    /**
     * @return the rect of the foreground image
     */
    public Rect getForegroundImageRect() {
        // Filled by drawForegroundImage, so it describes the last drawn frame and stays (0,0,0,0)
        // until a foreground has been drawn.
        return foregroundImageRect;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // The field must hold the new bitmap before setMatrix runs, because the source rect and
        // matrix are computed from its width and height.
        this.bitmap = bm;
        super.setImageBitmap(bm);
        setMatrix();
    }

    /**
     * 获取/设置 flip
     */
    public boolean isFlip() {
        return this.flip;
    }

    public void setFlip(boolean flip) {
        // Flip and rotation changes rebuild the image matrix at once and leave sourceBounds as it
        // is.
        this.flip = flip;
        setMatrix();
    }

    public void flip() {
        flip = !flip;
        setMatrix();
    }

    /**
     * 获取/设置 rotation
     */
    public float getUserRotation() {
        return userRotation;
    }

    public void setUserRotation(float rotation) {
        this.userRotation = rotation;
        setMatrix();
    }

    public void rotate() {
        // Steps the rotation by 90 degrees, adding when flipped and subtracting otherwise, and
        // wraps it into 0..359: unflipped 0 becomes 270, flipped 270 becomes 0.
        if (flip) {
            float rotation = getUserRotation();
            rotation += 90;
            if (rotation >= 360) {
                rotation -= 360;
            }
            setUserRotation(rotation);
        } else {
            float rotation = getUserRotation();
            rotation -= 90;
            if (rotation < 0) {
                rotation += 360;
            }
            setUserRotation(rotation);
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside edit mode touches go straight to the ImageView handling.
        if (editMode) {

            // Any edit-mode touch marks the photo as adjusted, even one outside the page that
            // moves nothing.
            if (!isUpdated()) {
                setUpdated(true);
            }
            Log.i(TAG, "onTouchEvent: action = " + event.getActionMasked());
            int x = (int) event.getX();
            int y = (int) event.getY();
            // Hit testing uses the page rectangle from onMeasure, so it needs a completed measure
            // pass.
            boolean isInside = targetBoundsMeasuredPage.contains(x, y);
            Log.i(TAG, "onTouchEvent: isInside = " + isInside);

            // Finger-up is handled before the inside check, so the pressed state ends and
            // touchCallback fires wherever the finger lifts.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                isPressed = false;
                invalidate();
                if (touchCallback != null) {
                    touchCallback.onTouchUp();
                }
            }
            // Inside the page, or anywhere when outside touches are allowed, the view keeps the
            // gesture and stops the parent from intercepting it, so a scrolling container does not
            // take over the drag.
            if (allowOutsideTouch || isInside) {
                //prevent the parent from intercepting the event
                getParent().requestDisallowInterceptTouchEvent(true);
                // Both detectors see every event, so one pinch can produce both scroll and scale
                // steps.
                scaleGestureDetector.onTouchEvent(event);
                // With long press off, holding still before dragging does not stop later scroll
                // callbacks.
                this.gestureDetector.setIsLongpressEnabled(false);
                this.gestureDetector.onTouchEvent(event);
                return true;
            }
        } else {
            return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    public void setEditMode(boolean editMode) {
        // Redraws so the overlays switch between the edit and preview layouts.
        this.editMode = editMode;
        invalidate();
    }


    /**
     * draw the poor quality icon of the picture
     *
     * @param canvas the canvas to draw
     */
    private void drawPoorQualityIcon(Canvas canvas) {
        // The icon is hidden while a finger is down and needs a bitmap from setBitmapPoorQuality.
        if (!isPressed && bitmapPoorQuality != null) {
            Log.i(TAG, "drawPoorQualityIcon: bitmapPoorQuality size = " + bitmapPoorQuality.getWidth() + " x " + bitmapPoorQuality.getHeight());

            // It sits twice the border width in from the page's top-left corner at the bitmap's
            // own pixel size: with a 15-pixel border and the page at (200, 425), a 48-pixel icon
            // covers 230..278 by 455..503.
            poorQualityImageRect.set(
                    targetBoundsMeasuredPage.left + borderWidth * 2, targetBoundsMeasuredPage.top + borderWidth * 2,
                    targetBoundsMeasuredPage.left + borderWidth * 2 + bitmapPoorQuality.getWidth(), targetBoundsMeasuredPage.top + borderWidth * 2 + bitmapPoorQuality.getHeight()
            );

            canvas.drawBitmap(bitmapPoorQuality, null, poorQualityImageRect, bitmapPaint);
        }
    }

    /**
     * draw the grid lines
     *
     * @param canvas the canvas to draw
     */
    private void drawCropGrid(Canvas canvas) {
        canvas.drawLine(targetBoundsMeasuredPage.left, targetBoundsMeasuredPage.top + targetBoundsMeasuredPage.height() / 3f,
                targetBoundsMeasuredPage.right, targetBoundsMeasuredPage.top + targetBoundsMeasuredPage.height() / 3f, paintCropGrid);
        canvas.drawLine(targetBoundsMeasuredPage.left, targetBoundsMeasuredPage.top + targetBoundsMeasuredPage.height() * 2 / 3f,
                targetBoundsMeasuredPage.right, targetBoundsMeasuredPage.top + targetBoundsMeasuredPage.height() * 2 / 3f, paintCropGrid);
        canvas.drawLine(targetBoundsMeasuredPage.left + targetBoundsMeasuredPage.width() / 3f, targetBoundsMeasuredPage.top,
                targetBoundsMeasuredPage.left + targetBoundsMeasuredPage.width() / 3f, targetBoundsMeasuredPage.bottom, paintCropGrid);
        canvas.drawLine(targetBoundsMeasuredPage.left + targetBoundsMeasuredPage.width() * 2 / 3f, targetBoundsMeasuredPage.top,
                targetBoundsMeasuredPage.left + targetBoundsMeasuredPage.width() * 2 / 3f, targetBoundsMeasuredPage.bottom, paintCropGrid);
    }

    /**
     * dim outside
     */
    private void dimOutside(Canvas canvas) {
        // While pressed the outside gets half-transparent black, so the photo beyond the page
        // stays visible; at rest the background colour is used, and a colour without transparency
        // hides it.
        if (isPressed) {
            paintDim.setColor(dimColor);
        } else {
            paintDim.setColor(backgroundColor);
        }
        // Four bands cover everything outside the page: full-width strips above and below, and
        // side strips between the page's top and bottom, so no pixel is painted twice.
        canvas.drawRect(0,
                0,
                getMeasuredWidth(),
                targetBoundsMeasuredPage.top,
                paintDim
        );
        canvas.drawRect(0,
                targetBoundsMeasuredPage.bottom,
                getMeasuredWidth(),
                getMeasuredHeight(),
                paintDim
        );
        canvas.drawRect(0,
                targetBoundsMeasuredPage.top,
                targetBoundsMeasuredPage.left,
                targetBoundsMeasuredPage.bottom,
                paintDim
        );
        canvas.drawRect(targetBoundsMeasuredPage.right,
                targetBoundsMeasuredPage.top,
                getMeasuredWidth(),
                targetBoundsMeasuredPage.bottom,
                paintDim
        );
    }

    /**
     * fill background color of this view
     */
    private void drawBackground(Canvas canvas) {
        // Filling the whole view first gives the photo a solid backdrop in the colour that the
        // overridden setBackgroundColor stores.
        paintDim.setColor(backgroundColor);
        canvas.drawRect(0,
                0,
                getMeasuredWidth(),
                getMeasuredHeight(),
                paintDim
        );
    }

    /**
     * draw margins between surface and page
     */
    private void drawSurfaceMargins(Canvas canvas) {
        // Margins are drawn only when both surface factors are positive and a non-transparent
        // colour has been set.
        if (surfaceWidthFactor > 0 && surfaceHeightFactor > 0 && surfaceColor != Color.TRANSPARENT) {
            Log.i(TAG, "drawSurfaceMargins: surfaceColor = " + surfaceColor);
            // setColor also resets alpha to the colour's own, so it must come before setAlpha; the
            // margins turn half transparent while pressed.
            paintSurface.setColor(surfaceColor);
            if (isPressed) {
                paintSurface.setAlpha(127);
            } else {
                paintSurface.setAlpha(255);
            }
            // The surface scales the page size by the surface factor over the target factor: a
            // 600-pixel page with factors 0.8 and 0.75 gives a 640-pixel surface.
            int surfaceWidth = (int) (targetBoundsMeasuredPage.width() * surfaceWidthFactor / targetWidthFactor);
            int surfaceHeight = (int) (targetBoundsMeasuredPage.height() * surfaceHeightFactor / targetHeightFactor);
            // The offsets are fractions of the surface size giving how far the surface starts
            // before the page: 0.03125 of 640 is 20, so with the page at 200..800 the surface
            // spans 180..820 and the right band is 20 pixels wide.
            int x = (int) (surfaceWidth * surfaceXOffset);
            int y = (int) (surfaceHeight * surfaceYOffset);
            Log.i(TAG, "drawSurfaceMargins: surfaceWidth = " + surfaceWidth + " surfaceHeight = " + surfaceHeight);
            Log.i(TAG, "drawSurfaceMargins: x = " + x + " y = " + y);
            // Bands go above, below, left and right of the page, leaving the page itself
            // uncovered. The right band runs to the surface's right edge.
            canvas.drawRect(targetBoundsMeasuredPage.left - x,
                    targetBoundsMeasuredPage.top - y,
                    targetBoundsMeasuredPage.left - x + surfaceWidth,
                    targetBoundsMeasuredPage.top,
                    paintSurface
            );
            canvas.drawRect(targetBoundsMeasuredPage.left - x,
                    targetBoundsMeasuredPage.bottom,
                    targetBoundsMeasuredPage.left - x + surfaceWidth,
                    targetBoundsMeasuredPage.top - y + surfaceHeight,
                    paintSurface
            );
            canvas.drawRect(targetBoundsMeasuredPage.left - x,
                    targetBoundsMeasuredPage.top,
                    targetBoundsMeasuredPage.left,
                    targetBoundsMeasuredPage.bottom,
                    paintSurface
            );
            canvas.drawRect(targetBoundsMeasuredPage.right,
                    targetBoundsMeasuredPage.top,
                    targetBoundsMeasuredPage.left - x + surfaceWidth,
                    targetBoundsMeasuredPage.bottom,
                    paintSurface
            );
        }
    }

    /**
     * dim the area outside of the cropped photo
     */
    private void cropOutsideForPreview(Canvas canvas) {
        // Each band stops half a dash stroke short of the page, leaving a dash line drawn on the
        // page edge fully uncovered.
        canvas.drawRect(0,
                0,
                getMeasuredWidth(),
                targetBoundsMeasuredPage.top - paintDash.getStrokeWidth() / 2f,
                paintDim
        );
        canvas.drawRect(0,
                targetBoundsMeasuredPage.bottom + paintDash.getStrokeWidth() / 2f,
                getMeasuredWidth(),
                getMeasuredHeight(),
                paintDim
        );
        canvas.drawRect(0,
                targetBoundsMeasuredPage.top - paintDash.getStrokeWidth() / 2f,
                targetBoundsMeasuredPage.left - paintDash.getStrokeWidth() / 2f,
                targetBoundsMeasuredPage.bottom + paintDash.getStrokeWidth() / 2f,
                paintDim
        );
        canvas.drawRect(targetBoundsMeasuredPage.right + paintDash.getStrokeWidth() / 2f,
                targetBoundsMeasuredPage.top - paintDash.getStrokeWidth() / 2f,
                getMeasuredWidth(),
                targetBoundsMeasuredPage.bottom + paintDash.getStrokeWidth() / 2f,
                paintDim
        );
    }

    /**
     * draw the crop frame
     */
    private void drawCropFrame(Canvas canvas) {
        // Nothing is drawn until setBitmapCropFrame supplies a frame.
        if (bitmapCropFrame != null) {
            Log.i(TAG, "drawCropFrame: cropFrameScaleFactor = " + cropFrameScaleFactor + " targetWidthFactor = " + targetWidthFactor);
            // When the frame factor equals targetWidthFactor, both 0.75 by default, the frame is
            // stretched over the page; otherwise it is sized from the view width and keeps its own
            // aspect ratio.
            if (cropFrameScaleFactor != targetWidthFactor) {
                // A 1000-pixel view with factor 0.8 gives an 800-pixel frame; a 400x600 bitmap
                // then gets height 1200, so centred on a page centre of (500, 800) it covers
                // 100..900 by 200..1400.
                int cropFrameWidth = (int) (getMeasuredWidth() * cropFrameScaleFactor);
                int cropFrameHeight = cropFrameWidth * bitmapCropFrame.getHeight() / bitmapCropFrame.getWidth();
                cropFrameRect.set(
                        targetBoundsMeasuredPage.centerX() - cropFrameWidth / 2, targetBoundsMeasuredPage.centerY() - cropFrameHeight / 2,
                        targetBoundsMeasuredPage.centerX() + cropFrameWidth / 2, targetBoundsMeasuredPage.centerY() + cropFrameHeight / 2
                );
                // Only version 1 can rotate the frame; version 2 always stretches it into the
                // rectangle, and any other version draws no sized frame.
                if (mopVersion == 1) {
                    if (rotatable) {
                        Matrix matrix = new Matrix();
                        // The bitmap is scaled to the frame size, moved so its centre sits at the
                        // origin, rotated there and moved to the rectangle's centre, which turns
                        // it in place about its own centre.
                        matrix.postScale(
                                cropFrameWidth * 1.0f / bitmapCropFrame.getWidth(),
                                cropFrameHeight * 1.0f / bitmapCropFrame.getHeight()
                        );
                        matrix.postTranslate(
                                -cropFrameWidth / 2f,
                                -cropFrameHeight / 2f
                        );
                        // Portrait keeps the frame upright; landscape turns it 90 degrees, so its
                        // width then runs vertically and its height horizontally.
                        if (portrait) {
                            matrix.postRotate(0);
                        } else {
                            matrix.postRotate(90);
                        }
                        matrix.postTranslate(
                                cropFrameRect.centerX(),
                                cropFrameRect.centerY()
                        );
                        canvas.drawBitmap(bitmapCropFrame, matrix, bitmapPaint);
                        matrix.reset();
                    } else {
                        canvas.drawBitmap(bitmapCropFrame, null, cropFrameRect, bitmapPaint);
                    }
                } else if (mopVersion == 2) {
                    canvas.drawBitmap(bitmapCropFrame, null, cropFrameRect, bitmapPaint);
                }
            } else {
                // The equal-factor case ignores the bitmap's aspect ratio.
                canvas.drawBitmap(bitmapCropFrame, null, targetBoundsMeasuredPage, bitmapPaint);
            }
        }
    }

    /**
     * bitmap of the foreground image
     */
    private Bitmap bitmapForeground;

    /**
     * draw the foreground image
     */
    private void drawForegroundImage(Canvas canvas) {
        // Unlike the crop frame, the foreground is always sized from foregroundScaleFactor and the
        // view width.
        if (bitmapForeground != null) {
            // A 1000-pixel view with factor 0.75 gives 750 pixels; a 300x200 bitmap then gets
            // height 750*200/300 = 500, the product taken before the integer division.
            int foregroundWidth = (int) (getMeasuredWidth() * foregroundScaleFactor);
            int foregroundHeight = foregroundWidth * bitmapForeground.getHeight() / bitmapForeground.getWidth();
            foregroundImageRect.set(
                    targetBoundsMeasuredPage.centerX() - foregroundWidth / 2, targetBoundsMeasuredPage.centerY() - foregroundHeight / 2,
                    targetBoundsMeasuredPage.centerX() + foregroundWidth / 2, targetBoundsMeasuredPage.centerY() + foregroundHeight / 2
            );
            // Orientation handling matches drawCropFrame: version 1 may turn the image 90 degrees
            // about its centre, version 2 stretches it into the rectangle.
            if (mopVersion == 1) {
                if (rotatable) {
                    Matrix matrix = new Matrix();
                    matrix.postScale(
                            foregroundWidth * 1.0f / bitmapForeground.getWidth(),
                            foregroundHeight * 1.0f / bitmapForeground.getHeight()
                    );
                    matrix.postTranslate(
                            -foregroundWidth / 2f,
                            -foregroundHeight / 2f
                    );
                    if (portrait) {
                        matrix.postRotate(0);
                    } else {
                        matrix.postRotate(90);
                    }
                    matrix.postTranslate(
                            foregroundImageRect.centerX(),
                            foregroundImageRect.centerY()
                    );
                    canvas.drawBitmap(bitmapForeground, matrix, bitmapPaint);
                    matrix.reset();
                } else {
                    canvas.drawBitmap(bitmapForeground, null, foregroundImageRect, bitmapPaint);
                }
            } else if (mopVersion == 2) {
                canvas.drawBitmap(bitmapForeground, null, foregroundImageRect, bitmapPaint);
            }
        }
    }

    /**
     * draw the external mask over the target bounds
     */
    private void drawPreviewFromMask(Canvas canvas) {
        // With DST_IN, whatever is already drawn inside the page keeps only the alpha of the mask
        // stretched over the page, cutting the photo and grid to the mask's shape; the border and
        // dimming drawn afterwards are not cut.
        if (bitmapMask != null) {
            canvas.drawBitmap(bitmapMask, null, targetBoundsMeasuredPage, maskPaint);
        }
    }

    /**
     * draw the HD image as the preview
     */
    private void drawCrop(Canvas canvas) {
        // The crop bitmap is stretched over the page; onDraw uses it only while a finger is down.
        if (bitmapCrop != null) {
            canvas.drawBitmap(bitmapCrop, null, targetBoundsMeasuredPage, bitmapPaint);
        }
    }

    /**
     * draw the frame border
     */
    private void drawBorder(Canvas canvas) {
        // With a border mask the border takes the mask's shape; without one a rectangle inside the
        // page is drawn with paintBorder.
        if (drawBorder) {
            if (bitmapBorderMask != null) {
                // The fill style floods the whole temporary bitmap with the border colour, and it
                // stays on the shared paint after this call.
                paintBorder.setStyle(Paint.Style.FILL_AND_STROKE);
                // A new bitmap of the mask's size is filled with the border colour, cut by the
                // mask with DST_IN so colour remains only where the mask is opaque, and stretched
                // over the page.
                Bitmap tmp = Bitmap.createBitmap(bitmapBorderMask.getWidth(), bitmapBorderMask.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas tmpCanvas = new Canvas(tmp);
                tmpCanvas.drawRect(0, 0, tmp.getWidth(), tmp.getHeight(), paintBorder);
                tmpCanvas.drawBitmap(bitmapBorderMask, 0, 0, maskPaint);
                canvas.drawBitmap(tmp, null, targetBoundsMeasuredPage, bitmapPaint);
            } else {
                // The inset is half the stroke width because a stroke is centred on its path: a
                // 15-pixel border on a page starting at x 200 is drawn at 207.5 and covers
                // 200..215.
                canvas.drawRect(targetBoundsMeasuredPage.left + borderWidth / 2, targetBoundsMeasuredPage.top + borderWidth / 2,
                        targetBoundsMeasuredPage.right - borderWidth / 2, targetBoundsMeasuredPage.bottom - borderWidth / 2, paintBorder);
            }
        }
    }

    /**
     * draw the dash lines
     */
    private void drawCropDashLines(Canvas canvas) {
        // A custom dash bitmap replaces both generated dash rectangles.
        if (bitmapDashBorder != null) {
            //custom border for preview
            canvas.drawBitmap(bitmapDashBorder, null, targetBoundsMeasuredPage, bitmapPaint);
        } else {
            if (drawBorder) {
                // The inner dashed rect is inset by a full border width, along the inner edge of
                // the solid border.
                canvas.drawRect(targetBoundsMeasuredPage.left + borderWidth, targetBoundsMeasuredPage.top + borderWidth,
                        targetBoundsMeasuredPage.right - borderWidth, targetBoundsMeasuredPage.bottom - borderWidth, paintDash);
            }
            if (drawDashBorder) {
                // The outer dashed rect traces the page edge itself.
                canvas.drawRect(targetBoundsMeasuredPage, paintDash);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any drawing failure is caught and printed, so the frame keeps whatever was drawn before
        // it.
        try {
            drawBackground(canvas);
            // super.onDraw draws the photo through the image matrix over the background; every
            // overlay after this lies on top of it.
            super.onDraw(canvas);
            // The overlays need the page rectangle, which exists only after the first measure
            // pass.
            if (targetBoundsMeasuredPage != null) {
                if (editMode) {
                    // While a finger is down the mask and foreground are left out so the whole
                    // photo shows, the outside is dimmed half-transparent, and the crop preview
                    // and frame go over the page.
                    if (isPressed) {
                        if (isDrawCropGrid()) {
                            drawCropGrid(canvas);
                        }
                        // The border lies inside the page, which dimOutside leaves untouched, so
                        // dimming afterwards does not cover it.
                        drawBorder(canvas);
                        dimOutside(canvas);
                        drawCrop(canvas);
                        drawCropFrame(canvas);
                    } else {
                        // At rest the grid is drawn before the mask so it is cut to the same shape
                        // as the photo.
                        if (isDrawCropGrid()) {
                            drawCropGrid(canvas);
                        }
                        drawPreviewFromMask(canvas);
                        drawBorder(canvas);
                        dimOutside(canvas);
                        drawForegroundImage(canvas);
                    }
                    // Dash lines come last among the edit-mode overlays so the dimming does not
                    // cover the half of their stroke outside the page.
                    drawCropDashLines(canvas);
                } else {
                    // Outside edit mode the resting layout is drawn without grid or dash lines.
                    drawPreviewFromMask(canvas);
                    drawBorder(canvas);
                    dimOutside(canvas);
                    drawForegroundImage(canvas);
                }
                // Surface margins, the quality icon and the shadow are drawn in every mode after
                // the dimming, so they sit on top of it.
                drawSurfaceMargins(canvas);
                drawPoorQualityIcon(canvas);
                drawSurfaceShadow(canvas);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * draw the shadow of the target bounds
     */
    private void drawSurfaceShadow(Canvas canvas) {
        try {
            // Drawn only after setHasShadows(true).
            if (getHasShadows()) {
                if (targetBoundsMeasuredPage != null) {
                    if (shadowRectF != null) {
                        // shadowRectF gives the page's place within the shadowed outline as
                        // fractions, so the page's pixel size over its fractional size gives the
                        // outline's size: a 600-pixel page with shadowRectF (0.1, 0.1, 0.9, 0.9)
                        // gives 750.
                        float realPageWidth = targetBoundsMeasuredPage.width() / (shadowRectF.right - shadowRectF.left);
                        float realPageHeight = targetBoundsMeasuredPage.height() / (shadowRectF.bottom - shadowRectF.top);
                        RectF shadowBoundsRectF = new RectF();
                        // The outline extends beyond the page by the missing fractions on each
                        // side, 75 pixels left and 75 right in that example.
                        shadowBoundsRectF.left = targetBoundsMeasuredPage.left - shadowRectF.left * realPageWidth;
                        shadowBoundsRectF.top = targetBoundsMeasuredPage.top - shadowRectF.top * realPageHeight;
                        shadowBoundsRectF.right = targetBoundsMeasuredPage.right + realPageWidth * (1 - shadowRectF.right);
                        shadowBoundsRectF.bottom = targetBoundsMeasuredPage.bottom + realPageHeight * (1 - shadowRectF.bottom);
                        Log.i(TAG, "drawSurfaceShadow: targetBoundsMeasuredPage: " + targetBoundsMeasuredPage);
                        Log.i(TAG, "drawSurfaceShadow: shadowRectF: " + shadowRectF);
                        Log.i(TAG, "drawSurfaceShadow: shadowBoundsRectF: " + shadowBoundsRectF);
                        // The strips are fixed pixel sizes, not density-scaled: 2 pixels on the
                        // left and top, 4 on the right and bottom, with the right strip starting 4
                        // pixels above the top and the bottom strip reaching the right strip's
                        // outer edge.
                        canvas.drawRect(shadowBoundsRectF.left - 2, shadowBoundsRectF.top - 2,
                                shadowBoundsRectF.left, shadowBoundsRectF.bottom,
                                paintShadow);
                        canvas.drawRect(shadowBoundsRectF.left, shadowBoundsRectF.top - 2,
                                shadowBoundsRectF.right, shadowBoundsRectF.top,
                                paintShadow);
                        canvas.drawRect(shadowBoundsRectF.right, shadowBoundsRectF.top - 4,
                                shadowBoundsRectF.right + 4, shadowBoundsRectF.bottom,
                                paintShadow);
                        canvas.drawRect(shadowBoundsRectF.left - 2, shadowBoundsRectF.bottom,
                                shadowBoundsRectF.right + 4, shadowBoundsRectF.bottom + 4,
                                paintShadow);
                    } else {
                        // Without shadowRectF the same strips surround the page rectangle itself.
                        canvas.drawRect(targetBoundsMeasuredPage.left - 2, targetBoundsMeasuredPage.top - 2,
                                targetBoundsMeasuredPage.left, targetBoundsMeasuredPage.bottom,
                                paintShadow);
                        canvas.drawRect(targetBoundsMeasuredPage.left, targetBoundsMeasuredPage.top - 2,
                                targetBoundsMeasuredPage.right, targetBoundsMeasuredPage.top,
                                paintShadow);
                        canvas.drawRect(targetBoundsMeasuredPage.right, targetBoundsMeasuredPage.top - 4,
                                targetBoundsMeasuredPage.right + 4, targetBoundsMeasuredPage.bottom,
                                paintShadow);
                        canvas.drawRect(targetBoundsMeasuredPage.left - 2, targetBoundsMeasuredPage.bottom,
                                targetBoundsMeasuredPage.right + 4, targetBoundsMeasuredPage.bottom + 4,
                                paintShadow);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置 是否允许在目标区域外的触摸事件
     *
     * @param isTouchEvent true:允许,false:只处理目标区域内的触摸事件
     */
    public void setAllowOutsideTouch(boolean isTouchEvent) {
        // Read by onTouchEvent at the next event.
        allowOutsideTouch = isTouchEvent;
    }

    /**
     * set the bitmap of the crop frame
     *
     * @param bitmapCropFrame bitmap of the crop frame
     */
    public void setBitmapCropFrame(Bitmap bitmapCropFrame) {
        // Like the other bitmap setters here, this only stores the bitmap; nothing here calls
        // invalidate, so it shows at the next redraw.
        this.bitmapCropFrame = bitmapCropFrame;
    }

    public void setBitmapMask(Bitmap bitmap) {
        this.bitmapMask = bitmap;
    }

    public void setBitmapCrop(Bitmap bitmap) {
        this.bitmapCrop = bitmap;
    }

    public void setBitmapDashBorder(Bitmap bitmap) {
        this.bitmapDashBorder = bitmap;
    }

    /**
     * 设置 foreground 图片
     */
    public void setBitmapForeground(Bitmap bitmap) {
        this.bitmapForeground = bitmap;
    }

    public void setBitmapBorderMask(Bitmap bitmap) {
        this.bitmapBorderMask = bitmap;
    }

    public void setBitmapPoorQuality(Bitmap bitmap) {
        this.bitmapPoorQuality = bitmap;
    }

    public String getPoorQualityMessage() {
        return poorQualityMessage;
    }

    public void setPoorQualityMessage(String poorQualityMessage) {
        this.poorQualityMessage = poorQualityMessage;
    }

    public boolean isUpdated() {
        return isUpdated;
    }

    public void setUpdated(boolean updated) {
        // onTouchEvent sets it to true on the first edit-mode touch; callers may clear it.
        isUpdated = updated;
    }

    /**
     * 设置回调
     */
    public EditPhotoViewV2 setCallback(Callback callback) {
        // Returns this so the setters can be chained.
        this.callback = callback;
        return this;
    }

    /**
     * set the minimum source rect scale of the current image
     *
     * @param rectF minimum source rect scale
     */
    public EditPhotoViewV2 setMinSourceRect(RectF rectF) {
        // Width and height are fractions of the bitmap size, so width 0.2 keeps the crop at least
        // a fifth of the bitmap wide; only the size is read, not the position.
        this.minSourceRect = rectF;
        return this;
    }

    /**
     * 设置缩放监听
     */
    public EditPhotoViewV2 setZoomCallback(ZoomCallback zoomCallback) {
        // Called after each applied drag or pinch step, once the image matrix has been rebuilt.
        this.zoomCallback = zoomCallback;
        return this;
    }

    /**
     * 设置松开回调监听
     */
    public EditPhotoViewV2 setTouchCallback(TouchCallback touchCallback) {
        // Called on every edit-mode finger-up, inside the page or not.
        this.touchCallback = touchCallback;
        return this;
    }

    /**
     * 设置容器距离左右 offset
     */
    public void setSurfaceXOffset(float surfaceXOffset) {
        // Used as a fraction of the surface width in drawSurfaceMargins and read at the next draw.
        this.surfaceXOffset = surfaceXOffset;
    }

    /**
     * 设置容器距离上下 offset
     */
    public void setSurfaceYOffset(float surfaceYOffset) {
        this.surfaceYOffset = surfaceYOffset;
    }

    /**
     * 设置容器宽度
     */
    public void setSurfaceWidthFactor(float surfaceWidthFactor) {
        // Divided by targetWidthFactor in drawSurfaceMargins, so the surface is sized relative to
        // the page.
        this.surfaceWidthFactor = surfaceWidthFactor;
    }

    /**
     * 设置容器高度
     */
    public void setSurfaceHeightFactor(float surfaceHeightFactor) {
        this.surfaceHeightFactor = surfaceHeightFactor;
    }

    /**
     * 设置图片布局宽度 (屏幕宽度 相对)
     */
    public void setTargetWidthFactor(float targetWidthFactor) {
        // Read by onMeasure and drawSurfaceMargins; no relayout is requested here, so the target
        // keeps its size until the next measure pass.
        this.targetWidthFactor = targetWidthFactor;
    }

    /**
     * 设置surface颜色
     */
    public void setSurfaceColor(int surfaceColor) {
        // Color.TRANSPARENT, the default, turns the surface margins off.
        this.surfaceColor = surfaceColor;
    }

    /**
     * get the width factor of the target
     *
     * @return targetWidthFactor
     */
    public float getTargetWidthFactor() {
        return targetWidthFactor;
    }

    /**
     * 设置图片布局高度 (屏幕高度 相对)
     */
    public void setTargetHeightFactor(float targetHeightFactor) {
        // onMeasure caps the target height at this fraction of the view height.
        this.targetHeightFactor = targetHeightFactor;
    }

    /**
     * get the height factor of the target
     *
     * @return targetHeightFactor
     */
    public float getTargetHeightFactor() {
        return targetHeightFactor;
    }

    /**
     * Compared with targetWidthFactor in drawCropFrame; equal values stretch the frame over the
     * page.
     */
    public void setCropFrameScaleFactor(float cropFrameScaleFactor) {
        this.cropFrameScaleFactor = cropFrameScaleFactor;
    }

    public void setForegroundScaleFactor(float foregroundScaleFactor) {
        this.foregroundScaleFactor = foregroundScaleFactor;
    }

    /**
     * 扩展: 设置 边角颜色
     *
     * @param color 边角颜色
     */
    public void setBorderColor(int color) {
        borderColor = color;
        // Both border paints take the new colour; the default is transparent, so no border shows
        // until this is called.
        paintBorder.setColor(borderColor);
        paintBorderLine.setColor(borderColor);
    }

    /**
     * 扩展：设置背景颜色 裁减时候不变
     */
    @Override
    public void setBackgroundColor(int color) {
        // Not passed to super, so the View's own background stays as it was; the colour is used by
        // drawBackground and by dimOutside when not pressed.
        backgroundColor = color;
    }

    /**
     * 设置 是否画边框
     *
     * @param drawBorder true：画边框；false：不画边框
     */
    public void setDrawBorder(boolean drawBorder) {
        // Controls both the solid border and the inner dashed rect.
        this.drawBorder = drawBorder;
    }

    /**
     * 设置是否 画虚线边框
     */
    public void setDrawDashBorder(boolean drawDashBorder) {
        this.drawDashBorder = drawDashBorder;
    }

    /**
     * is draw cropping grid
     *
     * @return boolean
     */
    public boolean isDrawCropGrid() {
        return drawCropGrid;
    }

    /**
     * 设置是否 画网格
     */
    public void setDrawCropGrid(boolean drawCropGrid) {
        this.drawCropGrid = drawCropGrid;
    }

    public Paint getPaintBorder() {
        return paintBorder;
    }

    public boolean isRotatable() {
        return rotatable;
    }

    public void setRotatable(boolean rotatable) {
        // Honoured only when mopVersion is 1, in drawCropFrame and drawForegroundImage.
        this.rotatable = rotatable;
    }

    public boolean isPortrait() {
        return portrait;
    }

    public void setPortrait(boolean portrait) {
        // Portrait keeps the frame and foreground upright; landscape turns them 90 degrees.
        this.portrait = portrait;
    }

    public void setMopVersion(int mopVersion) {
        // Version 1 allows rotation; version 2 always stretches into the sized rectangle.
        this.mopVersion = mopVersion;
    }

    public boolean isUpdatedSourceRect() {
        return isUpdatedSourceRect;
    }

    public void setUpdatedSourceRect(boolean updatedSourceRect) {
        // Clearing it makes the next setMatrix overwrite sourceBounds with the rect the engine
        // derives.
        isUpdatedSourceRect = updatedSourceRect;
    }

    public float getSurfaceRatio() {
        return surfaceRatio;
    }

    public void setSurfaceRatio(float surfaceRatio) {
        Log.i(TAG, "setSurfaceRatio: surfaceRatio: " + surfaceRatio);
        // onMeasure reads it to limit the page, so set it before the measure pass that should use
        // it.
        this.surfaceRatio = surfaceRatio;
    }

    /**
     * get has shadows
     *
     * @return boolean
     */
    public boolean getHasShadows() {
        return hasShadows;
    }

    /**
     * set has shadows
     *
     * @param hasShadows boolean
     */
    public void setHasShadows(boolean hasShadows) {
        this.hasShadows = hasShadows;
    }

    public RectF getShadowRectF() {
        return shadowRectF;
    }

    public void setShadowRectF(RectF shadowRectF) {
        // Fractions of the outline that the page occupies; null draws the shadow around the page
        // itself.
        this.shadowRectF = shadowRectF;
    }
}

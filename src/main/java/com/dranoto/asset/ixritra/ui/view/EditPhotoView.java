/*
 * Shows a bitmap as a pannable, pinch-zoomable crop, where the visible window is a normalized
 * rectangle of the bitmap (sourceBounds) fitted into a centered box sized from targetBounds'
 * aspect ratio. onMeasure computes that box and the page part inside it, and setMatrix turns
 * sourceBounds, rotation and flip into the image matrix through IxriTraUiEngine. Touch gestures go
 * through performTransform, which moves or scales the window in view space, keeps it inside the
 * bitmap and writes it back to sourceBounds before rebuilding the matrix. onDraw adds the grid,
 * dimming and mask over the page box only while cropping is enabled.
 */
package com.dranoto.asset.ixritra.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.dranoto.asset.ixritra.ui.R;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;

public class EditPhotoView extends AppCompatImageView {
    private final static String TAG = EditPhotoView.class.getName();
    private Bitmap bitmap;
    /**
     * Visible window as fractions of the bitmap size (0..1 on each axis); performTransform scales
     * it by the bitmap's width and height to get pixels.
     */
    private RectF sourceBounds;
    private boolean flip = false;
    private float userRotation = 0;
    /**
     * Used for its aspect ratio and for page clipping in onMeasure, in units where the page spans
     * 0..aspectRatio wide and 0..1 tall.
     */
    private RectF targetBounds;

    private boolean enableCropping = false;
    private GestureDetector gestureDetector ;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Share of the measured width and height that the target box may take; XML attributes can
     * replace both in init.
     */
    private float targetWidthFactor = 0.85f;
    private float targetHeightFactor = 0.85f;

    /**
     * Set after setMatrix first stores the rect returned by prepareSourceRect, so later calls keep
     * whatever sourceBounds the gestures produced.
     */
    private boolean isUpdatedSourceRect = false;
    /**
     * Smallest allowed window, normalized like sourceBounds; only its width and height are read,
     * when a pinch is applied.
     */
    private RectF minSourceRect = new RectF();
    /**
     * View-pixel box of the page part of the target; onDraw frames, dims around and masks against
     * it.
     */
    private Rect targetBoundsMeasuredPage;
    /**
     * View-pixel box the image matrix fills, centered in the view.
     */
    private Rect targetBoundsMeasured;

    Paint paintBoxPage = new Paint();
    Paint paintLinePage ;
    Paint paintSelection = new Paint();
    Paint paintDim;
    Paint maskPaint;
    private boolean drawGrid;
    private Bitmap bitmapMask;
    private boolean isUpdated;
    private Callback callback;
    private ZoomCallback zoomCallback;

    public EditPhotoView(Context context) {
        super(context);
        paintBoxPage.setColor(Color.WHITE);
        paintBoxPage.setStyle(Paint.Style.STROKE);
        paintBoxPage.setStrokeWidth(8);

        paintSelection.setColor(Color.parseColor("#0AC0CA"));
        paintSelection.setStyle(Paint.Style.STROKE);
        paintSelection.setStrokeWidth(10);

        paintLinePage = new Paint();
        paintLinePage.setColor(Color.WHITE);
        paintLinePage.setStyle(Paint.Style.STROKE);
        paintLinePage.setStrokeWidth(5);

        paintDim = new Paint();
        paintDim.setColor(Color.parseColor("#80000000"));
        paintDim.setStyle(Paint.Style.FILL);


        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);


        // Grid and dimming are on by default; setDrawGrid can turn them off.
        drawGrid=true;
        init(context, null);
    }

    public EditPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paintBoxPage.setColor(Color.WHITE);
        paintBoxPage.setStyle(Paint.Style.STROKE);
        paintBoxPage.setStrokeWidth(8);

        paintSelection.setColor(Color.parseColor("#0AC0CA"));
        paintSelection.setStyle(Paint.Style.STROKE);
        paintSelection.setStrokeWidth(10);

        paintLinePage = new Paint();
        paintLinePage.setColor(Color.WHITE);
        paintLinePage.setStyle(Paint.Style.STROKE);
        paintLinePage.setStrokeWidth(5);


        paintDim = new Paint();
        paintDim.setColor(Color.parseColor("#80000000"));
        paintDim.setStyle(Paint.Style.FILL);

        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);

        drawGrid=true;
        init(context, attrs);
    }

    public EditPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paintBoxPage.setColor(Color.WHITE);
        paintBoxPage.setStyle(Paint.Style.STROKE);
        paintBoxPage.setStrokeWidth(8);

        paintSelection.setColor(Color.parseColor("#0AC0CA"));
        paintSelection.setStyle(Paint.Style.STROKE);
        paintSelection.setStrokeWidth(10);

        paintLinePage = new Paint();
        paintLinePage.setColor(Color.WHITE);
        paintLinePage.setStyle(Paint.Style.STROKE);
        paintLinePage.setStrokeWidth(5);

        paintDim = new Paint();
        paintDim.setColor(Color.parseColor("#80000000"));
        paintDim.setStyle(Paint.Style.FILL);

        maskPaint = new Paint();
        maskPaint.setColor(Color.BLACK);
        maskPaint.setStyle(Paint.Style.FILL);

        drawGrid=true;
        init(context, attrs);
    }

    /**
     * Applies XML overrides to the paints created by the constructor, then builds the two gesture
     * detectors that onTouchEvent feeds while cropping is enabled.
     */
    private void init(Context context, AttributeSet attrs) {

        if (attrs!=null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs,
                    R.styleable.EditPhotoView,
                    0, 0);
            int colorLine = a.getColor(R.styleable.EditPhotoView_lineColor, Color.WHITE);
            int colorDim = a.getColor(R.styleable.EditPhotoView_dimColor, Color.parseColor("#80000000"));
            // The defaults are the stroke widths the constructor just set, so a missing attribute
            // keeps 8 and 5.
            float strokeWidthBox= a.getDimension(R.styleable.EditPhotoView_boxStrokeWidth, paintBoxPage.getStrokeWidth());
            float strokeWidthLine= a.getDimension(R.styleable.EditPhotoView_lineStrokeWidth, paintLinePage.getStrokeWidth());
            targetWidthFactor = a.getFloat(R.styleable.EditPhotoView_targetWidthFactor, 0.85f);
            targetHeightFactor = a.getFloat(R.styleable.EditPhotoView_targetHeightFactor, 0.85f);
            a.recycle();

            paintBoxPage.setColor(colorLine);
            paintBoxPage.setStrokeWidth(strokeWidthBox);

            paintLinePage.setColor(colorLine);
            paintLinePage.setStrokeWidth(strokeWidthLine);

            paintDim.setColor(colorDim);
        }

        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
       scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
           @Override
           public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
               Log.d(TAG, "onScale: ");

               Matrix matrix = new Matrix();
               // Uses previous/current span: spreading the fingers from 200 to 250 px gives 0.8,
               // so the window shrinks to 80% around the focus point and the image looks larger.
               matrix.setScale(scaleGestureDetector.getPreviousSpan()/scaleGestureDetector.getCurrentSpan(),scaleGestureDetector.getPreviousSpan()/scaleGestureDetector.getCurrentSpan(),scaleGestureDetector.getFocusX(),scaleGestureDetector.getFocusY());

               // false selects the zoom branch, which enforces minSourceRect and shrinks the
               // window to fit the bitmap rather than sliding it.
               performTransform(matrix,false);


               return true;
           }

           @Override
           public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
               Log.d(TAG, "onScaleBegin: ");
               return true;
           }

           @Override
           public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
               Log.d(TAG, "onScaleEnd: ");

           }
       });
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                Log.d(TAG, "onDown: ");
                // Returning true claims the gesture, so the detector goes on to report scrolls.
                return true;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {
                Log.d(TAG, "onShowPress: ");
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                Log.d(TAG, "onSingleTapUp: ");
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float dx, float dy) {

                Matrix matrix = new Matrix();
                // dx and dy are the distance since the last scroll event, so shifting the window
                // by them in view space makes the content follow the finger.
                matrix.setTranslate(dx,dy);


                // true selects the pan branch, which slides the window back inside the bitmap
                // without resizing it.
                performTransform(matrix,true);


                return true;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
                Log.d(TAG, "onLongPress: ");
            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                Log.d(TAG, "onFling: ");
                return false;
            }
        });

    }

    /**
     * Applies a view-space matrix to the crop window: sourceBounds is scaled to bitmap pixels,
     * mapped to view pixels by the current image matrix, moved by shift, then mapped back by the
     * inverse. The result is kept inside the bitmap, normalized again and stored before setMatrix
     * and the zoom callback run. It does nothing without a bitmap, and it swallows any Throwable.
     */
    private void performTransform(Matrix shift,boolean resizeForZoom) {
        try {
            if (bitmap!=null ) {
                int bm_width = bitmap.getWidth();
                int bm_height = bitmap.getHeight();
            RectF sourceRectPixel = new RectF(sourceBounds);
            sourceRectPixel.left *= bm_width;
            sourceRectPixel.top *= bm_height;
            sourceRectPixel.right *= bm_width;
            sourceRectPixel.bottom *= bm_height;

            // Going through view space lets gesture values in screen pixels act directly, whatever
            // the current zoom, rotation or flip.
            getImageMatrix().mapRect(sourceRectPixel);
            shift.mapRect(sourceRectPixel);
            Matrix imageMatrixInverse = new Matrix();
            getImageMatrix().invert(imageMatrixInverse);
            imageMatrixInverse.mapRect(sourceRectPixel);
            // Panning keeps the window size and offsets it back across each edge it crosses.
            if (resizeForZoom) {
                if (sourceRectPixel.left < 0) {
                    sourceRectPixel.offset(-sourceRectPixel.left, 0);
                }

                if (sourceRectPixel.top < 0) {
                    sourceRectPixel.offset(0, -sourceRectPixel.top);
                }

                if (sourceRectPixel.right > bm_width) {
                    sourceRectPixel.offset((bm_width - sourceRectPixel.right), 0);
                }

                if (sourceRectPixel.bottom > bm_height) {
                    sourceRectPixel.offset(0, (bm_height - sourceRectPixel.bottom));

                }
            }else {
                boolean disableZoomShrink=false;
                // The minimum is expanded around the current center: with a 1000 px bitmap and a
                // minimum width of 0.2, a 150 px window becomes 200 px wide.
                if (sourceRectPixel.width() < minSourceRect.width()*bm_width) {
                    Log.d(TAG, "performTransform: <<w< ");

                    float center = sourceRectPixel.centerX();
                    sourceRectPixel.left = center - minSourceRect.width() / 2*bm_width;
                    sourceRectPixel.right = center + minSourceRect.width()/2*bm_width;
                    disableZoomShrink=true;

                }
                if (sourceRectPixel.height() < minSourceRect.height()*bm_height) {
                    Log.d(TAG, "performTransform: <<h< ");
                    float center = sourceRectPixel.centerY();
                    sourceRectPixel.top = center - minSourceRect.height()/2*bm_height;
                    sourceRectPixel.bottom = center + minSourceRect.height()/2*bm_height;
                    disableZoomShrink=true;

                }
                // With a callback set, the limit cancels the whole pinch step and sourceBounds
                // keeps its old value; without one, the expanded window is used.
                if (disableZoomShrink) {
                    if (callback!=null) {
                        callback.onDpiLimitReached();
                        return;
                    }
                }

                // Each overflow shrinks the window uniformly about the opposite edge, so the
                // aspect ratio holds. With left -100 and right 300, the factor is 300/400 = 0.75
                // about x = 300, which puts left exactly at 0.
                if (sourceRectPixel.left < 0) {

                    Matrix scale = new Matrix();
                    scale.setScale((sourceRectPixel.width()+sourceRectPixel.left)/sourceRectPixel.width(),(sourceRectPixel.width()+sourceRectPixel.left)/sourceRectPixel.width(),sourceRectPixel.right,sourceRectPixel.centerY());
                    scale.mapRect(sourceRectPixel);
                }

                if (sourceRectPixel.right > bm_width) {

                    Matrix scale = new Matrix();
                    scale.setScale((sourceRectPixel.width()+(bm_width-sourceRectPixel.right))/sourceRectPixel.width(),(sourceRectPixel.width()+(bm_width-sourceRectPixel.right))/sourceRectPixel.width(),sourceRectPixel.left,sourceRectPixel.centerY());
                    scale.mapRect(sourceRectPixel);

                }

                // The vertical checks run after the horizontal ones, so a window that spills on
                // several sides can shrink more than once.
                if (sourceRectPixel.top < 0) {
                    Matrix scale = new Matrix();
                    scale.setScale((sourceRectPixel.height()+sourceRectPixel.top)/sourceRectPixel.height(),(sourceRectPixel.height()+sourceRectPixel.top)/sourceRectPixel.height(),sourceRectPixel.centerX(),sourceRectPixel.bottom);
                    scale.mapRect(sourceRectPixel);

                }

                if (sourceRectPixel.bottom > bm_height) {
                    Matrix scale = new Matrix();
                    scale.setScale((sourceRectPixel.height() + (bm_height - sourceRectPixel.bottom)) / sourceRectPixel.height(), (sourceRectPixel.height()+(bm_height-sourceRectPixel.bottom))/sourceRectPixel.height(), sourceRectPixel.centerX(), sourceRectPixel.top);
                    scale.mapRect(sourceRectPixel);
                }
            }

                // Back to fractions of the bitmap so sourceBounds stays independent of the
                // bitmap's pixel size.
                sourceRectPixel.left /= bm_width;
                sourceRectPixel.top /= bm_height;
                sourceRectPixel.right /= bm_width;
                sourceRectPixel.bottom /= bm_height;
            sourceBounds = sourceRectPixel;

            setMatrix();
            if (zoomCallback!=null) {
                zoomCallback.onZoomChanged();
            }
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }

    }
    /**
     * Fits the target box into the view, then works out where the page part of targetBounds falls
     * inside it; without targetBounds the whole view is used for both. It ends with setMatrix so
     * the image follows any change in size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (targetBounds!=null) {
            // Fits by width first. In a 1000x800 view with 0.85 factors and a 2:1 target, the box
            // is 850x425; a box taller than 680 would be fitted by height instead.
            int targetBoundMeasuredWidth = (int) (getMeasuredWidth() * targetWidthFactor);
            int targetBoundMeasuredHeight = (int) (targetBounds.height() / targetBounds.width() * targetBoundMeasuredWidth);
            if (targetBoundMeasuredHeight > getMeasuredHeight() * targetHeightFactor) {
                targetBoundMeasuredHeight = (int) (getMeasuredHeight() * targetHeightFactor);
                targetBoundMeasuredWidth = (int) (targetBounds.width() / targetBounds.height() * targetBoundMeasuredHeight);
            }

        targetBoundsMeasured = new Rect(
                getMeasuredWidth()/2 - targetBoundMeasuredWidth/2,
                getMeasuredHeight()/2 - targetBoundMeasuredHeight/2,
                getMeasuredWidth()/2 + targetBoundMeasuredWidth/2,
                getMeasuredHeight()/2 + targetBoundMeasuredHeight/2);


            // Clips targetBounds to the page, which is 0..aspectRatio wide and 0..1 tall, so that
            // only the page part is framed.
            RectF targetBoundsPage = new RectF(targetBounds);
            if (targetBoundsPage.left<0) {
                targetBoundsPage.left=0;
            }
            if (targetBoundsPage.top<0) {
                targetBoundsPage.top=0;
            }
            // Default page width of 2 units, used when the engine has no parameters or reading
            // them throws.
            float aspectRatio=2;
            try{
                if (IxriTraUiEngine.getInstance().getIxriTra()!=null && IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters()!=null) {
                    aspectRatio = IxriTraUiEngine.getInstance().getIxriTra().getIxriTraParameters().getPageAspectRatio()*2;
                }
            }catch (Throwable e) {
                e.printStackTrace();
            }
            if (targetBoundsPage.right>aspectRatio) {
                targetBoundsPage.right = aspectRatio;
            }
            if (targetBoundsPage.bottom>1) {
                targetBoundsPage.bottom = 1;
            }

            // Expresses the clipped rect as fractions of targetBounds. With targetBounds
            // (-0.5,0,1.5,1), the clipped (0,0,1.5,1) becomes (0.25,0,1,1), so in an 850 px box
            // starting at 75 the page left is 75 + 0.25 × 850 = 287.
            targetBoundsPage.offset(-targetBounds.left,-targetBounds.top);
            targetBoundsPage.left/=targetBounds.width();
            targetBoundsPage.right/=targetBounds.width();
            targetBoundsPage.top/=targetBounds.height();
            targetBoundsPage.bottom/=targetBounds.height();

            targetBoundsMeasuredPage = new Rect();

            targetBoundsMeasuredPage.left = (int) (targetBoundsMeasured.left + targetBoundsPage.left * targetBoundsMeasured.width());

            targetBoundsMeasuredPage.top = (int) (targetBoundsMeasured.top + targetBoundsPage.top * targetBoundsMeasured.height());

            targetBoundsMeasuredPage.right = (int) (targetBoundsMeasured.left + targetBoundsPage.right* targetBoundsMeasured.width());

            targetBoundsMeasuredPage.bottom = (int) (targetBoundsMeasured.top + targetBoundsPage.bottom * targetBoundsMeasured.height());

            Log.i(TAG, "onMeasure: "+targetBounds+" "+targetBoundsPage+" "+targetBoundsMeasured+" "+targetBoundsMeasuredPage);

        }else {
            targetBoundsMeasured = new Rect(0,0,getMeasuredWidth(),getMeasuredHeight());
            targetBoundsMeasuredPage = new Rect(targetBoundsMeasured);
        }
        setMatrix();
    }

    /**
     * Rebuilds the image matrix and does nothing until sourceBounds, the bitmap and the measured
     * box all exist. Each setter that changes rotation, flip, bitmap or bounds calls it.
     */
    private void setMatrix() {
        if (sourceBounds != null && bitmap != null && targetBoundsMeasured!=null) {

            // The target aspect ratio is passed so that the engine can fit the window to the box.
            RectF sourceRect = IxriTraUiEngine.prepareSourceRect(this.sourceBounds, bitmap.getWidth(), bitmap.getHeight(), userRotation, (float) targetBoundsMeasured.width() / (float) targetBoundsMeasured.height());


            if (!isUpdatedSourceRect){
                Log.i(TAG, "setMatrix: sourceBounds: "+sourceRect);
                this.sourceBounds = sourceRect;
        isUpdatedSourceRect = true;}

            Matrix matrix = IxriTraUiEngine.prepareMatrix(sourceRect, bitmap.getWidth(), bitmap.getHeight(), userRotation, flip, targetBoundsMeasured.width(), targetBoundsMeasured.height());

            // Only the box's width and height go to prepareMatrix, so the result is shifted to the
            // box's top-left corner to sit in the centered box.
            matrix.postTranslate(targetBoundsMeasured.left, targetBoundsMeasured.top);
            setImageMatrix(matrix);
        }
    }

    public RectF getSourceBounds() {
        return sourceBounds;
    }

    /**
     * The rect is held as given, and later pans and zooms replace the field with new RectF
     * instances.
     */
    public void setSourceBounds(RectF sourceBounds) {
        this.sourceBounds = sourceBounds;
        setMatrix();
    }

    public RectF getTargetBounds() {
        return targetBounds;
    }

    public void setTargetBounds(RectF targetBounds) {
        this.targetBounds = targetBounds;
        // The target box and page box depend on targetBounds and are computed only in onMeasure,
        // so a new layout pass is needed.
        requestLayout();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Kept for its pixel size, which performTransform and setMatrix use to convert normalized
        // bounds.
        bitmap = bm;
        super.setImageBitmap(bm);
        setMatrix();
    }

    public boolean isFlip() {
        return flip;
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
        setMatrix();


    }

    public void flip() {
        flip = !flip;
        setMatrix();
    }

    public float getUserRotation() {
        return userRotation;
    }

    public void setUserRotation(float userRotation) {
        this.userRotation = userRotation;
        setMatrix();
    }

    /**
     * Turns by 90° clockwise or counter-clockwise depending on flip, and keeps the angle in [0,
     * 360): 270 + 90 gives 0 and 0 - 90 gives 270.
     */
    public void rotate() {
        if (flip) {
            float angle = getUserRotation() + 90;
            setUserRotation(angle >= 360 ? angle - 360 : angle);
        } else {
            float angle = getUserRotation() - 90;
            setUserRotation(angle < 0 ? angle + 360 : angle);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The scale detector sees every event before the gesture detector, so a pinch and a pan
        // can both act on the same event.
        if (enableCropping ) {
            if (!isUpdated()){
                setUpdated(true);
            }
            scaleGestureDetector.onTouchEvent(event);

            // Runs on every touch event while cropping, not once per gesture.
            IxriTraUiEngine.getInstance().updateUserEditStatusToSaved(getContext(),"crop photo");
            return gestureDetector.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    public void setEnableCropping(boolean enableCropping) {
        this.enableCropping = enableCropping;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (enableCropping && targetBoundsMeasuredPage!=null) {
            if (drawGrid) {
                canvas.drawRect(targetBoundsMeasuredPage, paintBoxPage);

                canvas.drawLine(targetBoundsMeasuredPage.left, targetBoundsMeasuredPage.top + targetBoundsMeasuredPage.height() / 3, targetBoundsMeasuredPage.right, targetBoundsMeasuredPage.top + targetBoundsMeasuredPage.height() / 3, paintLinePage);

                canvas.drawLine(targetBoundsMeasuredPage.left, targetBoundsMeasuredPage.top + targetBoundsMeasuredPage.height() * 2 / 3, targetBoundsMeasuredPage.right, targetBoundsMeasuredPage.top + targetBoundsMeasuredPage.height() * 2 / 3, paintLinePage);

                canvas.drawLine(targetBoundsMeasuredPage.left + targetBoundsMeasuredPage.width() / 3, targetBoundsMeasuredPage.top, targetBoundsMeasuredPage.left + targetBoundsMeasuredPage.width() / 3, targetBoundsMeasuredPage.bottom, paintLinePage);
                canvas.drawLine(targetBoundsMeasuredPage.left + targetBoundsMeasuredPage.width() * 2 / 3, targetBoundsMeasuredPage.top, targetBoundsMeasuredPage.left + targetBoundsMeasuredPage.width() * 2 / 3, targetBoundsMeasuredPage.bottom, paintLinePage);


                // The four dim bands stop half a stroke outside the page box, because the box
                // stroke is centered on its edge and the dimming would otherwise cover part of it.
                canvas.drawRect(0, 0, getMeasuredWidth(), targetBoundsMeasuredPage.top - paintBoxPage.getStrokeWidth() / 2, paintDim);
                canvas.drawRect(0, 0 + targetBoundsMeasuredPage.bottom + paintBoxPage.getStrokeWidth() / 2, getMeasuredWidth(), getMeasuredHeight(), paintDim);
                canvas.drawRect(0, targetBoundsMeasuredPage.top - paintBoxPage.getStrokeWidth() / 2, targetBoundsMeasuredPage.left - paintBoxPage.getStrokeWidth() / 2, targetBoundsMeasuredPage.bottom + paintBoxPage.getStrokeWidth() / 2, paintDim);
                canvas.drawRect(targetBoundsMeasuredPage.right + paintBoxPage.getStrokeWidth() / 2, targetBoundsMeasuredPage.top - paintBoxPage.getStrokeWidth() / 2, getMeasuredWidth(), targetBoundsMeasuredPage.bottom + paintBoxPage.getStrokeWidth() / 2, paintDim);
            }
            if (bitmapMask!=null) {

                // The mask is stretched over the page box, and the bands that follow dim right up
                // to the box edge with no stroke offset.
                canvas.drawBitmap(bitmapMask,null, targetBoundsMeasuredPage, maskPaint);

                canvas.drawRect(0, 0, getMeasuredWidth(), targetBoundsMeasuredPage.top , paintDim);
                canvas.drawRect(0, targetBoundsMeasuredPage.bottom , getMeasuredWidth(), getMeasuredHeight(), paintDim);
                canvas.drawRect(0, targetBoundsMeasuredPage.top , targetBoundsMeasuredPage.left , targetBoundsMeasuredPage.bottom , paintDim);
                canvas.drawRect(targetBoundsMeasuredPage.right , targetBoundsMeasuredPage.top , getMeasuredWidth(), targetBoundsMeasuredPage.bottom , paintDim);

            }
        }
        // The selection frame is drawn whether cropping is enabled or not.
        if (isSelected()) {
            canvas.drawRect(targetBoundsMeasuredPage,paintSelection);
        }

    }


    public Bitmap getBitmapMask() {
        return bitmapMask;
    }

    public void setBitmapMask(Bitmap bitmapMask) {
        this.bitmapMask = bitmapMask;
    }


    public boolean isUpdated() {
        return isUpdated;
    }

    public void setUpdated(boolean updated) {
        isUpdated = updated;
    }

    public boolean isDrawGrid() {
        return drawGrid;
    }

    public void setDrawGrid(boolean drawGrid) {
        this.drawGrid = drawGrid;
    }

    public EditPhotoView setCallback(Callback callback) {
        this.callback = callback;

        return this;
    }

    /**
     * Notified when a pinch would make the window smaller than minSourceRect; in that case the
     * pinch step is dropped.
     */
    public interface Callback{
        void onDpiLimitReached();

    }

    /**
     * Must be normalized like sourceBounds; it is read only on pinch steps.
     */
    public EditPhotoView setMinSourceRect(RectF minSourceRect) {
        this.minSourceRect = minSourceRect;

        return this;
    }

    public EditPhotoView setZoomCallback(ZoomCallback zoomCallback) {
        this.zoomCallback = zoomCallback;
        return this;
    }

    /**
     * Notified after each gesture step that stores a new sourceBounds, pans included.
     */
    public interface ZoomCallback{
        void onZoomChanged();

    }

    /**
     * Changes the fitted box only on the next measure pass; this setter does not request one.
     */
    public void setTargetWidthFactor(float targetWidthFactor) {
        this.targetWidthFactor = targetWidthFactor;
    }

    public void setTargetHeightFactor(float targetHeightFactor) {
        this.targetHeightFactor = targetHeightFactor;
    }
}

/*
 * Overlays outlined boxes on an ImageView: callers pass lists of rectangles normalized to the 0..1
 * range of the image, and onDraw maps them onto the area a bitmap fills when scaled to fit and
 * centered in the view. Object boxes are drawn in white first, then face boxes in yellow, both as
 * 5-pixel strokes over what super.onDraw has already drawn. The bitmap is kept from setImageBitmap
 * because the fit calculation needs its pixel size.
 */
package ai.dalridex.ixritra.utils.debug.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

// This is a custom imageview with a bitmap that is able to draw the salient object and salient face.
public class CustomImageView extends ImageView
{

    Paint paint = new Paint();
    private Bitmap bitmap;
    private List<RectF>salientObjectRectList = new ArrayList<>();
    private List<RectF>salientFaceRectList = new ArrayList<>();


    public CustomImageView(Context context)
    {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if (bitmap != null)
        {

            // Starts as the full view bounds; one side is then shrunk to keep the bitmap's aspect
            // ratio, and the result is centered.
            Rect rect = new Rect();
            rect.right = getWidth();
            rect.bottom = getHeight();

            // bitmap.getWidth() / bitmap.getHeight()   >=        getWidth() / getHeight()
            // bitmap.getWidth() * getHeight()          >=        bitmap.getHeight() * getWidth()
            if (bitmap.getWidth() * getHeight() >= bitmap.getHeight() * getWidth())
            {
                // bitmap_h / getHeight() = bitmap_w / getWidth()
                // bitmap_h = bitmap_w * getHeight() / getWidth()
                rect.bottom = bitmap.getHeight() * getWidth() / bitmap.getWidth();
            }
            else
            {
                // Taller-than-view case keeps full height and scales the width. With a 1000x500
                // view and a 400x400 bitmap, 400*500 < 400*1000, so right becomes 400*500/400 =
                // 500, and the offset below moves the rect to 250..750 horizontally; integer
                // division truncates.
                rect.right = bitmap.getWidth() * getHeight() / bitmap.getHeight();
            }

            // Moves the fitted rectangle so its center matches the view center, leaving equal
            // margins on the shrunk side.
            rect.offset(getWidth() / 2 - rect.centerX(), getHeight() / 2 - rect.centerY());

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5);

            //draw other detected object
            paint.setColor(Color.WHITE);
            // A null list is allowed and is simply skipped.
            if (salientObjectRectList != null)
            {
                for (RectF normalizedRect : salientObjectRectList)
                {
                    // Scales each normalized edge by the fitted rectangle's size and shifts by its
                    // origin, so a left edge of 0.5 lands at the horizontal middle of the image
                    // area.
                    canvas.drawRect(rect.left + normalizedRect.left * rect.width(),
                            rect.top + normalizedRect.top * rect.height(),
                            rect.left + normalizedRect.right * rect.width(),
                            rect.top + normalizedRect.bottom * rect.height(),
                            paint);
                }
            }

            //draw face detected
            paint.setColor(Color.YELLOW);
            if (salientFaceRectList != null)
            {
                for (RectF normalizedRect : salientFaceRectList)
                {
                    canvas.drawRect(rect.left + normalizedRect.left * rect.width(),
                            rect.top + normalizedRect.top * rect.height(),
                            rect.left + normalizedRect.right * rect.width(),
                            rect.top + normalizedRect.bottom * rect.height(),
                            paint);
                }
            }
        }
    }

    /**
     * Neither setter requests a redraw, so new boxes appear only when the view next draws.
     */
    public void setSalientObjectRectList(List<RectF> normalizedRectList)
    {
        this.salientObjectRectList = normalizedRectList;
    }

    public void setSalientFaceRectList(List<RectF> normalizedRectList)
    {
        this.salientFaceRectList = normalizedRectList;
    }

    public List<RectF> getSalientObjectRectList()
    {
        return salientObjectRectList;
    }

    public List<RectF> getSalientFaceRectList()
    {
        return salientFaceRectList;
    }


    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);

        // Only this setter records the bitmap; images set through other ImageView setters leave
        // the field unchanged, and passing null turns the overlay off.
        bitmap = bm;
    }


}

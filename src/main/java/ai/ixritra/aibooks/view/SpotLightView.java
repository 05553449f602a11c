/*
 * Draws a translucent dark overlay with a rounded-rectangle hole at the spotlight rectangle, plus
 * a thin outline around the hole. HelpUtils sets the rectangle and then calls invalidate.
 */
package ai.ixritra.aibooks.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class SpotLightView extends View {

    Paint paint = new Paint();
    Path mPath = new Path();
    RectF spotlight = new RectF();

    public SpotLightView(Context context) {
        super(context);
    }

    public SpotLightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpotLightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.parseColor("#80000000"));
        // The outline is drawn before clipping, so the clip does not remove it.
        canvas.drawRoundRect(spotlight, 30f, 30, paint);

        // Dim everything except the spotlight area
        mPath.reset();
        mPath.addRoundRect(spotlight, 30f, 30, Path.Direction.CW);
        // The inverse fill type turns the clip into the area outside the rounded rectangle, so
        // drawColor darkens everything except the hole.
        mPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        canvas.clipPath(mPath);

        canvas.drawColor(Color.parseColor("#80000000"));
    }

    /**
     * Copies the four coordinates into the held rectangle. It does not redraw, so the caller must
     * call invalidate.
     */
    public void setSpotlight(RectF spotLightRect) {
        spotlight.left = spotLightRect.left;
        spotlight.top = spotLightRect.top;
        spotlight.right = spotLightRect.right;
        spotlight.bottom = spotLightRect.bottom;
    }
}

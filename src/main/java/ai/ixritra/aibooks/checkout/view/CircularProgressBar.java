/*
 * Draws a progress ring: a filled wedge in the checkout accent colour starts at twelve o'clock and
 * runs clockwise, then a disc in the page background colour, inset by a fixed thickness, covers
 * its middle so only a band of the wedge shows. The height is made equal to the size resolved from
 * the width, so an exact width gives a square view and a circular ring. setProgress only stores
 * the angle, so the caller must request a redraw afterwards.
 */
package ai.ixritra.aibooks.checkout.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.puppibook.app.R;

public class CircularProgressBar extends View {

    /**
     * Ring width in pixels, taken from 5 density-independent units; at density 3 it is 15 px.
     */
    private float thickness;

    private Paint paintProgress = new Paint();
    private Paint paintCenter = new Paint();

    private RectF chartBounds;
    private RectF ringBounds;

    private float sweepAngle;

    public CircularProgressBar(Context context) {
        super(context);
        init(context);

    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        chartBounds = new RectF(0, 0, 0, 0);
        ringBounds = new RectF(0, 0, 0, 0);

        paintProgress.setColor(getResources().getColor(R.color.colorCartPrimaryCTA));
        paintCenter.setColor(getResources().getColor(R.color.colorCartPageBG));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;

        thickness = 5 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is built from the width spec as EXACTLY, so the view's height follows
        // its width instead of the layout's height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(resolveSize(ViewGroup.LayoutParams.MATCH_PARENT, widthMeasureSpec), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float viewWidth = getMeasuredWidth();
        float viewHeight = getMeasuredHeight();

        chartBounds.set(0, 0, viewWidth, viewHeight);
        // A start of -90 degrees is the top of the circle, and useCenter true fills the wedge to
        // the centre.
        canvas.drawArc(chartBounds, -90, sweepAngle, true, paintProgress);

        // Drawn after the wedge so the inset full disc hides its inner part and leaves a band that
        // is thickness wide.
        ringBounds.set(thickness, thickness, viewWidth - thickness, viewHeight - thickness);
        canvas.drawArc(ringBounds, 0, 360, true, paintCenter);

    }

    public void setProgress(float value) {
        // A fraction becomes degrees, for example 0.25 gives 90, a quarter ring.
        sweepAngle = value * 360;
    }
}

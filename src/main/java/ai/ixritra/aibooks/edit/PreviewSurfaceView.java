/*
 * Provides a SurfaceView that fills itself with the app's gray color when drawn and, when given an
 * exact width, measures itself square.
 */
package ai.ixritra.aibooks.edit;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceView;

import com.puppibook.app.R;

public class PreviewSurfaceView extends SurfaceView {
    public PreviewSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // Any failure while resolving or drawing the color is ignored, and the frame is left
            // undrawn.
            canvas.drawColor(getResources().getColor(R.color.colorGray));
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The resolved width is wrapped as an EXACTLY spec and passed as the height spec, so an
        // exact width of 600 gives a height of 600.
        int width = MeasureSpec.makeMeasureSpec(resolveSize(-1, widthMeasureSpec), MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, width);
    }
}

package ai.dalridex.ixritra.screen;

import android.content.Context;

import androidx.recyclerview.widget.LinearSnapHelper;

/**
 * Snaps the landscape spread preview, so the spread nearest the centre comes to rest there.
 */
public class RecyclerviewSnapHelperForLandscapePreview extends LinearSnapHelper {
    public RecyclerviewSnapHelperForLandscapePreview(Context context) {
        super();
    }
}

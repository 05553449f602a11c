package ai.dalridex.ixritra.screen;

import android.content.Context;

import androidx.recyclerview.widget.LinearSnapHelper;

/**
 * Snaps the promotion banners, one banner at a time: the banner nearest the centre comes to rest there.
 */
public class RecyclerviewSnapHelperForPromotion extends LinearSnapHelper {
    public RecyclerviewSnapHelperForPromotion(Context context) {
        super();
    }
}

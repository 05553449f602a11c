/*
 * Loads font files from the app's assets and applies them to text views or a switch. Each loaded
 * Typeface is cached in a static map keyed by asset path, so a font is read once per process. A
 * font that fails to load is logged and not cached, so a later call tries again, and the views
 * keep their current typeface.
 */
package ai.dalridex.ixritra.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import java.util.HashMap;

public class TypefaceUtils {
    private static final String TAG = TypefaceUtils.class.getSimpleName();

    private static final HashMap<String, Typeface> fontMap = new HashMap<>();

    public static void applyFont(Context context, String fontName, TextView... textViews) {
        if (textViews == null || fontName == null)
            return;

        Typeface font = getTypeface(context, fontName);
        if (font == null)
            return;

        for (TextView textView : textViews) {
            textView.setTypeface(font);
        }
    }

    public static void applySwitchFont(Context context, String fontName, SwitchCompat switchCompat) {
        if (switchCompat == null || fontName == null)
            return;

        Typeface font = getTypeface(context, fontName);
        if (font == null)
            return;

        switchCompat.setTypeface(font);
    }

    /**
     * On a miss the font is created and stored before the final lookup, so a first successful load
     * and a cached hit both return the map's entry.
     */
    private static Typeface getTypeface(Context context, String fontName) {
        if (!fontMap.containsKey(fontName)) {
            try {
                Typeface fontTypeface = Typeface.createFromAsset(context.getAssets(), fontName);
                fontMap.put(fontName, fontTypeface);
            } catch (Exception e) {
                Log.e(TAG, "Could not create font " + fontName + " from assets folder");
                return null;
            }
        }
        return fontMap.get(fontName);
    }
}

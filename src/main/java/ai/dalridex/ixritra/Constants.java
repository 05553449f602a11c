/*
 * Holds the app-wide lookup values: three permission sets to request at runtime, the enum of cover
 * fonts, and a map from a screen's activity class to the activity that follows it. Each font
 * constant builds its asset-backed Font once, when the enum class loads.
 */
package ai.dalridex.ixritra;

import ai.dalridex.ixritra.screen.EditCoverActivity;
import ai.dalridex.ixritra.screen.LandscapePreviewActivity;

import android.Manifest;

import com.dranoto.v3.ixritra.style.Font;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide constants: the permissions each Android release needs, the cover fonts, and the
 * screen that follows another.
 */
public class Constants {

    /**
     * Storage read and write permissions, the set meant for releases before the scoped media
     * permissions.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Keeps storage read but asks for ACCESS_MEDIA_LOCATION, which Android added in API 29 so apps
     * can read location metadata in photos.
     */
    public static final String[] PERMISSIONS_ANDROID_Q = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_MEDIA_LOCATION};

    /**
     * Swaps storage read for READ_MEDIA_IMAGES, the image-only permission that Android added in
     * API 33.
     */
    public static final String[] PERMISSIONS_ANDROID_TIRAMISU = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.ACCESS_MEDIA_LOCATION};

    /**
     * The cover title fonts, in the order the font lists show them. The first is the default.
     */
    public enum FontType {
        /**
         * Declaration order sets values() and ordinal(), so reordering these changes list order
         * and the default font.
         */
        M_PLUS_1P("M PLUS 1P", "fonts/MPLUS1p-Regular.ttf"),
        NOTO_SANS_JP("Noto Sans JP", "fonts/NotoSansJP-Regular.ttf"),
        NOTO_SERIF_JP("Noto Serif JP", "fonts/NotoSerifJP-Regular.ttf"),
        SAWARABI_GOTHIC("Sawarabi Gothic", "fonts/SawarabiGothic-Regular.ttf"),
        SAWARABI_MINCHO("Sawarabi Mincho", "fonts/SawarabiMincho-Regular.ttf"),
        KOSUGI_MARU("Kosugi Maru", "fonts/KosugiMaru-Regular.ttf");

        private final String fontName;
        private final Font font;

        /**
         * Only the display name and the loaded Font are kept; the asset path is passed to
         * Font.AssetFont and not stored.
         */
        FontType(String fontName, String assetPath) {
            this.fontName = fontName;
            this.font = new Font.AssetFont(assetPath);
        }

        public String getFontName() {
            return fontName;
        }

        public Font getFont() {
            return font;
        }
    }

    /**
     * Lookups use the current activity's class; a class with no entry gets null from the HashMap,
     * so callers must treat null as having no next screen.
     */
    public static class ScreenJourney {
        public static final Map<Class<?>, Class<?>> NEXT_SCREEN = new HashMap<>();

        static {
            NEXT_SCREEN.put(EditCoverActivity.class, LandscapePreviewActivity.class);
        }
    }
}

/*
 * Stores a font choice as a JSON string and turns it back into a Font that can produce an Android
 * Typeface. The static fromJson reads the "class" field, finds the matching subclass in a
 * registry, builds it with its no-argument constructor and lets that instance read its own fields.
 * Each result is cached per input string. AssetFont, the only registered subclass, keeps an asset
 * path and loads the Typeface from the app's assets on first use.
 */
package com.dranoto.v3.ixritra.style;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Font {
    private static final String TAG = Font.class.getCanonicalName();
    /**
     * Maps the "class" value found in the JSON to the subclass to build; a name missing from it
     * makes fromJson return null.
     */
    private static final Map<String, Class<? extends Font>> STRING_CLASS_MAP = new HashMap<>();
    /**
     * Keyed by the exact JSON text, so two strings that differ only in spacing or key order
     * produce two separate Font objects.
     */
    private static final Map<String, Font> FONT_CACHE = new HashMap<>();

    static {
        STRING_CLASS_MAP.put(AssetFont.class.getCanonicalName(), AssetFont.class);
    }

    protected abstract void fromJson(JSONObject jsonObject);

    protected abstract String toJson();

    public static Font fromJson(String string) {
        Log.d(TAG, "fromJson: " + string);
        // The cache lookup runs before the null check; HashMap accepts a null key, so a null
        // string just misses here and returns null below.
        Font font = FONT_CACHE.get(string);
        if (font != null) {
            return font;
        }
        if (string == null) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(string);
            String fontClassName = jsonObject.getString("class");
            Class<? extends Font> fontClass = STRING_CLASS_MAP.get(fontClassName);
            // An unknown class name leaves fontClass null. The resulting exception, like any JSON
            // error, is caught below and makes the method return null.
            font = fontClass.newInstance();
            font.fromJson(jsonObject);
            FONT_CACHE.put(string, font);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
        return font;
    }

    public static String toJson(Font font) {
        return font.toJson();
    }

    public abstract Typeface getTypeface(Context context);

    public static class AssetFont extends Font {

        private String path;
        private Typeface typeface;

        public AssetFont() {
        }

        public AssetFont(String path) {
            this.path = path;
        }

        @Override
        public Typeface getTypeface(Context context) {
            try {
                // A Typeface is created at most once per instance. A null or empty path, or a
                // failed load, leaves the field null, so a later call tries again.
                if (typeface == null && path != null && path.length() > 0) {
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return typeface;
        }

        @Override
        protected void fromJson(JSONObject jsonObject) {
            try {
                path = jsonObject.getString("path");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String toJson() {
            try {
                JSONObject jsonObject = new JSONObject();
                // Writes the canonical name, which is the same key registered in STRING_CLASS_MAP,
                // so Font.fromJson can read the output back.
                jsonObject.put("class", getClass().getCanonicalName());
                jsonObject.put("path", path);
                return jsonObject.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public boolean equals(Object obj) {
            Log.d(TAG, "equals: + " + obj);
            if (obj instanceof AssetFont) {
                AssetFont assetFont = (AssetFont) obj;
                Log.d(TAG, "equals: ++ " + assetFont.path + " " + path);
                // Two AssetFonts are equal when their paths are equal or both null; any other
                // object falls back to identity comparison.
                return assetFont.path == null ? path == null : assetFont.path.equals(path);
            }
            return super.equals(obj);
        }

        @Override
        public String toString() {
            return "AssetFont{" +
                    "path='" + path + '\'' +
                    '}';
        }
    }
}

/*
 * Loads a list of cover themes from the covers.json asset with Gson, once per process, into a
 * static map keyed by id, and hands them out by id with a fallback. A theme holds tagged surfaces,
 * a surface holds tagged elements, and elements can nest; each tag lookup returns the first match
 * in list order. An element's rectangle is parsed lazily from a layout string and cached. It is
 * mapped into its parent's rectangle only when the element was reached through the parent's get,
 * so that call must come before the child's getTargetRect.
 */
package com.dranoto.v3.theme;

import android.content.Context;
import android.graphics.RectF;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dranoto.lb.NativeLayoutBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemeEngine {

    /**
     * Id of the theme that getTheme falls back to when the requested id has no entry.
     */
    public static final String ID_PARENT = "__parent__";

    public static final String COVER = "COVER";
    public static final String FRONT_COVER = "FRONT_COVER";
    public static final String SPINE = "SPINE";
    public static final String TITLE = "TITLE";
    public static final String SUB_TITLE = "SUB_TITLE";

    private static boolean loaded = false;
    private static final Map<String, Theme> THEME_MAP = new HashMap<>();

    /**
     * Reads and parses the asset at most once, and later calls return at once. An IOException
     * happens before any put, so the map stays empty and loaded stays false, and the next call
     * tries again.
     */
    private static synchronized void load(Context context) {
        if (!loaded) {
            try {
                InputStream inputStream = context.getAssets().open("covers.json");
                StringBuilder sb = new StringBuilder();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
                bufferedReader.close();
                inputStream.close();

                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic List<Theme> type, which a
                // plain class literal would lose, so Gson builds Theme objects rather than maps.
                Type typeToken = new TypeToken<List<Theme>>() {}.getType();
                List<Theme> themes = gson.fromJson(sb.toString(), typeToken);

                for (Theme theme : themes) {
                    // If two themes share an id, the later one in the file replaces the earlier.
                    THEME_MAP.put(theme.getId(), theme);
                }

                loaded = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the theme for id, else the ID_PARENT theme, else a new Theme with every field null,
     * so the result is never null.
     */
    public static Theme getTheme(Context context, String id) {
        load(context);
        Theme theme = THEME_MAP.get(id);
        if (theme == null) {
            theme = THEME_MAP.get(ID_PARENT);
        }
        return theme != null ? theme : new Theme();
    }

    public static class Theme extends TaggedItems {
        private String id;
        private String parent;
        private List<Surface> surfaces;

        public String getParent() {
            return parent;
        }

        public void setParent(String parent) {
            this.parent = parent;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public List<Surface> getSurfaces() {
            return surfaces;
        }

        public void setSurfaces(List<Surface> surfaces) {
            this.surfaces = surfaces;
        }

        /**
         * Returns the first surface whose tags contain tag, scanning in list order, or null when
         * none match.
         */
        public Surface get(String tag) {
            for (Surface surface : surfaces) {
                if (surface.getTags().contains(tag))
                    return surface;
            }
            return null;
        }
    }

    public static class TaggedItems {
        private List<String> tags;

        public List<String> getTags() {
            return tags;
        }

        public void setTags(List<String> tags) {
            this.tags = tags;
        }
    }

    public static class Surface extends TaggedItems {
        private List<Element> elements;

        public List<Element> getElements() {
            return elements;
        }

        public void setElements(List<Element> elements) {
            this.elements = elements;
        }

        /**
         * Uses the same first-match rule as Theme.get, but sets no parent rectangle, so elements
         * found here keep unscaled coordinates.
         */
        public Element get(String tag) {
            for (Element element : elements) {
                if (element.getTags().contains(tag))
                    return element;
            }
            return null;
        }
    }

    public static class Element extends TaggedItems {
        private List<Element> elements;
        private String targetString;
        private Rect targetRect;
        /**
         * Assigned by the parent element's get just before the child is returned.
         */
        private Rect parentTargetRect;

        public String getTargetString() {
            return targetString;
        }

        public void setTargetString(String targetString) {
            this.targetString = targetString;
        }

        public List<Element> getElements() {
            return elements;
        }

        public void setElements(List<Element> elements) {
            this.elements = elements;
        }

        /**
         * Computes the rectangle once and caches it, so parentTargetRect has no effect if it is
         * set after the first call. The first RectF that NativeLayoutBuilder.parseLayout returns
         * for targetString at scale 1.0 is copied. With a parent, for example (100,200,300,600),
         * which is 200 wide and 400 high, the values (0.1,0.2,0.5,0.6) map to (120,280,200,440). A
         * rectangle set through setTargetRect is returned unchanged, and null is returned when
         * neither a rectangle nor a string is set.
         */
        public Rect getTargetRect() {
            if (targetRect == null && targetString != null) {
                List<RectF> rectFList = NativeLayoutBuilder.parseLayout(1.0F, targetString);
                targetRect = new Rect();
                targetRect.left = rectFList.get(0).left;
                targetRect.top = rectFList.get(0).top;
                targetRect.right = rectFList.get(0).right;
                targetRect.bottom = rectFList.get(0).bottom;

                // Relative coordinates are mapped into the parent's rectangle
                if (parentTargetRect != null) {
                    // Scale first and then shift by the parent's origin, because the reverse order
                    // would also scale the offset.
                    targetRect.left *= parentTargetRect.width();
                    targetRect.top *= parentTargetRect.height();
                    targetRect.right *= parentTargetRect.width();
                    targetRect.bottom *= parentTargetRect.height();

                    targetRect.left += parentTargetRect.left;
                    targetRect.top += parentTargetRect.top;
                    targetRect.right += parentTargetRect.left;
                    targetRect.bottom += parentTargetRect.top;
                }
            }

            return targetRect;
        }

        public void setTargetRect(Rect targetRect) {
            this.targetRect = targetRect;
        }

        /**
         * Returns the first child whose tags contain tag, after passing it this element's
         * rectangle; that call also fixes this element's own cached rectangle.
         */
        public Element get(String tag) {
            for (Element element : elements) {
                if (element.getTags().contains(tag)) {
                    element.parentTargetRect = getTargetRect();
                    return element;
                }
            }
            return null;
        }
    }

    /**
     * Float rectangle filled by Gson or by getTargetRect; width and height are negative when right
     * is less than left or bottom is less than top.
     */
    public static class Rect {
        private float left;
        private float top;
        private float right;
        private float bottom;

        public float getLeft() {
            return left;
        }

        public void setLeft(float left) {
            this.left = left;
        }

        public float getTop() {
            return top;
        }

        public void setTop(float top) {
            this.top = top;
        }

        public float getRight() {
            return right;
        }

        public void setRight(float right) {
            this.right = right;
        }

        public float getBottom() {
            return bottom;
        }

        public void setBottom(float bottom) {
            this.bottom = bottom;
        }

        public float width() {
            return right - left;
        }

        public float height() {
            return bottom - top;
        }
    }
}

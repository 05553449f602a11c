/*
 * Holds the bitmaps and text data a text renderer draws from. Callers fill the live lists and maps
 * that the getters return: source paths, fonts, texts, source descriptions and text bitmaps.
 * loadSources then decodes every source path and each named resource, downsampled toward the width
 * and height. getBitmap picks a segment's bitmap from the text bitmaps, then the resources, then
 * the sources. Source bitmaps share indices with sourcePaths, which is how a segment's source id
 * finds both its bitmap and its SourceDescription.
 */
package com.dranoto.dsg.text.custom.seqment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The bitmaps a text renderer draws: the media files (sources, by index), the theme's image
 * resources (by resource id), and the rendered bitmaps of text segments; with the fonts and texts
 * the text segments use.
 */
public class BitmapCollection {
    /**
     * Target size for downsampling in decode; only height can change after construction, so
     * setHeight must come before loadSources to take effect.
     */
    private final int width;
    private int height;
    private final List<String> sourcePaths = new ArrayList<>();
    private final List<String> resourcePaths = new ArrayList<>();
    private final List<String> fontFilePathList = new ArrayList<>();
    private final Map<String, String> fontFilePathMap = new HashMap<>();
    private final Map<String, String> textMap = new HashMap<>();
    private final Map<String, SourceDescription> sourceDescriptionMap = new HashMap<>();
    private final Map<Seqment, Bitmap> textBitmapMap = new HashMap<>();
    private final List<Bitmap> sources = new ArrayList<>();
    private final Map<String, Bitmap> resources = new HashMap<>();

    public BitmapCollection(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void init() {
        textBitmapMap.clear();
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Decodes the source paths, scaled down toward the collection's size, and the resources named by
     * resourceIdList from the project folder.
     */
    public void loadSources(String projectPath, List<String> resourceIdList) {
        // Recycles the bitmaps of an earlier load first, so reloading does not keep two sets in
        // memory.
        clearSources();
        for (String path : sourcePaths) {
            // One entry per path, a null one included when decoding fails, keeps sources
            // index-aligned with sourcePaths.
            sources.add(decode(path));
        }
        for (String resourceId : resourceIdList) {
            String path = new File(projectPath, resourceId).getAbsolutePath();
            resources.put(resourceId, decode(path));
            resourcePaths.add(path);
        }
    }

    private Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size while one more halving still leaves both sides at or above the
        // target; e.g. a 4000x3000 file with a 1000x750 target goes 1, 2, 4 and stops at 4 (4000/8
        // = 500 is below 1000), decoding at 1000x750.
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public int getSourcesSize() {
        return sources.size();
    }

    /** A text segment's rendered bitmap, else the segment's resource, else its source. */
    public Bitmap getBitmap(Seqment seqment) {
        Bitmap text = textBitmapMap.get(seqment);
        if (text != null) {
            return text;
        }
        // A segment with a resource id never falls back to its source, even when that resource is
        // missing.
        if (seqment.getResourceId() != null) {
            return resources.get(seqment.getResourceId());
        }
        int id = seqment.getSourceId();
        return id >= 0 && id < sources.size() ? sources.get(id) : null;
    }

    public SourceDescription getSourceDescription(Seqment seqment) {
        int id = seqment.getSourceId();
        // Looks up by path through sourcePaths, not through the decoded list, so it works before
        // loadSources.
        return id >= 0 && id < sourcePaths.size() ? sourceDescriptionMap.get(sourcePaths.get(id)) : null;
    }

    /**
     * Text bitmaps, the source paths and the font and text maps are left as they are.
     */
    public void clearSources() {
        for (Bitmap bitmap : sources) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        for (Bitmap bitmap : resources.values()) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        sources.clear();
        resources.clear();
        resourcePaths.clear();
    }

    public List<String> getSourcePaths() {
        return sourcePaths;
    }

    public List<String> getResourcePaths() {
        return resourcePaths;
    }

    public List<String> getFontFilePathList() {
        return fontFilePathList;
    }

    public Map<String, String> getFontFilePathMap() {
        return fontFilePathMap;
    }

    public Map<String, String> getTextMap() {
        return textMap;
    }

    public Map<String, SourceDescription> getSourceDescriptionMap() {
        return sourceDescriptionMap;
    }

    public Map<Seqment, Bitmap> getTextBitmapMap() {
        return textBitmapMap;
    }

    /** The part of a source to show: its centre and size in fractions of the source. */
    public static class SourceDescription {
        /**
         * Defaults mean the whole source, centred.
         */
        private float centerX = 0.5f;
        private float centerY = 0.5f;
        private float width = 1f;
        private float height = 1f;

        public float getCenterX() {
            return centerX;
        }

        /**
         * Setters return this so a description can be built in one chained expression.
         */
        public SourceDescription setCenterX(float centerX) {
            this.centerX = centerX;
            return this;
        }

        public float getCenterY() {
            return centerY;
        }

        public SourceDescription setCenterY(float centerY) {
            this.centerY = centerY;
            return this;
        }

        public float getWidth() {
            return width;
        }

        public SourceDescription setWidth(float width) {
            this.width = width;
            return this;
        }

        public float getHeight() {
            return height;
        }

        public SourceDescription setHeight(float height) {
            this.height = height;
            return this;
        }
    }
}

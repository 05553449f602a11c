/*
 * Groups photos into grid rows by matching the concatenated category patterns of consecutive
 * photos against a fixed table of row shapes. Each shape stores widths per category and a row
 * height in units of 24, and the getters turn these into fractions of the full width. Photos are
 * read from the front of the list. A panorama gets a row of its own at once, while other photos
 * collect in a pending row until its pattern is a key in patternMap. Leftover photos that never
 * complete a row get a shape from shortPatternMap, or from the first patternMap key that starts
 * with their pattern. makeFlexLayout does all of this in place, and getFlexRows followed by
 * getLastRow does the same in two steps.
 */
package ai.ixritra.aibooks.photopicker.gallery;

import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// widths and heights out of 24
public class FlexLayoutType {

    private static final int TYPE_NONE = 1;
    private static final int TYPE_LLL = 2;
    private static final int TYPE_PPPP = 3;
    private static final int TYPE_PANO = 4;
    private static final int TYPE_PPL = 5;
    private static final int TYPE_LLP = 6;
    private static final int TYPE_PLS = 7;
    private static final int TYPE_LLS = 8;
    private static final int TYPE_SSL = 9;
    private static final int TYPE_SSSS = 10;
    private static final int TYPE_PPPS = 11;
    private static final int TYPE_SSSP = 12;
    private static final int TYPE_SSPP = 13;
    private static final int TYPE_PPLS = 14;
    private static final int TYPE_SSPL = 15;
    private static final int TYPE_SSSL = 16;
    private static final int TYPE_PPPL = 17;

    private static final String TAG = "FlexLayoutType";
    /**
     * Maps full-row patterns to row shapes, and a row is closed as soon as its pending pattern
     * appears here. Several keys share one instance, with one key for each listed order of the
     * same mix.
     */
    private static Map<String, FlexLayoutType> patternMap = new HashMap<>();
    /**
     * Shapes for a trailing row shorter than any full pattern, looked up by the exact leftover
     * pattern.
     */
    private static Map<String, FlexLayoutType> shortPatternMap = new HashMap<>();

    private float landscapeWidth;
    private float portraitWidth;
    private float squareWidth;
    private float height;
    private int type;
    /**
     * Divisor for every getter, so stored widths and heights are units out of 24.
     */
    private float totalWidth = 24;

    private int itemCount;

    static {
        // In each entry only the widths for the categories in its keys are non-zero, and they add
        // up to 24 across the row: here 3 x 8 = 24. The last argument is the row height, also out
        // of 24.
        FlexLayoutType flexTypeLLL = new FlexLayoutType(TYPE_LLL, 3, 8F, 0F, 0F, 6);
        FlexLayoutType flexTypePPPP = new FlexLayoutType(TYPE_PPPP, 4, 0F, 6F, 0F, 8);
        FlexLayoutType flexTypeSSSS = new FlexLayoutType(TYPE_SSSS, 4, 0F, 0F, 6F, 6);
        FlexLayoutType flexTypePano = new FlexLayoutType(TYPE_PANO, 1, 0F, 0F, 0F, 8);
        patternMap.put("000", flexTypeLLL);
        patternMap.put("1111", flexTypePPPP);
        patternMap.put("2222", flexTypeSSSS);
        patternMap.put("3", flexTypePano);

        // 9 + 9 + 6 = 24: two items at landscape width and one at square width.
        FlexLayoutType flexTypeLLS = new FlexLayoutType(TYPE_LLS, 3, 9, 0F, 6, 6);
        patternMap.put("002", flexTypeLLS);
        patternMap.put("020", flexTypeLLS);
        patternMap.put("200", flexTypeLLS);

        // 9.5 + 9.5 + 5 = 24. The height 20/3 is not a whole unit.
        FlexLayoutType flexTypeLLP = new FlexLayoutType(TYPE_LLP, 3, 9.5F, 5F, 0F, 20F / 3F);
        patternMap.put("001", flexTypeLLP);
        patternMap.put("010", flexTypeLLP);
        patternMap.put("100", flexTypeLLP);

        FlexLayoutType flexTypePPL = new FlexLayoutType(TYPE_PPL, 3, 12, 6F, 0F, 8);
        patternMap.put("011", flexTypePPL);
        patternMap.put("101", flexTypePPL);
        patternMap.put("110", flexTypePPL);

        FlexLayoutType flexTypeSSL = new FlexLayoutType(TYPE_SSL, 3, 11F, 0F, 6.5F, 6.5F);
        patternMap.put("022", flexTypeSSL);
        patternMap.put("202", flexTypeSSL);
        patternMap.put("220", flexTypeSSL);

        // 12 + 5 + 7 = 24, and all six orders of the three digits map here.
        FlexLayoutType flexTypePLS = new FlexLayoutType(TYPE_PLS, 3, 12F, 5F, 7F, 7F);
        patternMap.put("012", flexTypePLS);
        patternMap.put("021", flexTypePLS);
        patternMap.put("102", flexTypePLS);
        patternMap.put("120", flexTypePLS);
        patternMap.put("201", flexTypePLS);
        patternMap.put("210", flexTypePLS);

        // 9 + 3 x 5 = 24.
        FlexLayoutType flexTypePPPL = new FlexLayoutType(TYPE_PPPL, 4, 9F, 5F, 0F, 20F / 3F);
        patternMap.put("1110", flexTypePPPL);
        patternMap.put("0111", flexTypePPPL);
        patternMap.put("1101", flexTypePPPL);
        patternMap.put("1011", flexTypePPPL);

        FlexLayoutType flexTypePPPS = new FlexLayoutType(TYPE_PPPS, 4, 0F, 5.5F, 7.5F, 7.5F);
        patternMap.put("1112", flexTypePPPS);
        patternMap.put("1121", flexTypePPPS);
        patternMap.put("1211", flexTypePPPS);
        patternMap.put("2111", flexTypePPPS);

        FlexLayoutType flexTypeSSSP = new FlexLayoutType(TYPE_SSSP, 4, 0F, 4.5F, 6.5F, 6.5F);
        patternMap.put("2221", flexTypeSSSP);
        patternMap.put("2212", flexTypeSSSP);
        patternMap.put("2122", flexTypeSSSP);
        patternMap.put("1222", flexTypeSSSP);

        FlexLayoutType flexTypeSSSL = new FlexLayoutType(TYPE_SSSL, 4, 7.5F, 0F, 5.5F, 5.5F);
        patternMap.put("2220", flexTypeSSSL);
        patternMap.put("2202", flexTypeSSSL);
        patternMap.put("2022", flexTypeSSSL);
        patternMap.put("0222", flexTypeSSSL);

        FlexLayoutType flexTypeSSPP = new FlexLayoutType(TYPE_SSPP, 4, 0F, 5F, 7F, 7F);
        patternMap.put("2211", flexTypeSSPP);
        patternMap.put("2112", flexTypeSSPP);
        patternMap.put("1122", flexTypeSSPP);
        patternMap.put("1221", flexTypeSSPP);
        patternMap.put("1212", flexTypeSSPP);
        patternMap.put("2121", flexTypeSSPP);

        FlexLayoutType flexTypeSSPL = new FlexLayoutType(TYPE_SSPL, 4, 8F, 4F, 6F, 6F);
        patternMap.put("2120", flexTypeSSPL);
        patternMap.put("2210", flexTypeSSPL);
        patternMap.put("1220", flexTypeSSPL);
        patternMap.put("1202", flexTypeSSPL);

        // 9 + 2 x 4.5 + 6 = 24. Only three orders of this mix are keys.
        FlexLayoutType flexTypePPLS = new FlexLayoutType(TYPE_PPLS, 4, 9, 4.5F, 6, 6);
        patternMap.put("1120", flexTypePPLS);
        patternMap.put("2110", flexTypePPLS);
        patternMap.put("1210", flexTypePPLS);

        // Short leftovers reuse a full shape. For example, a single leftover with pattern '1' gets
        // 6/24 of the width, as in a full four-item row.
        shortPatternMap.put("1", flexTypePPPP);
        shortPatternMap.put("11", flexTypePPPP);
        shortPatternMap.put("111", flexTypePPPP);
        shortPatternMap.put("0", flexTypeLLL);
        shortPatternMap.put("00", flexTypeLLL);
        shortPatternMap.put("2", flexTypeSSSS);
        shortPatternMap.put("22", flexTypeSSSS);
        shortPatternMap.put("222", flexTypeSSSS);
        shortPatternMap.put("10", flexTypePPL);
        shortPatternMap.put("01", flexTypePPL);
        shortPatternMap.put("20", flexTypeLLS);
        shortPatternMap.put("02", flexTypeLLS);
        shortPatternMap.put("12", flexTypePPPS);
        shortPatternMap.put("21", flexTypePPPS);
    }

    private FlexLayoutType(int type, int itemCount, float landscapeWidth, float portraitWidth, float squareWidth, float height) {
        this.type = type;
        this.landscapeWidth = landscapeWidth;
        this.portraitWidth = portraitWidth;
        this.squareWidth = squareWidth;
        this.height = height;
        this.itemCount = itemCount;
    }

    public int getType() {
        return type;
    }

    float getLandscapeWidth() {
        // Returns a fraction of the row width, e.g. 8 / 24 ≈ 0.333 for the LLL shape.
        return landscapeWidth / totalWidth;
    }

    float getPortraitWidth() {
        return portraitWidth / totalWidth;
    }

    float getSquareWidth() {
        return squareWidth / totalWidth;
    }

    float getHeight() {
        // Height is also divided by 24, so it is relative to the row width: 6 / 24 = 0.25 for the
        // LLL shape.
        return height / totalWidth;
    }

    int getItemCount() {
        return itemCount;
    }

    /**
     * Reorders the given list in place. After the call it holds the same photos grouped row by
     * row, each with a layout type set. The list must be mutable because it is emptied and
     * refilled.
     */
    public static void makeFlexLayout(List<GalleryPhoto> galleryPhotoList) {
        Log.i(TAG, "makeFlexLayout+");
        long startTime = System.currentTimeMillis();
        List<List<GalleryPhoto>> flexRows = new ArrayList<>();
        List<GalleryPhoto> tempRow = new ArrayList<>();
        StringBuilder tempPattern;
        GalleryPhoto galleryPhoto;
        while (galleryPhotoList.size() > 0) {
            galleryPhoto = galleryPhotoList.remove(0);

            // A panorama is added as its own row immediately, ahead of any photos still pending,
            // so it can move before photos that preceded it.
            if (galleryPhoto.getCategory() == MediaPicker.Category.PANORAMA) {
                Log.i(TAG, "makeFlexLayout: panorama >>> ");
                List<GalleryPhoto> panoRow = new ArrayList<>();
                String fullPattern = galleryPhoto.getCategory().getPattern();
                galleryPhoto.setFlexLayoutType(patternMap.get(fullPattern));
                panoRow.add(galleryPhoto);
                flexRows.add(panoRow);
            } else {
                tempRow.add(galleryPhoto);
            }

            // The pattern is rebuilt from the whole pending row after every photo. Example:
            // patterns '1', '1', '0' give '1' and then '11', which are not keys, and then '110',
            // which closes the row with the PPL shape.
            tempPattern = new StringBuilder();
            for (GalleryPhoto photo : tempRow) {
                tempPattern.append(photo.getCategory().getPattern());
            }

            String pattern = tempPattern.toString();
            // After a panorama the pending row is unchanged, so this check repeats the previous
            // result. An empty pending row gives an empty pattern, which is not a key.
            if (patternMap.containsKey(pattern)) {
                Log.i(TAG, "makeFlexLayout: match >>> " + pattern);
                // Copied because tempRow is cleared and reused for the next row.
                List<GalleryPhoto> addedRow = new ArrayList<>(tempRow);
                for (GalleryPhoto mediaItemFlex : addedRow) {
                    mediaItemFlex.setFlexLayoutType(patternMap.get(pattern));
                }
                flexRows.add(addedRow);
                tempRow.clear();
            } else {
                Log.d(TAG, "makeFlexLayout: pattern = " + pattern);
            }
        }

        // The input list is empty at this point. It is refilled with the closed rows in order, and
        // any leftover photos follow them.
        for (List<GalleryPhoto> flexLayout : flexRows) {
            galleryPhotoList.addAll(flexLayout);
        }

        // handle last rows
        Log.i(TAG, "makeFlexLayout: tempRow.size = " + tempRow.size());
        if (tempRow.size() > 0) {
            tempPattern = new StringBuilder();
            for (GalleryPhoto photo : tempRow) {
                tempPattern.append(photo.getCategory().getPattern());
            }

            String pattern = tempPattern.toString();
            Log.i(TAG, "makeFlexLayout: tempRow.pattern = " + pattern);

            FlexLayoutType flexLayout = null;
            // The leftover lookup tries the exact short pattern first, e.g. '12' gives the PPPS
            // shape, and otherwise takes the first full key that starts with the pattern. HashMap
            // iteration order is not defined, so when several keys share the prefix the chosen
            // shape is not fixed by this code. With no match the photos get a null layout type.
            if (shortPatternMap.containsKey(pattern)) {
                Log.i(TAG, "makeFlexLayout: found 1 = " + pattern);
                flexLayout = shortPatternMap.get(pattern);
            } else {
                for (String tempPatternKey : patternMap.keySet()) {
                    if (tempPatternKey.startsWith(pattern)) {
                        Log.i(TAG, "makeFlexLayout: found 2 = " + tempPatternKey);
                        flexLayout = patternMap.get(tempPatternKey);
                        break;
                    }
                }
            }
            for (GalleryPhoto photo : tempRow) {
                photo.setFlexLayoutType(flexLayout);
                galleryPhotoList.add(photo);
            }
        }

        Log.i(TAG, "makeFlexLayout: time taken = " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Groups rows the same way as makeFlexLayout, but returns the closed rows and leaves the
     * unmatched pending photos in the given list without a layout type. Pass that list to
     * getLastRow to give them one.
     */
    public static List<List<GalleryPhoto>> getFlexRows(List<GalleryPhoto> galleryPhotoList) {
        Log.i(TAG, "getFlexRows+");
        long startTime = System.currentTimeMillis();

        List<List<GalleryPhoto>> flexRows = new ArrayList<>();
        List<GalleryPhoto> tempRow = new ArrayList<>();
        StringBuilder tempPattern;
        GalleryPhoto mediaItem;
        while (galleryPhotoList.size() > 0) {
            mediaItem = galleryPhotoList.remove(0);

            if (mediaItem.getCategory() == MediaPicker.Category.PANORAMA) {
                Log.i(TAG, "getFlexRows: panorama >>> ");
                List<GalleryPhoto> panoRow = new ArrayList<>();
                String fullPattern = mediaItem.getCategory().getPattern();
                mediaItem.setFlexLayoutType(patternMap.get(fullPattern));
                panoRow.add(mediaItem);
                flexRows.add(panoRow);
            } else {
                tempRow.add(mediaItem);
            }

            tempPattern = new StringBuilder();
            for (GalleryPhoto photo : tempRow) {
                tempPattern.append(photo.getCategory().getPattern());
            }

            String pattern = tempPattern.toString();
            if (patternMap.containsKey(pattern)) {
                Log.i(TAG, "getFlexRows: match >>> " + pattern);
                List<GalleryPhoto> addedRow = new ArrayList<>(tempRow);
                for (GalleryPhoto galleryPhoto : addedRow) {
                    galleryPhoto.setFlexLayoutType(patternMap.get(pattern));
                }
                flexRows.add(addedRow);
                tempRow.clear();
            } else {
                Log.d(TAG, "getFlexRows: pattern = " + pattern);
            }
        }

        // handle last rows
        Log.i(TAG, "getFlexRows: tempRow.size = " + tempRow.size());
        // The loop emptied the input list, so it now holds only the leftover photos.
        galleryPhotoList.addAll(tempRow);
        Log.i(TAG, "getFlexRows: time taken = " + (System.currentTimeMillis() - startTime));
        return flexRows;
    }

    /**
     * Gives trailing photos a layout type by the same lookup as makeFlexLayout and returns them in
     * a new list. An empty input yields an empty list.
     */
    public static List<GalleryPhoto> getLastRow(List<GalleryPhoto> tempRow) {
        // handle last rows

        StringBuilder tempPattern;
        List<GalleryPhoto> lastRow = new ArrayList<>();
        if (tempRow.size() > 0) {
            tempPattern = new StringBuilder();
            for (GalleryPhoto photo : tempRow) {
                tempPattern.append(photo.getCategory().getPattern());
            }

            String pattern = tempPattern.toString();
            Log.i(TAG, "getLastRow: tempRow.pattern = " + pattern);

            FlexLayoutType flexLayout = null;
            if (shortPatternMap.containsKey(pattern)) {
                Log.i(TAG, "getLastRow: found 1 = " + pattern);
                flexLayout = shortPatternMap.get(pattern);
            } else {
                for (String tempPatternKey : patternMap.keySet()) {
                    if (tempPatternKey.startsWith(pattern)) {
                        Log.i(TAG, "getLastRow: found 2 = " + tempPatternKey);
                        flexLayout = patternMap.get(tempPatternKey);
                        break;
                    }
                }
            }
            // flexLayout is still null here if no key starts with the pattern.
            for (GalleryPhoto photo : tempRow) {
                photo.setFlexLayoutType(flexLayout);
                lastRow.add(photo);
            }
        }

        return lastRow;
    }
}

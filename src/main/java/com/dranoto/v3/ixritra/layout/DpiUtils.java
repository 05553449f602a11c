/*
 * Estimates the print resolution of photos for books and prints, and the smallest part of a photo
 * that still reaches a minimum resolution. The image's pixel size comes from
 * MediaUtils.decodeImageFileForSize, centimetres are converted to inches, and dots per inch is
 * pixels divided by inches. A static list of book sizes, filled once from the asset book.size.json
 * or replaced by addBookSize, supplies its first entry as the "small" size. BookSize picks the
 * centimetre or inch path according to its type.
 */
package com.dranoto.v3.ixritra.layout;

import android.content.Context;
import android.graphics.RectF;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dranoto.common.media.utils.MediaUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DpiUtils {

    public final static String TAG = "DpiUtils";


    /**
     * Shared cache of book sizes; loadBookSizeList synchronizes on it and fills it only while it
     * is empty, so values set by addBookSize are not overwritten by the asset.
     */
    private static List<BookSize> bookSizeList = new ArrayList<>();

    public static RectF minSourceRectCm(Context context, String filePath, float minDpi, float bookWidthCm, float bookHeightCm, RectF targetRect) {
        return minSourceRectInch(context, filePath, minDpi, cmToInch(bookWidthCm), cmToInch(bookHeightCm), targetRect);
    }

    /**
     * Each side is the pixel count needed for the target area at minDpi, divided by the image's
     * pixel size on that side. Because bookWidthInch is multiplied by targetRect.width(),
     * targetRect acts as a fraction of the book. Example: an 8 inch book, target width 0.5 and 300
     * dpi need 1200 pixels; for a 2400 pixel wide image the returned width is 0.5.
     */
    public static RectF minSourceRectInch(Context context, String filePath, float minDpi, float bookWidthInch, float bookHeightInch, RectF targetRect) {
        RectF imageSize = MediaUtils.decodeImageFileForSize(context, filePath);
        return new RectF(0, 0,
                bookWidthInch * minDpi * targetRect.width() / imageSize.width(),
                bookHeightInch * minDpi * targetRect.height() / imageSize.height()
        );
    }

    public static float minDpiCm(Context context, String filePath, RectF rect, float bookWidthCm, float bookHeightCm, RectF targetRect) {
        return minDpiInch(context, filePath, rect, cmToInch(bookWidthCm), cmToInch(bookHeightCm), targetRect);
    }

    /**
     * rect is scaled by the image's pixel size and targetRect by the book's size in inches, so
     * both act as fractions; the weaker of the two axes decides the result.
     */
    public static float minDpiInch(Context context, String filePath, RectF rect, float bookWidthInch, float bookHeightInch, RectF targetRect) {
        RectF imageSize = MediaUtils.decodeImageFileForSize(context, filePath);

        return minDpiInch(
                imageSize.width() * rect.width(),
                imageSize.height() * rect.height(),
                bookWidthInch * targetRect.width(),
                bookHeightInch * targetRect.height()
        );
    }

    public static float minDpiCm(float widthPixel, float heightPixel, float bookWidthCm, float bookHeightCm) {
        return minDpiInch(widthPixel, heightPixel, cmToInch(bookWidthCm), cmToInch(bookHeightCm));
    }

    /**
     * The lower axis is returned, since that one limits print quality: 3000 x 2000 pixels over 10
     * x 8 inches gives 300 and 250, so 250.
     */
    public static float minDpiInch(float widthPixel, float heightPixel, float bookWidthInch, float bookHeightInch) {
        return Math.min(dpi(widthPixel, bookWidthInch), dpi(heightPixel, bookHeightInch));
    }

    public static void loadBookSizeList(Context context) {
        synchronized (bookSizeList) {
            if (bookSizeList.isEmpty()) {

                try {
                    InputStream inputStream = context.getAssets().open("book.size.json");
                    StringBuilder builder = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                    String readLine = null;
                    // Lines are joined without separators, which is enough for JSON input.
                    while (((readLine = br.readLine()) != null)) {
                        builder.append(readLine);
                    }
                    br.close();
                    inputStream.close();

                    List<BookSize> list = BookSize.fromJson(builder.toString());
                    bookSizeList.addAll(list);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Returns the first entry; List.get(0) throws IndexOutOfBoundsException when nothing was
     * loaded or added.
     */
    public static BookSize getSmallBookSize(Context context) {
        loadBookSizeList(context);
        return bookSizeList.get(0);
    }

    public static float minDpiForSmallBookSize(Context context, String filePath, RectF rect, RectF targetRect) {
        return getSmallBookSize(context).minDpi(context, filePath, rect, targetRect);
    }

    public static RectF minSourceRectLimitForSmallSize(Context context, float minDpi, String filePath, RectF targetRect) {
        return getSmallBookSize(context).minSourceRect(context, minDpi, filePath, targetRect);
    }

    public static RectF minSourceRectLimitForSmallSize(Context context, String filePath, RectF targetRect) {
        return getSmallBookSize(context).minSourceRect(context, filePath, targetRect);
    }

    /**
     * Builds a temporary centimetre BookSize from the print size, so the source rectangle is
     * worked out at minDpi without touching the shared list.
     */
    public static RectF minSourceRectLimitForPrints(Context context, String filePath, RectF targetRect, int width, int height, int minDpi) {
        BookSize bookSize = new BookSize();
        bookSize.setHeight(height);
        bookSize.setWidth(width);
        bookSize.setMinDip(minDpi);
        bookSize.setType(BookSize.Type.CM);
        return bookSize.minSourceRect(context, filePath, targetRect);
    }

    /**
     * Returns 0 when the image size cannot be decoded.
     */
    public static float minDpiForPrints(Context context, String filePath, int width, int height, int minDpi) {
        RectF rect = MediaUtils.decodeImageFileForSize(context, filePath);
        if (rect != null) {
            return minDpiForPrints(rect.width(), rect.height(), width, height);
        }

        return 0;
    }


    /**
     * A landscape image pairs its pixel width with printWidthCM; a portrait or square one pairs it
     * with printHeightCM. Example: 2000 x 3000 pixels on a 15 x 10 cm print takes the second
     * branch: 2000 / 3.937 and 3000 / 5.906 both give about 508.
     */
    public static float minDpiForPrints(float widthPixel, float heightPixel, float printWidthCM, float printHeightCM) {
        if(widthPixel>heightPixel){
            return minDpiInch(widthPixel, heightPixel, cmToInch(printWidthCM), cmToInch(printHeightCM));
        }else{
            return minDpiInch(widthPixel, heightPixel, cmToInch(printHeightCM), cmToInch(printWidthCM));
        }
    }


    /**
     * Replaces every cached size with this single entry, so it becomes the small book size from
     * then on.
     */
    public static void addBookSize(float width, float height, float minDpi, BookSize.Type type) {
        Log.i(TAG, "addBookSize: width: " + width + ", height: " + height + ", minDpi: " + minDpi + ", type: " + type);
        BookSize bookSize = new BookSize();
        bookSize.setHeight(height);
        bookSize.setWidth(width);
        bookSize.setMinDip(minDpi);
        bookSize.setType(type);
        bookSizeList.clear();
        bookSizeList.add(bookSize);
    }

    /**
     * Works for any length, despite the parameter name; 0.393701 is 1 / 2.54.
     */
    public static float cmToInch(float bookHeightCm) {
        return bookHeightCm * 0.393701f;
    }

    /**
     * Float division, so an inch value of zero yields Infinity or NaN rather than an exception.
     */
    public static float dpi(float pixel, float inch) {
        return pixel / inch;
    }

    /**
     * Book or print dimensions with a unit and a minimum resolution; Gson fills instances from
     * book.size.json, and fields missing from the JSON keep the defaults set here.
     */
    public static class BookSize {

        private Type type = Type.CM;
        private float width;
        private float height;
        /**
         * Minimum dots per inch, used when no explicit value is passed to minSourceRect.
         */
        private float minDip;
        private boolean supportBleeding = false;

        public Type getType() {
            return type;
        }

        public BookSize setType(Type type) {
            this.type = type;
            return this;
        }

        public float getWidth() {
            return width;
        }

        public BookSize setWidth(float width) {
            this.width = width;
            return this;
        }

        public float getHeight() {
            return height;
        }

        public BookSize setHeight(float height) {
            this.height = height;
            return this;
        }

        public boolean isSupportBleeding() {
            return supportBleeding;
        }

        public void setSupportBleeding(boolean supportBleeding) {
            this.supportBleeding = supportBleeding;
        }

        public float getMinDip() {
            return minDip;
        }

        public void setMinDip(float minDip) {
            this.minDip = minDip;
        }

        /**
         * Width and height are read in the unit given by type; the trailing return 0 is reached
         * only for a type outside the two cases.
         */
        public float minDpi(Context context, String filePath, RectF rect, RectF targetRect) {
            switch (type) {
                case CM:
                    return DpiUtils.minDpiCm(context, filePath, rect, this.width, this.height, targetRect);
                case INCH:
                    return DpiUtils.minDpiInch(context, filePath, rect, this.width, this.height, targetRect);
            }

            return 0;
        }

        /**
         * Uses the given resolution instead of this size's own minDip.
         */
        public RectF minSourceRect(Context context, float minDip, String filePath, RectF targetRect) {
            switch (type) {
                case CM:
                    return DpiUtils.minSourceRectCm(context, filePath, minDip, this.width, this.height, targetRect);
                case INCH:
                    return DpiUtils.minSourceRectInch(context, filePath, minDip, this.width, this.height, targetRect);
            }

            return new RectF();
        }

        public RectF minSourceRect(Context context, String filePath, RectF targetRect) {
            switch (type) {
                case CM:
                    return DpiUtils.minSourceRectCm(context, filePath, this.minDip, this.width, this.height, targetRect);
                case INCH:
                    return DpiUtils.minSourceRectInch(context, filePath, this.minDip, this.width, this.height, targetRect);
            }

            return new RectF();
        }

        /**
         * The TypeToken carries the generic List<BookSize> type, which Gson cannot get from a
         * class literal.
         */
        public static List<BookSize> fromJson(String json) {

            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<List<BookSize>>() {
            }.getType();
            return gson.fromJson(json, type);
        }

        public enum Type {
            CM,
            INCH
        }
    }
}

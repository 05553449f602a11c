/*
 * Works out an average background color for a page or spread from the photos on its BOOK pages.
 * Each image is decoded, shrunk to a single pixel to get its mean color, and weighted by the area
 * of the page's layout rectangle. The callback variants do this on AsyncTask's thread pool and
 * deliver the color with the page index in onPostExecute, on the main thread. White is the result
 * when no page adds any area.
 */
package com.dranoto.v3.ixritra.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;

import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.IxriTraEngine;

import java.util.List;

public class FunkyColorUtils {
    /**
     * Runs the multi-page version without error handling; a null callback just drops the result.
     */
    static public void calculateAverageComplimentColor(final Context context, final String ixriTraId, final int startPage, final Callback callback) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return calculateAverageColor(context, ixriTraId, startPage);
            }

            @Override
            protected void onPostExecute(Integer color) {
                if (callback != null) {
                    callback.onReady(startPage, color);
                }
                super.onPostExecute(color);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the variant that catches errors and can limit the work to the start page alone.
     */
    static public void calculateAverageComplimentColor(final Context context, final String ixriTraId, final int startPage, boolean singleSpread, final Callback callback) {
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                return calculateAverageColor(context, ixriTraId, startPage, singleSpread);
            }

            @Override
            protected void onPostExecute(Integer color) {
                if (callback != null) {
                    callback.onReady(startPage, color);
                }
                super.onPostExecute(color);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the pages for the indices IxriTraEngine.getPageIndexList gives for startPage and
     * averages the red, green and blue channels separately, each weighted by layout area.
     */
    static public int calculateAverageColor(Context context, String ixriTraId, int startPage) {
        int[] openPageIndexList = IxriTraEngine.getPageIndexList(startPage);
        List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTraId, openPageIndexList);

        double
                total = 0d
                , red = 0d
                , green = 0d
                , blue = 0d;

        for (CollectionMediaDescriptorDatabase.Page page : pageList) {
            switch (page.getPageType()) {
                case BOOK:
                    Bitmap srcBitmap = MediaUtils.decodeImageFile(context, page.getFilePath(), 256);
                    if (srcBitmap != null) {
                        // Filtered scaling to one pixel blends the whole decoded image into one
                        // mean color.
                        Bitmap oneByOneBitmap = Bitmap.createScaledBitmap(srcBitmap, 1, 1, true);

                        CollectionMediaDescriptorDatabase.Page.Rect layoutRect = page.getLayoutRect();
                        if (layoutRect != null) {
                            // Larger photos count more: with areas 0.5 and 0.25 and red values 200
                            // and 50, red becomes (100 + 12.5) / 0.75 = 150.
                            double area = (layoutRect.getRight() - layoutRect.getLeft()) * (layoutRect.getBottom() - layoutRect.getTop());

                            int pixelColor = oneByOneBitmap.getPixel(0, 0);

                            red += area * Color.red(pixelColor);
                            green += area * Color.green(pixelColor);
                            blue += area * Color.blue(pixelColor);
                            total += area;
                        }

                        // Both bitmaps are recycled even when the page has no layout rectangle and
                        // adds nothing.
                        srcBitmap.recycle();
                        oneByOneBitmap.recycle();
                    }
                    break;
            }
        }

        if (total > 0) {
            // The cast to int truncates each channel's average.
            return Color.rgb((int) (red / total), (int) (green / total), (int) (blue / total));
        } else {
            return Color.WHITE;
        }
    }

    /**
     * With singleSpread false only startPage is read; otherwise the page list from IxriTraEngine
     * is used.
     */
    static public int calculateAverageColor(Context context, String ixriTraId, int startPage, boolean singleSpread) {
        int[] openPageIndexList = {startPage};
        try {

            if (singleSpread) {
                openPageIndexList = IxriTraEngine.getPageIndexList(startPage);
            }

            double
                    total = 0d
                    , red = 0d
                    , green = 0d
                    , blue = 0d;

            List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(context, ixriTraId, openPageIndexList);
            for (CollectionMediaDescriptorDatabase.Page page : pageList) {


                // A failing page is logged and skipped, so the other pages still count.
                try {

                    switch (page.getPageType()) {
                        case BOOK:
                            Bitmap srcBitmap = MediaUtils.decodeImageFile(context, page.getFilePath(), 256);
                            if (srcBitmap != null) {
                                Bitmap oneByOneBitmap = Bitmap.createScaledBitmap(srcBitmap, 1, 1, true);

                                CollectionMediaDescriptorDatabase.Page.Rect layoutRect = page.getLayoutRect();
                                if (layoutRect != null) {
                                    double area = (layoutRect.getRight() - layoutRect.getLeft()) * (layoutRect.getBottom() - layoutRect.getTop());

                                    int pixelColor = oneByOneBitmap.getPixel(0, 0);

                                    red += area * Color.red(pixelColor);
                                    green += area * Color.green(pixelColor);
                                    blue += area * Color.blue(pixelColor);
                                    total += area;
                                }

                                srcBitmap.recycle();
                                oneByOneBitmap.recycle();
                            }
                            break;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (total > 0) {
                return Color.rgb((int) (red / total), (int) (green / total), (int) (blue / total));
            } else {
                return Color.WHITE;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return Color.WHITE;
    }

    /**
     * onReady gets the start page index that was requested and the resulting color as an int.
     */
    public static interface Callback {
        void onReady(int pageIndex, int color);
    }
}

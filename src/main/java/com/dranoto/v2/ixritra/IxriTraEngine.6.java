package com.dranoto.v2.ixritra;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import com.dranoto.common.media.utils.MediaUtils;
import com.dranoto.pb.NativePageBuilder;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Collection;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTraParameters;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.PhotoBooks;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Style;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Type;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class IxriTraEngine {
    private static final String TAG = IxriTraEngine.class.getSimpleName();
    private static Long minimumPageLimit;
    private static Long maximumPageLimit;
    private static Long layoutEngineVersion;

    /**
     * Moves the two-page spread starting at indexFrom so that it starts at indexTo, shifting the
     * pages in between by two to close the gap. Indexes outside 0 to numberOfPages-1 leave the
     * book unchanged, and a null page count counts as 0, so nothing moves.
     */
    public IxriTra movePageSpread(Context context, IxriTra ixriTra, int indexFrom, int indexTo) {
        int numberOfPages = 0;
        if (ixriTra.getNumberOfPages() != null) {
            numberOfPages = ixriTra.getNumberOfPages().intValue();
        }
        long lastUpdate = 0l;
        if (indexFrom > -1 && indexTo > -1 && indexFrom < numberOfPages && indexTo < numberOfPages) {
            // The moved spread is read before any page is shifted, because the shift reuses its
            // index slots and a later query would return the wrong records.
            int[] pages = getPageIndexList(indexFrom);
            List<Page> pageList = Pages.queryAll(context, ixriTra.getIxriTraId(), pages);
            List<Integer> updateList = new ArrayList<>();
            int pageVector = 0;
            // Moving forward, pages indexFrom+2 through indexTo+1 move down by two. For example,
            // moving 2 to 6 turns pages 4..7 into 2..5, and the spread lands on 6 and 7.
            if (indexFrom < indexTo) {
                pageVector = -2;
                for (int page = indexFrom + 2; page < indexTo + 2; page ++) {
                    if (page >= 0) {
                        updateList.add(page);
                    }
                }

            } else {
                // Moving backward, pages indexTo through indexFrom-1 move up by two. For example,
                // moving 6 to 2 turns pages 2..5 into 4..7, and the spread lands on 2 and 3.
                pageVector = 2;
                for (int page = indexTo; page < indexFrom; page ++) {
                    if (page >= 0) {
                        updateList.add(page);
                    }
                }
            }

            if (!updateList.isEmpty()) {
                int[] updatePages = new int[updateList.size()];
                for (int i = 0; i < updateList.size(); i ++) {
                    updatePages[i] = updateList.get(i);
                }
                List<Page> pages2 = Pages.queryAll(context, ixriTra.getIxriTraId(), updatePages);
                // The new lastUpdate becomes part of the layout key in createPageRect, so every
                // page touched here gets a new key. When indexFrom equals indexTo, nothing is
                // shifted and lastUpdate stays 0 for the moved pages.
                lastUpdate = System.currentTimeMillis();
                for (Page page : pages2) {
                    page.setPageIndex(page.getPageIndex() + pageVector);
                    page.setLastUpdate(lastUpdate);
                    Pages.insertOrUpdate(context, page);
                }
            }

            for (Page page : pageList) {
                // The left page goes to indexTo and every other page of the spread goes to
                // indexTo+1.
                if (page.getPageIndex().intValue() == indexFrom) {
                    page.setPageIndex((long) indexTo);
                } else {
                    page.setPageIndex((long) (indexTo + 1));
                }
                page.setLastUpdate(lastUpdate);
                Pages.insertOrUpdate(context, page);
            }

            ixriTra.editor().updateFirstEmptyPage(context);
        }

        return ixriTra;
    }

    /**
     * Lays out the spread at startPage and startPage+1. alternatives needs at least two entries:
     * entry 0 is the left page and entry 1 is the right page. A true entry advances that page to
     * its next alternative layout.
     */
    public List<Page> createPageRect(Context context, String ixriTraId, int startPage, boolean[] alternatives, List<Page> pages) {
        IxriTra ixriTra = PhotoBooks.query(context, ixriTraId);
        if (pages == null) {
            pages = Pages.queryAll(context, ixriTraId, getPageIndexList(startPage));
        }

        LayoutEngine.Params params = new LayoutEngine.Params();
        int[] alternativeIndexList = new int[] {0 ,0};
        long lastUpdate = 0;
        for (Page page : pages) {
            if (page.getPageIndex() == startPage) {
                alternativeIndexList[0] = page.getAlternativeIndex() != null ? page.getAlternativeIndex().intValue() : 0;
                if (lastUpdate < page.getLastUpdate()) {
                    lastUpdate = page.getLastUpdate();
                }

                params.getPageList().add(page);
            }

            if (page.getPageIndex() == startPage + 1) {
                alternativeIndexList[1] = page.getAlternativeIndex() != null ? page.getAlternativeIndex().intValue() : 0;
                if (lastUpdate < page.getLastUpdate()) {
                    lastUpdate = page.getLastUpdate();
                }

                params.getPageList().add(page);
            }
        }

        for (int i = 0; i < 2; i ++) {
            if (alternatives[i]) {
                alternativeIndexList[i] += 1;
            }
        }

        params.setAlternativeIndexList(alternativeIndexList);

        boolean[] pageEmpty = Pages.isPageEmpty(ixriTra, startPage, pages);
        long numberOfPages = 0l;
        if (ixriTra.getNumberOfPages() != null) {
            numberOfPages = ixriTra.getNumberOfPages();
        }

        // The key joins everything that changes the spread's layout, including the newest
        // lastUpdate of the two pages. Any change to one of these values produces a different key.
        String key = ixriTraId + lastUpdate + startPage + alternativeIndexList[0] + alternativeIndexList[1] + pages.size() +
                pageEmpty[0] + pageEmpty[1] + numberOfPages + (ixriTra.getStyle() != null ? ixriTra.getStyle() : Style.WHITE);
        //生成Page
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean contains = preferences.getBoolean(key, false);
        if (contains) {
            Log.i(TAG, "createPageBitmapSync: --- already has bitmap");
        } else {
            params.setContext(context);
            params.setStartPage(startPage);
            params.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : Style.WHITE);
            params.setEngineFromIxriTra(ixriTra);
            LayoutEngine.createPage(params);
        }

        // Only a page whose alternative was advanced has its new index saved. Otherwise the pages
        // are saved unchanged, and a failure on one page is logged so the other page is still
        // saved.
        if (alternatives[0] || alternatives[1]) {
            for (Page page : pages) {
                if (page.getPageIndex() == startPage) {
                    page.setAlternativeIndex((long)alternativeIndexList[0]);
                    Pages.insertOrUpdate(context, page, false);
                }

                if (page.getPageIndex() == (startPage + 1)) {
                    page.setAlternativeIndex((long)alternativeIndexList[1]);
                    Pages.insertOrUpdate(context, page, false);
                }
            }
        } else {
            for (Page page : pages) {
                if (page.getPageIndex() == startPage || page.getPageIndex() == (startPage + 1)) {
                    try {
                        Pages.insertOrUpdate(context, page, false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Log.printStackTrace(e);
                    }
                }
            }
        }

        preferences.edit().putBoolean(key, false).commit();

        return pages;
    }
    /**
     * Same layout as createPageRect, but it always draws onto a canvas. It returns {bitmap,
     * pages}, and callers cast each element.
     */
    public Object[] createPageBitmap(Context context, String ixriTraId, int startPage, boolean[] alternatives, List<Page> pages, Bitmap bitmap, Canvas canvas) {
        IxriTra ixriTra = PhotoBooks.query(context, ixriTraId);
        if (pages == null) {
            pages = Pages.queryAll(context, ixriTraId, getPageIndexList(startPage));
        }

        LayoutEngine.Params params = new LayoutEngine.Params();
        int[] alternativeIndexList = new int[] {0 ,0};
        long lastUpdate = 0;
        for (Page page : pages) {
            if (page.getPageIndex() == startPage) {
                alternativeIndexList[0] = page.getAlternativeIndex() != null ? page.getAlternativeIndex().intValue() : 0;
                if (lastUpdate < page.getLastUpdate()) {
                    lastUpdate = page.getLastUpdate();
                }

                params.getPageList().add(page);
            }

            if (page.getPageIndex() == startPage + 1) {
                alternativeIndexList[1] = page.getAlternativeIndex() != null ? page.getAlternativeIndex().intValue() : 0;
                if (lastUpdate < page.getLastUpdate()) {
                    lastUpdate = page.getLastUpdate();
                }

                params.getPageList().add(page);
            }
        }

        for (int i = 0; i < 2; i ++) {
            if (alternatives[i]) {
                alternativeIndexList[i] += 1;
            }
        }

        params.setAlternativeIndexList(alternativeIndexList);

        long numberOfPages = 0l;
        if (ixriTra.getNumberOfPages() != null) {
            numberOfPages = ixriTra.getNumberOfPages();
        }

        Log.d(TAG, "createPageBitmapSync: numberOfPages = " + numberOfPages);

        // A supplied canvas takes precedence. The bitmap is then returned as passed, which may be
        // null. With neither supplied, a 720x360 ARGB_8888 bitmap is created.
        if (canvas == null) {
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(720, 360, Bitmap.Config.ARGB_8888);
            }
            canvas = new Canvas(bitmap);
        }
        // Clears the canvas to white so nothing from an earlier draw shows through the new layout.
        canvas.drawColor(Color.WHITE);
        params.setCanvas(canvas);

        //生成Page
        params.setContext(context);
        params.setStartPage(startPage);
        params.setStyle(ixriTra.getStyle() != null ? ixriTra.getStyle() : Style.WHITE);
        params.setEngineFromIxriTra(ixriTra);

        LayoutEngine.createPage(params);

        if (alternatives[0] || alternatives[1]) {
            for (Page page : pages) {
                if (page.getPageIndex() == startPage) {
                    page.setAlternativeIndex((long)alternativeIndexList[0]);
                    Pages.insertOrUpdate(context, page, false);
                }

                if (page.getPageIndex() == (startPage + 1)) {
                    page.setAlternativeIndex((long)alternativeIndexList[1]);
                    Pages.insertOrUpdate(context, page, false);
                }
            }
        } else {
            for (Page page : pages) {
                if (page.getPageIndex() == startPage || page.getPageIndex() == (startPage + 1)) {
                    try {
                        Pages.insertOrUpdate(context, page, false);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Log.printStackTrace(e);
                    }
                }
            }
        }

        return new Object[] {bitmap, pages};
    }

    /**
     * defaultReturn comes back only when reading or parsing throws. A null or empty parse result
     * is returned as it is.
     */
    public static List<IxriTraParameters> loadIxriTraParameters(Context context, List<IxriTraParameters> defaultReturn) {
        Log.d(TAG, "loadIxriTraParameters: +");
        try {
            AssetManager assets = context.getAssets();
            InputStream open = assets.open("IxriTraParameters.json");
            StringBuilder builder = new StringBuilder();

            BufferedReader reader = new BufferedReader(new InputStreamReader(open));
            String s;
            // readLine drops line breaks, which does not affect the JSON content.
            while ((s = reader.readLine()) != null) {
                builder.append(s);
            }
            reader.close();
            open.close();

            String json = builder.toString();

            List<IxriTraParameters> ixriTraParameters = IxriTraParameters.fromJson(json);

            Log.d(TAG, "loadIxriTraParameters: - " + ixriTraParameters);

            if (ixriTraParameters != null && ixriTraParameters.size() > 0) {
                try {
                    for (IxriTraParameters ixriTraParameter : ixriTraParameters) {
                        android.util.Log.i(TAG, "loadIxriTraParameters: ixriTraParameter.getMinimumPageLimit(): " + ixriTraParameter.getMinimumPageLimit() +
                                ", ixriTraParameter.getMaximumPageLimit(): " + ixriTraParameter.getMaximumPageLimit());

                        try {
                            // Null static limits throw on unboxing here. The inner catch then
                            // skips only the limit override, and the rest of the loop still runs.
                            if (minimumPageLimit > 0 && maximumPageLimit > 0) {
                                android.util.Log.i(TAG, "loadIxriTraParameters: minimumPageLimit: " + minimumPageLimit +
                                        ", maximumPageLimit: " + maximumPageLimit);
                                // A parameter set whose minimum equals its maximum stays
                                // fixed-size, with both limits set to the static minimum.
                                if (ixriTraParameter.getMinimumPageLimit() == ixriTraParameter.getMaximumPageLimit()) {
                                    ixriTraParameter.setMinimumPageLimit(minimumPageLimit);
                                    ixriTraParameter.setMaximumPageLimit(minimumPageLimit);
                                } else {
                                    ixriTraParameter.setMinimumPageLimit(minimumPageLimit);
                                    ixriTraParameter.setMaximumPageLimit(maximumPageLimit);
                                }
                            }
                        } catch (Throwable e) {e.printStackTrace();}
                        try {
                            if (layoutEngineVersion != null && layoutEngineVersion > 0) {
                                ixriTraParameter.setLayoutEngineVersion(layoutEngineVersion);
                            }
                        } catch (Throwable e) {e.printStackTrace();}

                        // Each setter has its own catch so that one failure does not skip the ones
                        // after it.
                        try {
                            ixriTraParameter.setStartWithSinglePage(isStartWithSinglePage());
                        } catch (Throwable e) {e.printStackTrace();}
                        try {
                            ixriTraParameter.setSpreadFacingPages(isLayFlatBook());
                        } catch (Throwable e) {e.printStackTrace();}
                        try {
                            // Split spread collage is always the opposite of spread facing pages.
                            ixriTraParameter.setSplitSpreadCollage(!isLayFlatBook());
                        } catch (Throwable e) {e.printStackTrace();}
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return ixriTraParameters;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, "loadIxriTraParameters: --");
        return defaultReturn;
    }

    /**
     * Runs on the thread pool and returns at once, without waiting for the result. An exception
     * from one book ends the loop for all remaining books.
     */
    public void validateAllPhotoBooks(final Context context) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                List<IxriTra> photoBooks = PhotoBooks.queryAll(context);
                for (IxriTra ixriTra : photoBooks) {
                    ixriTra.editor().validate(context);
                }

                return null;
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public void validateAllCollections(final Context context) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                List<Collection> collections = CollectionMediaDescriptorDatabase.Collections.queryAll(context);
                for (Collection collection : collections) {
                    // Each collection is caught separately, including OutOfMemoryError, so one
                    // failing collection does not stop the rest.
                    try {
                        collection.editor().validate(context);
                    } catch (OutOfMemoryError | Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Returns true when the width-to-height ratio is above 2.25. For example, 4600x2000 gives 2.3
     * and counts, while 4500x2000 gives exactly 2.25 and does not.
     */
    public static boolean isPanorama(Context context, String filepath) {
        try {
            if (MediaUtils.isImageFileExists(filepath)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Reads only the dimensions, so no pixel memory is allocated. If decoding fails,
                // the sizes are -1, the ratio is 1, and the result is false.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filepath, options);
                int orientation = MediaUtils.getOrientation(context, filepath);
                // ORIENTATION_ROTATE_90 and ORIENTATION_ROTATE_270 are not listed, so those images
                // always return false.
                if (orientation == ExifInterface.ORIENTATION_UNDEFINED ||
                        orientation == ExifInterface.ORIENTATION_NORMAL ||
                        orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL ||
                        orientation == ExifInterface.ORIENTATION_ROTATE_180 ||
                        orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL ||
                        orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
                        orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
                    return 1.0f * options.outWidth / options.outHeight > 2.25f;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Everything runs in one try block. If a setter throws, the earlier values stay applied and
     * the later setters keep their previous values.
     */
    private void updateBuildParamForPocketMemory(IxriTra ixriTra, NativePageBuilder.BuildParams buildParams) {
        try {
            buildParams.setStartWithSinglePage(false);
            buildParams.setEndWithSinglePage(false);
            buildParams.setMergingSinglePhoto(false);
            buildParams.setSplitSpreadCollage(false);
            android.util.Log.i(TAG, "updateBuildParamForPocketMemory: +");
            if (ixriTra != null) {
                Log.i(TAG, "updateBuildParamForPocketMemory: ixriTra.getType(): " + ixriTra.getType());
                // Single-photo merging and spread collage splitting are enabled only for
                // MANUAL_SELECT_ALL books. All other types keep both turned off.
                if (ixriTra.getType() == Type.MANUAL_SELECT_ALL) {
                    buildParams.setMergingSinglePhoto(true);
                    buildParams.setSplitSpreadCollage(true);
                }

            }
            buildParams.setSweetSpotPages(0);
            buildParams.setMaximumSweetSpotPages(0);
            buildParams.setMinimumSweetSpotPages(0);
            buildParams.setAveragePhotosPrePage(-1);
            buildParams.setPhotoRetentionRate(-1.0F);
            buildParams.setCoverCandidateMode(0);
            // Exactly one collage page is allowed, and at most two across a spread.
            buildParams.setCollagePageMinimum(1);
            buildParams.setCollagePageMaximum(1);
            buildParams.setCollagePageSpreadMaximum(2);
            buildParams.setOperationSubCollectionIndex(-1);
            buildParams.setMedianCalculationMode(1);
            buildParams.setSupportFoodSpreadCollage(true);//添加食物拼图
            buildParams.setNextPage(0);
            buildParams.setDissimilarPageMaximumPhotos(1);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}

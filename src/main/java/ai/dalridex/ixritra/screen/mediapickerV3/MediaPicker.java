package ai.dalridex.ixritra.screen.mediapickerV3;

import ai.ixritra.aibooks.photopicker.ShortlistedPhotosActivity;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.dalridex.ixritra.screen.mediapicker.GroupedCursor;
import ai.dalridex.ixritra.screen.mediapicker.MediaItemInfo;
import ai.dalridex.ixritra.screen.mediapicker.MediaPickerDatabaseHelper;
import ai.dalridex.ixritra.story.StoryApplication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.dsg.mams.image.cache.ImageCache;
import com.dranoto.os.ThreadFactory;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the main class that initializes the Media Picker, setting up the list of
 * selected photos, as well as configuring the database, and the type of display.
 *
 */
public class MediaPicker {

    /**
     * this is the folder used by ImageCache
     */
    public static final String FOLDER_IMAGE_CACHE = "MediaPickerImageCache";

    /**
     * this is the intent extra for selected path list
     */
    public static final String SELECTION_PATH_LIST = "selection.path.list";

    /**
     * this is the SimpleDateFormat used for date taken in the database
     */
    public static final SimpleDateFormat DB_SIMPLE_DATE_FORMAT_YEAR = new SimpleDateFormat("yyyy");
    /**
     * For example, a date in July 2019 formats as 2019-07 here and as 2019-Jul with the UI month
     * format in an English locale. MMM follows the default locale.
     */
    public static final SimpleDateFormat DB_SIMPLE_DATE_FORMAT_MONTH = new SimpleDateFormat("yyyy-MM");
    public static final SimpleDateFormat DB_SIMPLE_DATE_FORMAT_DAY = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * this is the SimpleDateFormat used for date taken in the UI (displayed)
     */
    public static final SimpleDateFormat UI_SIMPLE_DATE_FORMAT_MONTH = new SimpleDateFormat("yyyy-MMM");
    public static final SimpleDateFormat UI_SIMPLE_DATE_FORMAT_DAY = new SimpleDateFormat("yyyy-MMM-dd");

    /**
     * this is the log tag
     */
    private static final String TAG = MediaPicker.class.getCanonicalName();

    /**
     * the main singleton instance
     */
    public static final MediaPicker INSTANCE = new MediaPicker();

    /**
     * the minimum number of photos to select
     */
    private static int minSelectPhotos = 21;

    /**
     * the maximum number of photos that can be selected
     */
    private static int maxSelectPhotos = 1000;

    /**
     * the database instance
     */
    private MediaPickerDatabaseHelper dataSource;


    private ImageCache imageCache;


    /**
     * get a cursor to the database with the given group type
     *
     * @param context the context
     * @param group   the group type: year, month, or day
     * @param observer  database observer for auto-refresh recyclerview
     * @return the cursor
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getCursor(Context context, Group group,
                                                                           MediaPickerDatabaseHelper.OnChangeObserver observer) {
        // A null group throws NullPointerException at the switch. Every current enum value has a
        // case, so null is returned only for a constant added later without a case here.
        switch (group) {
            case YEAR:
                return getYearCursor(context, observer);
            case MONTH:
                return getMonthCursor(context, observer);
            case DAY:
                return getDayCursor(context, observer);
            default:
                return null;
        }
    }

    /**
     * get a cursor to the database with the given group type
     *
     * @param context the context
     * @param group   the group type: year, month, or day
     * @param path    the folder path to filter
     * @param observer
     * @param isLandscape
     * @return the cursor
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getCursor(Context context, Group group, ArrayList<String> path,
                                                                           MediaPickerDatabaseHelper.OnChangeObserver observer,
                                                                           boolean isLandscape,
                                                                           int photoWidth,
                                                                           int photoHeight) {
        switch (group) {
            case YEAR:
                return getYearCursor(context, path, observer, isLandscape, photoWidth, photoHeight);
            case MONTH:
                return getMonthCursor(context, path, observer, isLandscape, photoWidth, photoHeight);
            case DAY:
                return getDayCursor(context, path, observer, isLandscape, photoWidth, photoHeight);
            default:
                return null;
        }
    }

    /**
     * get a cursor to the database with the given group type and category
     *
     * @param context  the context
     * @param group    the group type: only day is supported
     * @param path     the folder path to filter
     * @param observer
     * @param category the category type: wide, tall, square, panorama
     * @return the cursor
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getCursor(Context context, Group group, ArrayList<String> path,
                                                                           MediaPickerDatabaseHelper.OnChangeObserver observer, Category category) {
        // Only DAY is handled; every other group returns null.
        switch (group) {
            case DAY:
                return getDayCursor(context, path, observer, category);
            default:
                return null;
        }
    }

    /**
     * private constructor
     */
    private MediaPicker() {
    }

    /**
     * synchronizes the picker database with the media store on a background thread.
     *
     * @param context the context
     */
    public MediaPicker syncWithMediaStore(Context context) {
        // Posting returns at once, so a cursor built right after this call may not yet reflect the
        // sync. Returns this so calls can be chained.
        ThreadFactory.post("SYNC_MEDIA_STORE_THREAD", new SyncMediaStore(context));
        return this;
    }

    /**
     * get the database used by the media picker
     *
     * @param context the context
     * @return the media picker database helper
     */
    public synchronized MediaPickerDatabaseHelper getDataSource(Context context) {
        // Created on first use. Later calls reuse this helper and ignore the context they pass.
        if (dataSource == null) {
            dataSource = new MediaPickerDatabaseHelper(context);
        }
        return dataSource;
    }

    /**
     * just a test query to print the list of image and information to log (logcat)
     *
     * @param context the context
     */
    public void query(Context context) {
        // Writes one log line per row of a month-grouped cursor, for debugging.
        GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> gc = new GroupedCursorBuilder()
                .setDataSource(getDataSource(context))
                .setUniqueColumn("data")
                .setGroupColumn("date_taken_month")
                .setOrderBy("date_taken DESC")
                .setOtherColumns(
                        "date_taken",
                        "date_taken_day",
                        "orientation",
                        "is_landscape",
                        "width",
                        "height"
                ).build().getCursor();
        Cursor cursor;
        for (int i = 0; i < gc.getCount(); i++) {
            cursor = gc.moveToPosition(i);
            printCursor(cursor);
        }
    }

    /**
     * get a cursor to the database that is grouped by month
     *
     * @param context the context
     * @return the cursor
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getMonthCursor(Context context,
                                                                                MediaPickerDatabaseHelper.OnChangeObserver observer) {
        // All cursors share one helper, and each call hands it this observer. Rows are unique by
        // file path and come newest first within month groups.
        return new GroupedCursorBuilder()
                .setDataSource(getDataSource(context).setOnChangeObserver(observer))
                .setUniqueColumn("data")
                .setGroupColumn("date_taken_month")
                .setOrderBy("date_taken DESC")
                .setOtherColumns(
                        "date_taken",
                        "date_taken_day",
                        "orientation",
                        "is_landscape",
                        "width",
                        "height"
                ).build().getCursor();
    }

    /**
     * get a cursor to the database that is grouped by year
     *
     * @param context the context
     * @return the cursor
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getYearCursor(Context context,
                                                                               MediaPickerDatabaseHelper.OnChangeObserver observer) {
        // Same as the month cursor, but grouped by year.
        return new GroupedCursorBuilder()
                .setDataSource(getDataSource(context).setOnChangeObserver(observer))
                .setUniqueColumn("data")
                .setGroupColumn("date_taken_year")
                .setOrderBy("date_taken DESC")
                .setOtherColumns(
                        "date_taken",
                        "date_taken_day",
                        "orientation",
                        "is_landscape",
                        "width",
                        "height"
                ).build().getCursor();
    }

    /**
     * get a cursor to the database that is grouped by day
     *
     * @param context the context
     * @return the cursor
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getDayCursor(Context context,
                                                                              MediaPickerDatabaseHelper.OnChangeObserver observer) {
        // Same as the month cursor, but grouped by day.
        return new GroupedCursorBuilder()
                .setDataSource(getDataSource(context).setOnChangeObserver(observer))
                .setUniqueColumn("data")
                .setGroupColumn("date_taken_day")
                .setOrderBy("date_taken DESC")
                .setOtherColumns(
                        "date_taken",
                        "date_taken_day",
                        "orientation",
                        "is_landscape",
                        "width",
                        "height"
                ).build().getCursor();
    }

    /**
     * get a cursor to the database that is grouped by month, filtered by the path
     *
     * @param context the context
     * @param path    the folder path
     * @return the cursor
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getMonthCursor(Context context, ArrayList<String> path,
                                                                                MediaPickerDatabaseHelper.OnChangeObserver observer,
                                                                                boolean isLandscape,
                                                                                int photoWidth,
                                                                                int photoHeight) {
        // The folder list, orientation and photo size are passed to the builder as filters. The
        // rest is the same as the unfiltered month cursor.
        return new GroupedCursorBuilder()
                .setDataSource(getDataSource(context).setOnChangeObserver(observer))
                .setUniqueColumn("data")
                .setGroupColumn("date_taken_month")
                .setOrderBy("date_taken DESC")
                .setOtherColumns(
                        "date_taken",
                        "date_taken_day",
                        "orientation",
                        "is_landscape",
                        "width",
                        "height"
                ).setFilters(path, isLandscape, photoWidth, photoHeight).build().getCursor();
    }

    /**
     * get a cursor to the database that is grouped by year, filtered by the path
     *
     * @param context the context
     * @param path    the path
     * @return the cursor
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getYearCursor(Context context, ArrayList<String> path,
                                                                               MediaPickerDatabaseHelper.OnChangeObserver observer,
                                                                               boolean isLandscape,
                                                                               int photoWidth,
                                                                               int photoHeight) {
        return new GroupedCursorBuilder()
                .setDataSource(getDataSource(context).setOnChangeObserver(observer))
                .setUniqueColumn("data")
                .setGroupColumn("date_taken_year")
                .setOrderBy("date_taken DESC")
                .setOtherColumns(
                        "date_taken",
                        "date_taken_day",
                        "orientation",
                        "is_landscape",
                        "width",
                        "height"
                ).setFilters(path, isLandscape, photoWidth, photoHeight).build().getCursor();
    }

    /**
     * get a cursor to the database that is grouped by day, filtered by the path
     *
     * @param context the context
     * @param path    the path
     * @return the cursor
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getDayCursor(Context context, ArrayList<String> path,
                                                                              MediaPickerDatabaseHelper.OnChangeObserver observer,
                                                                              boolean isLandscape,
                                                                              int photoWidth,
                                                                              int photoHeight) {
        return new GroupedCursorBuilder()
                .setDataSource(getDataSource(context).setOnChangeObserver(observer))
                .setUniqueColumn("data")
                .setGroupColumn("date_taken_day")
                .setOrderBy("date_taken DESC")
                .setOtherColumns(
                        "date_taken",
                        "date_taken_day",
                        "orientation",
                        "is_landscape",
                        "width",
                        "height"
                ).setFilters(path, isLandscape, photoWidth, photoHeight).build().getCursor();
    }

    /**
     * get a cursor to the database that is grouped by day, filtered by the path and the category
     *
     * @param context  the context
     * @param path     the path
     * @param category the category
     * @return the cursor
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getDayCursor(Context context, ArrayList<String> path,
                                                                              MediaPickerDatabaseHelper.OnChangeObserver observer,
                                                                              Category category) {
        // Filters by folder and category instead of orientation and size. Grouped by day, newest
        // first.
        return new GroupedCursorBuilder()
                .setDataSource(getDataSource(context).setOnChangeObserver(observer))
                .setUniqueColumn("data")
                .setGroupColumn("date_taken_day")
                .setOrderBy("date_taken DESC")
                .setOtherColumns(
                        "date_taken",
                        "date_taken_day",
                        "orientation",
                        "is_landscape",
                        "width",
                        "height"
                ).setFilters(path, category).build().getCursor();
    }

    /**
     * just debugging
     *
     * @param c the cursor object
     */
    private void printCursor(Cursor c) {
        // Only types covered by the switch get a value. A blob is appended through its array's
        // toString.
        int cc = c.getColumnCount();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cc; i++) {
            sb.append(c.getColumnName(i)).append(" = ");
            switch (c.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    sb.append("NULL");
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    sb.append(c.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    sb.append(c.getFloat(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    sb.append(c.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    sb.append(c.getBlob(i));
                    break;
            }
            sb.append(", ");
        }
        Log.d(TAG, "printCursor: " + sb.toString());
    }

    /**
     * Created once under the app's internal files folder. mkdirs does nothing when the folder
     * already exists.
     */
    public ImageCache getImageCache(Context context) {
        if (imageCache == null) {
            File imageCacheFolder = new File(context.getFilesDir(), FOLDER_IMAGE_CACHE);
            imageCacheFolder.mkdirs();
            imageCache = new ImageCache(imageCacheFolder.getAbsolutePath(), 1000);
        }
        return imageCache;
    }

    /**
     * start the media picker, typically simply pass in the activity and the request code. other parameters can be set to specify
     * the media picker's startup mode, such as the type of selection mode: single or range, type of grouping mode: year, month,
     * day.
     *
     * @param activity      the activity running the media picker.
     * @param requestCode   the request code.
     * @param group         the group mode: year, month, day
     * @param selectionMode the selection mode: range or single
     * @param min           the minimum number of selected items
     * @param max           the maximum number of selected items
     */
    public static void startPicker(final Activity activity, final int requestCode, String group, String selectionMode, final int min, final int max, final String scrollToMedia) {

        // These lists are filled only inside the nested callbacks, and the activity is started
        // only from the innermost one. They are built in this order: page photos first, then
        // library media, then the cover. So allPhotos lists pre-selected paths ahead of the rest.
        ArrayList<String> allPhotos = new ArrayList<>();
        ArrayList<String> preSelectedPhotos = new ArrayList<>();
        ArrayList<String> disabledPhotos = new ArrayList<>();

        // A new collection has no book yet: the engine lists no media or pages for it, so the
        // picker opens with nothing chosen and the photos are picked from the device.
        if (IxriTraUiEngine.getInstance().getIxriTra() == null) {
            Intent intent = new Intent(activity, ShortlistedPhotosActivity.class);
            intent.putStringArrayListExtra("pre_selected_photos", preSelectedPhotos);
            intent.putStringArrayListExtra("disabled_photos", disabledPhotos);
            intent.putStringArrayListExtra("all_photos", allPhotos);
            intent.putExtra("min_selection", min);
            intent.putExtra("max_selection", max);
            activity.startActivityForResult(intent, requestCode);
            return;
        }

        // The cover photo is read once, before any callback runs, and the same value is used in
        // every branch.
        final String coverPhoto = IxriTraUiEngine.getInstance().getIxriTra().getBookCoverPhoto(activity, 0);

        Log.i(TAG, "startPicker: requestCode: " + requestCode + ", min: " + min + ", max: " + max);

        // The request code alone picks the branch. 10014 and 10015 pre-select the photos of every
        // page and disable none. Any other code pre-selects only the current page (plus the next
        // page for layflat books) and disables photos used on other pages.
        if(requestCode == IxriTraUiEngine.REQUEST_CODE_REMAKE_IXRITRA){
            // The page list is requested only after the media list arrives, so both lists are in
            // hand before anything is built.
            IxriTraUiEngine.getInstance().getMediaList(activity, new IxriTraUiEngine.OnMediaListCallback() {
                @Override
                public void onMediaList(final List<CollectionMediaDescriptorDatabase.Media> medias) {

                    IxriTraUiEngine.getInstance().getPageList(activity, new IxriTraUiEngine.OnPageListCallback() {
                        @Override
                        public void onPageList(List<CollectionMediaDescriptorDatabase.Page> pages) {

                            //Added all photos in the story to the list of pre-selected, and all photos lists
                            try {
                                // Each page has its own try, so one failing page does not stop the
                                // loop. The outer try covers the loop itself: a null page list is
                                // caught there, and the picker still opens with whatever the lists
                                // hold.
                                for (CollectionMediaDescriptorDatabase.Page page : pages) {
                                    try {
                                        // Pages with a negative index or a null path are skipped,
                                        // and a path used on several pages is added only once.
                                        if (page.getPageIndex() >= 0 && page.getFilePath() != null) {
                                            if (!preSelectedPhotos.contains(page.getFilePath())) {
                                                preSelectedPhotos.add(page.getFilePath());
                                                // This skips the contains check on allPhotos. During
                                                // this loop allPhotos has received exactly the same
                                                // paths as preSelectedPhotos, so the
                                                // preSelectedPhotos check is enough to keep both
                                                // lists free of duplicates.
                                                allPhotos.add(page.getFilePath());
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            //Add all media to the list of all photos
                            try {
                                for (CollectionMediaDescriptorDatabase.Media media : medias) {
                                    try {
                                        // Media already listed, including the page photos added
                                        // above, are not added again. Null paths are dropped.
                                        if (media.getFilePath() != null && !allPhotos.contains(media.getFilePath()))
                                            allPhotos.add(media.getFilePath());
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            //Add the photo book cover photo to allPhotos list
                            try {
                                // The cover is added to allPhotos only when it is neither
                                // pre-selected nor disabled. In the 10014 and 10015 branches
                                // disabledPhotos is never filled, so only the pre-selected check
                                // matters there.
                                if (coverPhoto != null && !preSelectedPhotos.contains(coverPhoto) && !disabledPhotos.contains(coverPhoto)) {
                                    if (coverPhoto != null && !allPhotos.contains(coverPhoto))
                                        allPhotos.add(coverPhoto);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            try {
                                Log.i(TAG, "startPicker: onMediaList: onPageList: coverPhoto: " + coverPhoto);
                                Log.i(TAG, "startPicker: onMediaList: onPageList: allPhotos.size: " + allPhotos.size() + ", preSelectedPhotos.size: " + preSelectedPhotos.size() + ", disabledPhotos.size: " + disabledPhotos.size());
                                Log.i(TAG, "startPicker: onMediaList: onPageList: allPhotos: " + allPhotos + ", preSelectedPhotos: " + preSelectedPhotos + ", disabledPhotos: " + disabledPhotos);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            try {
                                final Intent intent = new Intent(activity, ShortlistedPhotosActivity.class);
                                // The code stored in the extra differs from the requestCode passed
                                // to startActivityForResult. The result comes back to the caller's
                                // onActivityResult under the caller's requestCode.
                                intent.putExtra("request_code", 5001);

                                // Set data
                                intent.putStringArrayListExtra("pre_selected_photos", preSelectedPhotos);
                                intent.putStringArrayListExtra("disabled_photos", disabledPhotos);

                                intent.putStringArrayListExtra("all_photos", allPhotos);

                                intent.putExtra("min_selection", min);
                                intent.putExtra("max_selection", max);
                                intent.putExtra("cover_photo", coverPhoto);
                                intent.putExtra("max.scroll.to.media", scrollToMedia);

                                activity.startActivityForResult(intent, requestCode);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }else if(requestCode == IxriTraUiEngine.REQUEST_CODE_REPLACE_COVER){
            IxriTraUiEngine.getInstance().getMediaList(activity, new IxriTraUiEngine.OnMediaListCallback() {
                @Override
                public void onMediaList(final List<CollectionMediaDescriptorDatabase.Media> medias) {

                    IxriTraUiEngine.getInstance().getPageList(activity, new IxriTraUiEngine.OnPageListCallback() {
                        @Override
                        public void onPageList(List<CollectionMediaDescriptorDatabase.Page> pages) {

                            //Added all photos in the story to the list of pre-selected, and all photos lists
                            try {
                                for (CollectionMediaDescriptorDatabase.Page page : pages) {
                                    try {
                                        if (page.getPageIndex() >= 0 && page.getFilePath() != null) {
                                            if (!preSelectedPhotos.contains(page.getFilePath())) {
                                                preSelectedPhotos.add(page.getFilePath());

                                                if (!allPhotos.contains(page.getFilePath()))
                                                    allPhotos.add(page.getFilePath());
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            //Add all media to the list of all photos
                            try {
                                for (CollectionMediaDescriptorDatabase.Media media : medias) {
                                    try {
                                        if (media.getFilePath() != null && !allPhotos.contains(media.getFilePath()))
                                            allPhotos.add(media.getFilePath());
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            //Add the photo book cover photo to allPhotos list
                            try {
                                if (coverPhoto != null && !preSelectedPhotos.contains(coverPhoto) && !disabledPhotos.contains(coverPhoto)) {
                                    if (coverPhoto != null && !allPhotos.contains(coverPhoto))
                                        allPhotos.add(coverPhoto);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            try {
                                Log.i(TAG, "startPicker: onMediaList: onPageList: coverPhoto: " + coverPhoto);
                                Log.i(TAG, "startPicker: onMediaList: onPageList: allPhotos.size: " + allPhotos.size() + ", preSelectedPhotos.size: " + preSelectedPhotos.size() + ", disabledPhotos.size: " + disabledPhotos.size());
                                Log.i(TAG, "startPicker: onMediaList: onPageList: allPhotos: " + allPhotos + ", preSelectedPhotos: " + preSelectedPhotos + ", disabledPhotos: " + disabledPhotos);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            try {
                                final Intent intent = new Intent(activity, ShortlistedPhotosActivity.class);
                                intent.putExtra("request_code", 5003);

                                // Set data
                                intent.putStringArrayListExtra("pre_selected_photos", preSelectedPhotos);
                                intent.putStringArrayListExtra("disabled_photos", disabledPhotos);

                                intent.putStringArrayListExtra("all_photos", allPhotos);

                                intent.putExtra("min_selection", min);
                                intent.putExtra("max_selection", max);
                                intent.putExtra("cover_photo", coverPhoto);
                                intent.putExtra("max.scroll.to.media", scrollToMedia);

                                activity.startActivityForResult(intent, requestCode);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }else{
            IxriTraUiEngine.getInstance().getMediaList(activity, new IxriTraUiEngine.OnMediaListCallback() {
                @Override
                public void onMediaList(final List<CollectionMediaDescriptorDatabase.Media> medias) {

                    IxriTraUiEngine.getInstance().getPageList(activity, new IxriTraUiEngine.OnPageListCallback() {
                        @Override
                        public void onPageList(List<CollectionMediaDescriptorDatabase.Page> pages) {

                            //Add all selected photos for the product to the list of pre-selected, and all photos lists
                            try {
                                // If the application is not a StoryApplication, the cast throws
                                // and the outer catch skips the whole loop. No photo is then
                                // pre-selected, and the picker still opens.
                                int currentPageIndex = ((StoryApplication) activity.getApplicationContext()).getCurrentPageIndex();

                                for (CollectionMediaDescriptorDatabase.Page page : pages) {
                                    try {
                                        if (page.getPageIndex() >= 0 && page.getFilePath() != null) {
                                            // for a layflat book (past the first page), add already selected photos of current page and next page.
                                            if (ProductUtils.isLayflatBookForSelectedProduct(activity) && (currentPageIndex != 0)) {
                                                if ((page.getPageIndex() == currentPageIndex) || (page.getPageIndex() == (currentPageIndex + 1))) {
                                                    if (!preSelectedPhotos.contains(page.getFilePath())) {
                                                        preSelectedPhotos.add(page.getFilePath());
                                                        if (!allPhotos.contains(page.getFilePath()))
                                                            allPhotos.add(page.getFilePath());
                                                    }
                                                }
                                            } else if (page.getPageIndex() == currentPageIndex) {
                                                // otherwise add already selected photos of current page only.
                                                if (!preSelectedPhotos.contains(page.getFilePath())) {
                                                    preSelectedPhotos.add(page.getFilePath());
                                                    if (!allPhotos.contains(page.getFilePath()))
                                                        allPhotos.add(page.getFilePath());
                                                }
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            //Add all selected photos for other pages of the story to the list disabled photos and all photos lists
                            try {
                                // This pass must run after the pre-selection pass, because it uses
                                // preSelectedPhotos to decide what to disable. A path that appears
                                // on both the current page and another page stays pre-selected and
                                // is not disabled. If the cast to StoryApplication failed, nothing
                                // was pre-selected, so every page photo ends up here.
                                for (CollectionMediaDescriptorDatabase.Page page : pages) {
                                    try {
                                        if (page.getPageIndex() >= 0 && page.getFilePath() != null) {
                                            if (!preSelectedPhotos.contains(page.getFilePath()) && !disabledPhotos.contains(page.getFilePath())) {
                                                disabledPhotos.add(page.getFilePath());

                                                if (!allPhotos.contains(page.getFilePath()))
                                                    allPhotos.add(page.getFilePath());
                                            }
                                        }
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            //Add all media to the list of all photos
                            try {
                                for (CollectionMediaDescriptorDatabase.Media media : medias) {
                                    try {
                                        if (media.getFilePath() != null && !allPhotos.contains(media.getFilePath()))
                                            allPhotos.add(media.getFilePath());
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            // Added the cover photo of the photo book to allPhotos list
                            try {
                                if (coverPhoto != null && !preSelectedPhotos.contains(coverPhoto) && !disabledPhotos.contains(coverPhoto)) {
                                    if (coverPhoto != null && !allPhotos.contains(coverPhoto))
                                        allPhotos.add(coverPhoto);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            try {
                                Log.i(TAG, "startPicker: onMediaList: onPageList: coverPhoto: " + coverPhoto);
                                Log.i(TAG, "startPicker: onMediaList: onPageList: allPhotos.size: " + allPhotos.size() + ", preSelectedPhotos.size: " + preSelectedPhotos.size() + ", disabledPhotos.size: " + disabledPhotos.size());
                                Log.i(TAG, "startPicker: onMediaList: onPageList: allPhotos: " + allPhotos + ", preSelectedPhotos: " + preSelectedPhotos + ", disabledPhotos: " + disabledPhotos);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }

                            try {
                                final Intent intent = new Intent(activity, ShortlistedPhotosActivity.class);
                                intent.putExtra("request_code", 5000);

                                // Set data
                                intent.putStringArrayListExtra("pre_selected_photos", preSelectedPhotos);
                                intent.putStringArrayListExtra("disabled_photos", disabledPhotos);

                                intent.putStringArrayListExtra("all_photos", allPhotos);

                                intent.putExtra("min_selection", min);
                                intent.putExtra("max_selection", max);
                                intent.putExtra("cover_photo", coverPhoto);
                                intent.putExtra("max.scroll.to.media", scrollToMedia);

                                activity.startActivityForResult(intent, requestCode);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * this is shortcut method to start the picker with single-selection grouped by month.
     *
     * @param activity    the activity
     * @param requestCode the request code to assign the call
     */
    public static void startPickerSinglePhoto(Activity activity, int requestCode) {
        // Both the minimum and the maximum are 1, so exactly one photo is asked for.
        startPicker(activity, requestCode, Group.MONTH.toString(), SelectionMode.BY_SINGLE.toString(), 1, 1, null);
    }

    /**
     * this is shortcut method to start the picker with range-selection grouped by month.
     *
     * @param activity    the activity
     * @param requestCode the request code to assign the call
     */
    public static void startPickerRange(Activity activity, int requestCode) {
        // Uses the process-wide limits, which default to 21 and 1000 unless the setters changed
        // them.
        startPicker(activity, requestCode, Group.MONTH.toString(), SelectionMode.RANGE.toString(), MediaPicker.getMinSelectPhotos(), MediaPicker.getMaxSelectPhotos(), null);
    }

    /**
     * this is shortcut method to start the picker with single-selection grouped by day.
     *
     * @param activity    the activity
     * @param requestCode the request code to assign the call
     */
    public static void startPickerBySingle(Activity activity, int requestCode) {
        startPicker(activity, requestCode, Group.DAY.toString(), SelectionMode.BY_SINGLE.toString(), MediaPicker.getMinSelectPhotos(), MediaPicker.getMaxSelectPhotos(), null);
    }

    /**
     * this is shortcut method to start the picker with single-selection grouped by day and a media to scroll to
     *
     * @param activity       the activity
     * @param requestCode    the request code to assign the call
     * @param srollToMedia   the media to scroll to
     */
    public static void startPickerBySingle(Activity activity, int requestCode, int min, int max, String srollToMedia) {
        // The caller's limits and scroll target replace the stored defaults.
        startPicker(activity, requestCode, Group.DAY.toString(), SelectionMode.BY_SINGLE.toString(), min, max, srollToMedia);
    }

    /**
     * The selection as a String array, or the "photos" list when no array was stored. Returns
     * null for a null intent or when both are absent.
     */
    public static String[] getPathList(Intent intent) {
        if (intent != null) {
            String[] pathList = intent.getStringArrayExtra(MediaPicker.SELECTION_PATH_LIST);
            // The photo picker that startPicker opens returns its selection as the "photos" list.
            ArrayList<String> photos = intent.getStringArrayListExtra("photos");
            if (pathList == null && photos != null) {
                pathList = photos.toArray(new String[0]);
            }
            return pathList;
        }
        return null;
    }

    /**
     * retrieve the newest file which satisfied the criteria from PickerDB
     *
     * @param context
     * @param bucket  is the list of potential folders which can be filtered from folder name or bucket,
     * @param callback
     */
    public void getNewestFilePathFromFolder(final Context context, final ArrayList<String> bucket, final Callback callback) {
        // The start time is taken before posting the task, so the logged time includes any wait in
        // the thread queue.
        final long timeTaken_start = System.currentTimeMillis();
        ThreadFactory.post("getNewestFilePathFromFolder", new Runnable() {
            @Override
            public void run() {

                ArrayList<String> folders = new ArrayList<String>();
                folders.addAll(bucket);

                String selection;
                String[] selectionArgs;
                // an absolute path (containing a separator) is used as an IN clause, folder names are matched with LIKE
                if (folders.get(0).contains(File.separator)) {
                    // In this mode only bucket.get(0) is read, and it is pasted into the SQL as
                    // written. It must already be a complete parenthesised list, such as
                    // ('/a/b','/c/d'). Any further entries in the bucket list are ignored.
                    selection = "bucket in " + bucket.get(0);
                    selectionArgs = null;
                } else {
                    // Builds one LIKE term per folder and joins them with OR. For example, 3
                    // folders give "bucket like ? or bucket like ? or bucket like ?" with the
                    // three names bound in order. No wildcards are added, so each name has to
                    // match the whole bucket value unless the entry contains % or _ itself.
                    selection = "bucket like ?";
                    if (folders.size() > 1)
                        for (int i = 1; i < folders.size(); i++)
                            selection = selection + " or bucket like ?";

                    selectionArgs = new String[folders.size()];
                    for (int i = 0; i < folders.size(); i++)
                        selectionArgs[i] = folders.get(i);
                }

                String newestMediaFilePath = null;
                Cursor cursor = null;
                try {
                    // do the query
                    cursor = getDataSource(context).query(new String[]{"data", "date_taken"}
                                                                , selection, selectionArgs, null, null, "date_taken DESC");
                    if (cursor != null && cursor.moveToFirst()) {
                        // Rows come newest first, so the first row with a non-null path is the
                        // newest file. If every row is null, the result stays null.
                        do {
                            int columnIndex = cursor.getColumnIndex("data");
                            newestMediaFilePath = cursor.getString(columnIndex);
                            Log.i(TAG, "getNewestFilePathFromFolder: columnIndex: " + columnIndex + ", newestFilePath: " + newestMediaFilePath);

                            // stop at the first non-null path
                            if(newestMediaFilePath != null){
                                break;
                            }
                        }
                        while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                long timeTaken_total = System.currentTimeMillis() - timeTaken_start;
                Log.i(TAG, "getNewestFilePathFromFolder: newestFilePath: " + newestMediaFilePath + ", timeTaken: " + timeTaken_total + " ms");

                // Runs on the worker thread, not the caller's thread. It receives null when
                // nothing matched or the query threw, and callback must not be null.
                callback.onComplete(newestMediaFilePath);
            }
        });
    }


    public static enum SelectionMode {
        RANGE(RangeSelection.class),
        BY_SINGLE(SelectionBySingle.class);

        SelectionMode(Class<? extends Selection> clazz) {
            this.selectionClass = clazz;
        }

        private Class<? extends Selection> selectionClass;

        /**
         * Creates a new selection object on every call. Returns null if the class cannot be
         * instantiated, for example when it lacks an accessible no-argument constructor.
         */
        public Selection getSelectionInstance() {
            try {
                return selectionClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public static enum Group {
        /**
         * Every grouping currently shows 4 columns.
         */
        DAY(4), MONTH(4), YEAR(4);

        Group(int numberOfColumns) {
            this.numberOfColumns = numberOfColumns;
        }

        private int numberOfColumns;

        public int getNumberOfColumns() {
            return numberOfColumns;
        }
    }

    public static enum Category {
        /**
         * Column counts differ by category: 3 for WIDE and 2 for PANORAMA, against 4 for the
         * others.
         */
        ALL(4, "4"), WIDE(3, "0"), TALL(4, "1"), SQUARE(4, "2"), PANORAMA(2, "3");

        Category(int columnCount, String pattern) {
            this.columnCount = columnCount;
            this.pattern = pattern;
        }

        int columnCount;

        public int getColumnCount() {
            return columnCount;
        }

        String pattern;

        public String getPattern() {
            return pattern;
        }
    }

    public static int getMinSelectPhotos() {
        return minSelectPhotos;
    }

    /**
     * The limits are static, so a change affects every later picker launch in the process. Nothing
     * here checks that min stays at or below max.
     */
    public static void setMinSelectPhotos(int minSelectPhotos) {
        MediaPicker.minSelectPhotos = minSelectPhotos;
    }

    public static int getMaxSelectPhotos() {
        return maxSelectPhotos;
    }

    public static void setMaxSelectPhotos(int maxSelectPhotos) {
        MediaPicker.maxSelectPhotos = maxSelectPhotos;
    }

    /**
     * receives the result of getNewestFilePathFromFolder
     */
    public interface Callback {
        /**
         * Called once per request, with null when no file was found.
         */
        void onComplete(String filepath);
    }
}

/*
 * Central entry point for the photo picker: one shared instance lazily creates the media database
 * helper and an on-disk image cache, then uses them in three ways. The cursor methods build a
 * GroupedCursor over media rows, grouped by a year, month or day column and ordered newest first.
 * The static start methods launch MediaPickerActivity with its limits as intent extras, and
 * getPathList reads the chosen paths back from the result. getNewestFilePathFromFolder runs a
 * one-off query on a background task and reports the newest matching path through a Callback.
 */
package ai.dalridex.ixritra.screen.mediapickerV2;

import ai.dalridex.ixritra.screen.mediapicker.GroupedCursor;
import ai.dalridex.ixritra.screen.mediapicker.MediaItemInfo;
import ai.dalridex.ixritra.screen.mediapicker.MediaPickerDatabaseHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.dranoto.dsg.mams.image.cache.ImageCache;
import com.dranoto.os.ThreadFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class MediaPicker {
    private static final String TAG = MediaPicker.class.getCanonicalName();

    /**
     * Default lower and upper selection counts for the range and by-single launchers; the upper
     * bound is also the second argument when the ImageCache is built.
     */
    public final static int MIN_SELECT_PHOTOS = 24;
    public final static int MAX_SELECT_PHOTOS = 1000;

    /**
     * Intent extra key for the result; getPathList reads it as a String array.
     */
    public final static String SELECTION_PATH_LIST = "selection.path.list";
    public final static String FOLDER_IMAGE_CACHE = "MediaPickerImageCache";

    /**
     * These formats are static instances shared by every caller, and SimpleDateFormat is not
     * synchronized. The DB patterns give digit-only keys such as four-digit year, year-month or
     * year-month-day, while the UI patterns use MMM, the abbreviated month name in the default
     * locale.
     */
    public static final SimpleDateFormat DB_SIMPLE_DATE_FORMAT_YEAR = new SimpleDateFormat("yyyy");
    public static final SimpleDateFormat DB_SIMPLE_DATE_FORMAT_MONTH = new SimpleDateFormat("yyyy-MM");
    public static final SimpleDateFormat DB_SIMPLE_DATE_FORMAT_DAY = new SimpleDateFormat("yyyy-MM-dd");
    public final static SimpleDateFormat UI_SIMPLE_DATE_FORMAT_MONTH = new SimpleDateFormat("yyyy-MMM");
    public final static SimpleDateFormat UI_SIMPLE_DATE_FORMAT_DAY = new SimpleDateFormat("yyyy-MMM-dd");

    /**
     * Each mode names the Selection class it uses. getSelectionInstance builds a new instance
     * through the no-arg constructor on every call, and returns null after printing the stack
     * trace if reflection fails.
     */
    public enum SelectionMode{
        RANGE(RangeSelection.class),
        BY_SINGLE(SelectionBySingle.class);

        private Class<? extends Selection> aClass;

        SelectionMode(Class<? extends Selection> aClass) {
            this.aClass = aClass;
        }

        public Selection getSelectionInstance(){
            try {
                return aClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * All three groupings currently report 4 grid columns.
     */
    public enum Group{
        DAY(4),
        MONTH(4),
        YEAR(4);

        private int numberOfColumns;

        Group(int numberOfColumns) {
            this.numberOfColumns = numberOfColumns;
        }

        public int getNumberOfColumns(){
            return numberOfColumns;
        }
    }

    /**
     * Eagerly created singleton; the private constructor keeps it the only instance.
     */
    public static final MediaPicker INSTANCE = new MediaPicker();
    private MediaPickerDatabaseHelper dataSource;
    private ImageCache imageCache;

    private MediaPicker() {

    }

    /**
     * Picks the cursor builder for the grouping; switching on a null group throws
     * NullPointerException rather than reaching default.
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getCursor(Context context, Group group, MediaPickerDatabaseHelper.OnChangeObserver notifyObserver){
        switch (group){
            case YEAR:
                return getYearCursor(context, notifyObserver);
            case MONTH:
                return getMonthCursor(context, notifyObserver);
            case DAY:
                return getDayCursor(context, notifyObserver);
            default:
                return null;
        }
    }

    /**
     * Same dispatch as above, but passes the folder filters and the landscape flag through to the
     * builder.
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getCursor(Context context, Group group, ArrayList<String> filters, MediaPickerDatabaseHelper.OnChangeObserver notifyObserver, boolean isLandscape){
        switch (group){
            case YEAR:
                return getYearCursor(context, filters, notifyObserver, isLandscape);
            case MONTH:
                return getMonthCursor(context, filters, notifyObserver, isLandscape);
            case DAY:
                return getDayCursor(context, filters, notifyObserver, isLandscape);
            default:
                return null;
        }
    }

    /**
     * Hands a SyncMediaStore task to ThreadFactory.post and returns this without waiting, so the
     * call can be chained.
     */
    public MediaPicker syncWithMediaStore(Context context){
        ThreadFactory.post("SYNC_MEDIA_STORE_THREAD", new SyncMediaStore(context));
        return this;
    }

    /**
     * Synchronized so that the UI thread and the background task in getNewestFilePathFromFolder
     * get the same helper. Only the first call's context is used to create it.
     */
    public synchronized MediaPickerDatabaseHelper getDataSource(Context context){
        if (dataSource == null){
            dataSource = new MediaPickerDatabaseHelper(context);
        }
        return dataSource;
    }

    /**
     * Debug helper: builds a month-grouped cursor with no observer and logs each row through
     * printCursor.
     */
    public void query(Context context){
        GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> cursor = new GroupedCursorBuilder()
                .setDataSource(getDataSource(context))
                .setUniqueColumn("data")
                .setGroupColumn("date_taken_month")
                .setOrderBy("date_taken DESC")
                .setOtherColumns(
                        "date_taken", "date_taken_day",
                        "orientation", "is_landscape")
                .build().getCursor();

        for (int i = 0; i < cursor.getCount(); i++){
            // printCursor reads row i from the Cursor that moveToPosition returns.
            Cursor c = cursor.moveToPosition(i);
            printCursor(c);
        }
    }

    /**
     * Every builder below uses "data" as the unique column and sorts by date_taken DESC; only the
     * group column and the filters differ. The observer is passed to the single shared helper from
     * getDataSource.
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getMonthCursor(Context context, MediaPickerDatabaseHelper.OnChangeObserver notifyObserver){
        return new GroupedCursorBuilder()
                .setDataSource(getDataSource(context).setOnChangeObserver(notifyObserver))
                .setUniqueColumn("data")
                .setGroupColumn("date_taken_month")
                .setOrderBy("date_taken DESC")
                .setOtherColumns(
                        "date_taken", "date_taken_day",
                        "orientation", "is_landscape")
                .build().getCursor();
    }

    /**
     * Groups on the year column; otherwise identical to getMonthCursor.
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getYearCursor(Context context, MediaPickerDatabaseHelper.OnChangeObserver notifyObserver){
        return new GroupedCursorBuilder()
                .setDataSource(getDataSource(context).setOnChangeObserver(notifyObserver))
                .setUniqueColumn("data")
                .setGroupColumn("date_taken_year")
                .setOrderBy("date_taken DESC")
                .setOtherColumns(
                        "date_taken", "date_taken_day",
                        "orientation", "is_landscape")
                .build().getCursor();
    }
    /**
     * Groups on the day column; otherwise identical to getMonthCursor.
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getDayCursor(Context context, MediaPickerDatabaseHelper.OnChangeObserver notifyObserver){
        return new GroupedCursorBuilder()
                .setDataSource(getDataSource(context).setOnChangeObserver(notifyObserver))
                .setUniqueColumn("data")
                .setGroupColumn("date_taken_day")
                .setOrderBy("date_taken DESC")
                .setOtherColumns(
                        "date_taken", "date_taken_day",
                        "orientation", "is_landscape")
                .build().getCursor();
    }

    /**
     * Month grouping with filters and the landscape flag handed to setFilters; the builder decides
     * how they narrow the rows.
     */
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getMonthCursor(Context context, ArrayList<String> fileters, MediaPickerDatabaseHelper.OnChangeObserver notifyObserver, boolean isLandscape){
        return new GroupedCursorBuilder()
                .setDataSource(getDataSource(context).setOnChangeObserver(notifyObserver))
                .setUniqueColumn("data")
                .setGroupColumn("date_taken_month")
                .setOrderBy("date_taken DESC")
                .setOtherColumns(
                        "date_taken", "date_taken_day",
                        "orientation", "is_landscape")
                .setFilters(fileters, isLandscape)
                .build().getCursor();
    }

    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getYearCursor(Context context, ArrayList<String> fileters, MediaPickerDatabaseHelper.OnChangeObserver notifyObserver, boolean isLandscape){
        return new GroupedCursorBuilder()
                .setDataSource(getDataSource(context).setOnChangeObserver(notifyObserver))
                .setUniqueColumn("data")
                .setGroupColumn("date_taken_year")
                .setOrderBy("date_taken DESC")
                .setOtherColumns(
                        "date_taken", "date_taken_day",
                        "orientation", "is_landscape")
                .setFilters(fileters, isLandscape)
                .build().getCursor();
    }
    public GroupedCursor<GroupedCursor.GroupInfo, MediaItemInfo> getDayCursor(Context context, ArrayList<String> fileters, MediaPickerDatabaseHelper.OnChangeObserver notifyObserver, boolean isLandscape){
        return new GroupedCursorBuilder()
                .setDataSource(getDataSource(context).setOnChangeObserver(notifyObserver))
                .setUniqueColumn("data")
                .setGroupColumn("date_taken_day")
                .setOrderBy("date_taken DESC")
                .setOtherColumns(
                        "date_taken", "date_taken_day",
                        "orientation", "is_landscape")
                .setFilters(fileters, isLandscape)
                .build().getCursor();
    }

    /**
     * Logs one line per row as "name = value, " for each column. A blob is appended as the byte
     * array object, so its type and hash appear rather than its contents.
     */
    private void printCursor(Cursor cursor){
        int count = cursor.getColumnCount();

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < count; i++){
            stringBuilder.append(cursor.getColumnName(i)).append(" = ");
            switch (cursor.getType(i)){
                case Cursor.FIELD_TYPE_NULL:
                    stringBuilder.append("NULL");
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    stringBuilder.append(cursor.getBlob(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    stringBuilder.append(cursor.getFloat(i));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    stringBuilder.append(cursor.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    stringBuilder.append(cursor.getString(i));
                    break;
            }
            stringBuilder.append(", ");
        }
        Log.d(TAG, "printCursor: " + stringBuilder.toString());
    }

    /**
     * Lazily creates MediaPickerImageCache under the app's files directory. Later calls return the
     * same cache, whatever context they pass.
     */
    public ImageCache getImageCache(Context context){
        if (imageCache == null){
            File cacheDir = new File(context.getFilesDir(), FOLDER_IMAGE_CACHE);
            cacheDir.mkdirs();
            this.imageCache = new ImageCache(cacheDir.getAbsolutePath(), MAX_SELECT_PHOTOS);
        }
        return imageCache;
    }

    /**
     * The enum arguments arrive as names, because enum toString returns the constant name, e.g.
     * "MONTH" and "BY_SINGLE". The request code is sent both as an extra and as the activity
     * request code.
     */
    public static void startPicker(Activity activity, int reqCode, String groupBy, String selectionMode, int minimumPhotos, int maximumPhotos, String scrollToFile){
        Intent intent = new Intent(activity, MediaPickerActivity.class);
        intent.putExtra("group.mode", groupBy);
        intent.putExtra("selection.mode", selectionMode);
        intent.putExtra("min.selection", minimumPhotos);
        intent.putExtra("max.selection", maximumPhotos);
        intent.putExtra("max.scroll.to.media", scrollToFile);
        intent.putExtra("request_code", reqCode);
        activity.startActivityForResult(intent, reqCode);
    }

    /**
     * Month grouping, single-item selection, and exactly one photo (min 1, max 1).
     */
    public static void startPickerSinglePhoto(Activity activity, int reqCode){
        startPicker(activity, reqCode, Group.MONTH.toString(), SelectionMode.BY_SINGLE.toString(), 1, 1, null);
    }

    /**
     * Month grouping in range mode with the default bounds of 24 to 1000.
     */
    public static void startPickerRange(Activity activity, int reqCode){
        startPicker(activity, reqCode, Group.MONTH.toString(), SelectionMode.RANGE.toString(), MIN_SELECT_PHOTOS, MAX_SELECT_PHOTOS, null);
    }

    /**
     * Day grouping in single mode with the default bounds of 24 to 1000.
     */
    public static void startPickerBySingle(Activity activity, int reqCode){
        startPicker(activity, reqCode, Group.DAY.toString(), SelectionMode.BY_SINGLE.toString(), MIN_SELECT_PHOTOS, MAX_SELECT_PHOTOS, null);
    }

    public static void startPickerBySingle(Activity activity, int reqCode, int selectMin, int selectLimit, String srollToFile){
        startPicker(activity, reqCode, Group.DAY.toString(), SelectionMode.BY_SINGLE.toString(), selectMin, selectLimit, srollToFile);
    }

    /**
     * Returns null when the result intent is null, for example on a cancelled pick; it also
     * returns null when the path list extra is absent.
     */
    public static String[] getPathList(Intent data){
        return (data != null) ? data.getStringArrayExtra(SELECTION_PATH_LIST) : null;
    }

    public interface Callback {
        void onComplete(String newestFilePath);
    }

    /**
     * The query runs inside the posted Runnable, and the callback is invoked there as well, not on
     * the caller's thread. filterList must be non-null and non-empty: addAll and get(0) run before
     * the try block.
     */
    public void getNewestFilePathFromFolder(final Context context, final ArrayList<String> filterList, final Callback callback) {
        final long startTime = System.currentTimeMillis();
        ThreadFactory.post("getNewestFilePathFromFolder", new Runnable() {
            @Override
            public void run() {
                String rowSelection = null;
                String[] rowSelectionArgs = null;
                ArrayList<String> rowSelectionArgs1 = new ArrayList<>();
                rowSelectionArgs1.addAll(filterList);
                // When the first entry contains a path separator, it is appended verbatim after
                // "data in", so it must already be a complete SQL list. The remaining entries are
                // then ignored and no arguments are bound.
                if (rowSelectionArgs1.get(0).contains(File.separator)) {
                    //first filter already holds the path list for an IN clause
                    rowSelection = "data in " + filterList.get(0);
                } else {
                    //create data like selection
                    rowSelection = "data like ?";
                    // One LIKE per folder name joined with OR. For example, ["Camera",
                    // "Screenshots"] gives "data like ? or data like ?" with args "%/Camera/%" and
                    // "%/Screenshots/%", so the name must be a whole path segment.
                    if (rowSelectionArgs1.size() > 1) {
                        for (int i = 1; i < rowSelectionArgs1.size(); i++) {
                            rowSelection = rowSelection + " or data like ?";
                        }
                    }
                    rowSelectionArgs = new String[rowSelectionArgs1.size()];
                    for (int i = 0; i < rowSelectionArgs1.size(); i++) {
                        rowSelectionArgs[i] = "%" + File.separator + rowSelectionArgs1.get(i) + File.separator + "%";
                    }
                }

                String newestFilePath = null;
                Cursor cursor = null;
                try {
                    cursor = getDataSource(context).query(new String[]{"data", "date_taken"}
                            , rowSelection
                            , rowSelectionArgs
                            , null, null
                            , "date_taken DESC");

                    // Rows arrive newest first, so the first non-null data value wins. If every
                    // row has null data, or there are no rows, the result stays null.
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            int columnIndex = cursor.getColumnIndex("data");
                            newestFilePath = cursor.getString(columnIndex);
                            Log.i(TAG, "getNewestFilePathFromFolder: columnIndex: " + columnIndex + ", newestFilePath: " + newestFilePath);
                        } while (newestFilePath == null && cursor.moveToNext());
                    }

                } catch (Exception e) {
                    // On failure the error is printed and whatever path was found so far, usually
                    // null, is still passed to the callback.
                    e.printStackTrace();
                } finally {
                    // The cursor is closed on both the success path and the failure path.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                long timeTaken = System.currentTimeMillis() - startTime;
                Log.i(TAG, "getNewestFilePathFromFolder: newestFilePath: " + newestFilePath + ", timeTaken: " + timeTaken + " ms");
                // A null path means nothing matched or the query failed.
                callback.onComplete(newestFilePath);
            }
        });
    }

}

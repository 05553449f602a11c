/*
 * Rebuilds the picker's image table from the device MediaStore and gathers folder names and
 * per-folder photo counts into static state that other code reads afterwards. The work runs
 * through process(), reached either as an AsyncTask via doInBackground or as a Runnable via run.
 * process calls deleteAll on the picker data source, then walks every image newest first. It keeps
 * only bmp, jpg, jpeg and png files, builds a Media record for each, and updates the folder lists
 * and counts, reporting each step to the static listener. At the end it calls insertAll with the
 * collected records and sets the completed flag.
 */
package ai.dalridex.ixritra.screen.mediapickerV3;

import ai.dalridex.ixritra.screen.mediapicker.Media;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both entry points run the same process(), so one instance can be executed as an AsyncTask or
 * handed to a Thread or executor.
 */
public class SyncMediaStore extends AsyncTask<Void, Void, Void> implements Runnable {
    private static final String TAG = SyncMediaStore.class.getName();
    /**
     * A single listener is shared by every instance; each setCallbackListener call replaces it,
     * and its callbacks run on whatever thread is executing process().
     */
    private static CallbackListener listener;
    private Context context;
    private long startTime;
    /**
     * process() sets this false when it starts and true just before onCompleted, so it is also
     * false before any run.
     */
    private static boolean completed;

    /**
     * Sorted case-insensitively and cleared at the start of each process() run; it holds folder
     * names only, without paths.
     */
    private static ArrayList<String> folderList = new ArrayList<>();

    /**
     * Keyed by folder name alone, so two folders with the same name in different paths share one
     * count; excluded folders and the empty name are counted here too.
     */
    private static Map<String, Integer> folderCountMap = new HashMap<>();

    /**
     * Unlike the other two collections, process() never clears this one, so names remain from
     * earlier runs within the same process.
     */
    private static ArrayList<String> folderListInCamera = new ArrayList<>();

    public SyncMediaStore(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.i(TAG, "doInBackground: ");
        process();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        Log.i(TAG, "onPostExecute: ");
        super.onPostExecute(result);

    }

    private void process() {
        Log.i(TAG, "process: START");
        // Reset before any work so isCompleted() reports false while a scan is in progress.
        completed = false;
        startTime = System.currentTimeMillis();
        Cursor cursor = null;

        // Existing rows are removed before the query so that the insertAll at the end replaces the
        // table rather than adding to it.
        MediaPicker.INSTANCE.getDataSource(context).deleteAll();
        Log.i(TAG, "process: deleteAll");
        String foldername;
        int photoCount;
        folderCountMap.clear();
        folderList.clear();
        // The trailing separator makes the exclusion checks below match whole top-level directory
        // names under external storage.
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
        List<Media> mediaList = new ArrayList<>();
        try {
            // No selection is given, so every external image is returned, ordered by DATE_TAKEN
            // descending.
            cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME}, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");


            // A null or empty cursor skips the loop; insertAll then gets an empty list and
            // onCompleted still fires.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    String bucket = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                    long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                    int orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
                    int width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                    int height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));

                    // A 90 or 270 rotation swaps width and height. Square counts as
                    // landscape, e.g. 4000x3000 at 0 gives true and the same image at 90 gives
                    // false.
                    boolean isLandscape = orientation == 90 || orientation == 270 ? (width > height ? false : true) : (height > width ? false : true);

                    // The extension keeps its dot and is lower-cased; "/a/IMG.JPG" gives ".jpg".
                    // With no dot, substring(-1) throws and the value stays "", so the file is
                    // skipped.
                    String file_ext = "";
                    try {
                        file_ext = data.substring(data.lastIndexOf("."));
                        file_ext = file_ext.toLowerCase();
                    } catch (Exception error) {
                        Log.i(TAG, "process: error = " + error.getMessage());
                    }

                    // matches must cover the whole string, so ".jpg" passes while ".gif" or
                    // ".heic" do not.
                    if (file_ext.matches(".bmp|.jpg|.jpeg|.png")) {
                        // DATE_ADDED is in seconds while DATE_TAKEN is in milliseconds, so
                        // 1600000000 becomes 1600000000000.
                        if (dateTaken == 0)
                            dateTaken = dateAdded * 1000;

                        // The year, month and day strings all come from this one timestamp, after
                        // the fallback above.
                        Date date = new Date(dateTaken);

                        mediaList.add(new Media()
                                .setData(data)
                                .setDateTaken(dateTaken)
                                .setDateTakenYear(MediaPicker.DB_SIMPLE_DATE_FORMAT_YEAR.format(date))
                                .setDateTakenMonth(MediaPicker.DB_SIMPLE_DATE_FORMAT_MONTH.format(date))
                                .setDateTakenDay(MediaPicker.DB_SIMPLE_DATE_FORMAT_DAY.format(date))
                                .setOrientation(orientation)
                                .setIsLandscape(isLandscape ? 1 : 0)
                                .setWidth(width)
                                .setHeight(height)
                                .setBucket(bucket)
                        );

                        // Only the immediate parent's name is used; a path with no parent gives
                        // "", which is never listed but is still counted.
                        File parentFile = new File(data).getParentFile();
                        foldername = parentFile == null ? "" : parentFile.getName();
                        // Folders under these root directories are not listed
                        if (foldername.length() > 0 && !folderList.contains(foldername) && !data.contains(rootPath + "d.book") && !data.contains(rootPath + "aiBooks") && !data.contains(rootPath + "PhoneMaker") && !data.contains(rootPath + "ShiokBooks") && !data.contains(rootPath + "dranotoPFCCamDemo") && !data.contains(rootPath + "MVDroneComposer")) {
                            Log.i(TAG, "process: folderName: " + foldername);
                            folderList.add(foldername);
                            // Re-sorting after each add lets the reported index be the new name's
                            // current position; adding "C" to [b, d] gives [b, C, d] and index 1.
                            Collections.sort(folderList, String.CASE_INSENSITIVE_ORDER);
                            int index = folderList.indexOf(foldername);
                            if (listener != null) {
                                listener.onFolderAdded(foldername, index);
                            }
                        }


                        // This runs for every accepted image, whether or not its folder was listed
                        // above.
                        if (folderCountMap.containsKey(foldername)) {
                            photoCount = folderCountMap.get(foldername);
                            folderCountMap.put(foldername, ++photoCount);
                        } else {
                            folderCountMap.put(foldername, 1);
                        }

                        if (listener != null) {
                            // For excluded folders or the empty name, indexOf returns -1, and that
                            // value is passed to the listener.
                            int index = folderList.indexOf(foldername);
                            listener.onProgressUpdate(foldername, index);
                        }


                        // Camera folders are matched by the DCIM/Camera path fragment and are not
                        // subject to the root exclusions above.
                        if (foldername.length() > 0 && !folderListInCamera.contains(foldername) && data.contains(Environment.DIRECTORY_DCIM + File.separator + "Camera")) {
                            Log.i(TAG, "process: folderNameInCamera: " + foldername);
                            folderListInCamera.add(foldername);
                            Collections.sort(folderListInCamera, String.CASE_INSENSITIVE_ORDER);
                        }
                    }


                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any failure inside the loop ends the scan early; records gathered so far are still
            // inserted below.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        MediaPicker.INSTANCE.getDataSource(context).insertAll(mediaList);

        // The total covers only listed folders, so images from excluded folders or with no parent
        // are left out. Every listed name has a map entry, because its count is stored right after
        // it is added.
        int count = 0;
        for (String s : folderList) {
            int folderCount = folderCountMap.get(s);
            count = count + folderCount;
            Log.i(TAG, "process: folder = " + s + " count = " + folderCount);
        }
        // The flag is set before onCompleted, so a listener that calls isCompleted() there sees
        // true.
        completed = true;

        if (listener != null) {
            listener.onCompleted();
        }

        Log.i(TAG, "process: total photos: " + count);
        Log.i(TAG, "process: timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    @Override
    public void run() {
        // Runs the same scan as doInBackground, but without any onPostExecute step.
        process();
    }

    public interface CallbackListener {
        void onProgressUpdate(String folderName, int index);

        void onFolderAdded(String folderName, int index);

        void onCompleted();
    }

    public static boolean isCompleted() {
        return completed;
    }

    /**
     * Returns the static list itself, so callers see any later changes a running scan makes to it.
     */
    public static ArrayList<String> getFolderList() {
        try {
            Log.i(TAG, "getFolderList: folderList.size: " + folderList.size());
        } catch (Exception error) {
            error.printStackTrace();
        }
        return folderList;
    }

    public static Map<String, Integer> getFolderCountMap() {
        return folderCountMap;
    }

    /**
     * Joins the camera folder names with commas, so [Camera, Sub] gives "Camera,Sub". When there
     * are none the result is null, not "".
     */
    public static String getFolderListInCamera() {
        String strSelectedFolders = null;
        try {
            Log.i(TAG, "getFolderListInCamera: folderListInCamera.size: " + folderListInCamera.size());

            for (String folder : folderListInCamera) {
                if (strSelectedFolders == null) {
                    strSelectedFolders = folder;
                } else {
                    strSelectedFolders += "," + folder;
                }

            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        Log.i(TAG, "getFolderListInCamera: strSelectedFolders: " + strSelectedFolders);
        return strSelectedFolders;
    }

    /**
     * Passing null stops all further callbacks.
     */
    public static void setCallbackListener(CallbackListener event) {
        listener = event;
    }
}

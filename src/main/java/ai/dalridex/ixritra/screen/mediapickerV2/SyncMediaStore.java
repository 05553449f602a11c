/*
 * Scans the device's external image store, newest first by date taken, and writes one Media record
 * per image into MediaPicker's data source through insertOrUpdate, after first calling validate on
 * that source. While scanning, it also collects parent folder names into two static lists shared
 * by every instance: one for folders outside a fixed set of excluded top-level directories, and
 * one for folders whose paths contain DCIM/Camera. Both lists are kept sorted ignoring case. The
 * scan runs either as an AsyncTask through doInBackground or as a plain Runnable; both call
 * process. The static getters return what the scans have gathered so far, and the lists are only
 * added to, never cleared, so names build up across scans.
 */
package ai.dalridex.ixritra.screen.mediapickerV2;

import ai.dalridex.ixritra.screen.mediapicker.Media;

import android.content.ContentResolver;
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

public class SyncMediaStore extends AsyncTask<Void, Void, Void> implements Runnable {
    private static final String TAG = SyncMediaStore.class.getName();
    private Context context;
    /**
     * Used only to log how long one scan took.
     */
    private long startTime;
    /**
     * Static, so it holds distinct folder names from every scan in the process, sorted ignoring
     * case; duplicates are blocked by a case-sensitive contains check.
     */
    private static ArrayList<String> folderList = new ArrayList();
    /**
     * Same rules as folderList, but it keeps only folders of images whose path contains
     * DCIM/Camera.
     */
    private static ArrayList<String> folderListInCamera = new ArrayList();

    public SyncMediaStore (Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        Log.i(TAG, "doInBackground: ");
        process();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        Log.i(TAG,"onPostExecute: ");
        super.onPostExecute(aVoid);
    }
    /**
     * Runs the whole scan synchronously on the calling thread, for callers that manage their own
     * thread instead of executing the AsyncTask.
     */
    public void run() {
        process();
    }

    private void process () {
        // Called on the data source before any row is written.
        MediaPicker.INSTANCE.getDataSource(context).validate();

        startTime = System.currentTimeMillis();

        try {
            String[] IMAGE_PROJECTION = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT };

            ContentResolver contentResolver = context.getContentResolver();

            // No selection, so every image on the external volume is returned, sorted by
            // DATE_TAKEN descending. A null cursor or an empty result skips the loop and goes
            // straight to the finally block.
            Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null,
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");
            try {
            if (cursor != null && cursor.moveToFirst()) {
                int photoPathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                int photoDateIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                int photoOrientation = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                int photoWidthColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.WIDTH);
                int photoHeightColumnIndex = cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT);
                do {
                    String photoPath = cursor.getString(photoPathIndex);
                    // A row with no path is skipped, and the scan goes on with the next row.
                    if (photoPath == null) {
                        continue;
                    }
                    // DATE_TAKEN is in milliseconds since the epoch, which is what the Date
                    // constructor below expects.
                    long photoDate = cursor.getLong(photoDateIndex);
                    int orientation = cursor.getInt(photoOrientation);
                    int width = cursor.getInt(photoWidthColumnIndex);
                    int height = cursor.getInt(photoHeightColumnIndex);
                    boolean isLandscape = false;
                    // A 90 or 270 rotation swaps the stored sizes (4000x3000 at 90 gives 0). A
                    // square image counts as landscape (1000x1000 gives 1).
                    if(orientation == 90 || orientation == 270) {
                        isLandscape = width <= height;
                    } else if(height > width) {
                        isLandscape = false;
                    } else {
                        isLandscape = true;
                    }
                    Log.i(TAG, "process: width: " + width + ", height: " +  height + ", orientation: " + orientation + ", isLandscape: " + (isLandscape ? 1 : 0));
                    // One Date gives the year, month and day strings, so the three stored parts
                    // always describe the same moment.
                    Date photoDateObj = new Date(photoDate);

                    Log.d(TAG, "process: doInBackground: " + photoPath + " " + photoDate + " " + MediaPicker.DB_SIMPLE_DATE_FORMAT_YEAR.format(photoDateObj) + " " + MediaPicker.DB_SIMPLE_DATE_FORMAT_MONTH.format(photoDateObj) + " " + MediaPicker.DB_SIMPLE_DATE_FORMAT_DAY.format(photoDateObj) + " " + orientation);

                    // isLandscape is stored as an int flag, 1 or 0.
                    Media media = new Media().setData(photoPath).setDateTaken(photoDate).setDateTakenYear(MediaPicker.DB_SIMPLE_DATE_FORMAT_YEAR.format(photoDateObj)).setDateTakenMonth(MediaPicker.DB_SIMPLE_DATE_FORMAT_MONTH.format(photoDateObj)).setDateTakenDay(MediaPicker.DB_SIMPLE_DATE_FORMAT_DAY.format(photoDateObj)).setOrientation(orientation).setIsLandscape(isLandscape ? 1 : 0);
                    // The row is written before the folder checks, so an image in an excluded
                    // folder is still stored; it only never adds its folder to the lists.
                    MediaPicker.INSTANCE.getDataSource(context).insertOrUpdate(media);

                    // Only the last path segment is kept. For example,
                    // /storage/emulated/0/DCIM/Camera/a.jpg gives "Camera", so different
                    // directories with the same last name share one entry. A file directly under
                    // "/" has parent "/" with an empty name, which the length checks below skip.
                    File parentFile = new File(photoPath).getParentFile();
                    String strFolderName = parentFile == null ? "" : parentFile.getName();
                    // The external storage root plus a separator. Each exclusion below is a
                    // substring test for root + a fixed top-level folder name, so any image under
                    // those trees is left out of folderList.
                    String strSettings = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
                    if(
                            strFolderName.length() > 0
                                    && !folderList.contains(strFolderName) && !photoPath.contains(strSettings + "d.book") && !photoPath.contains(strSettings + "aiBooks")  && !photoPath.contains(strSettings + "PhoneMaker")  && !photoPath.contains(strSettings + "ShiokBooks") && !photoPath.contains(strSettings + "dranotoPFCCamDemo") && !photoPath.contains(strSettings + "MVDroneComposer")

                    ) {
                        Log.i(TAG, "process: folderName: " + strFolderName);
                        folderList.add(strFolderName);
                        // The list is re-sorted after each add, so it stays in case-insensitive
                        // order whenever a getter reads it mid-scan.
                        Collections.sort(folderList, String.CASE_INSENSITIVE_ORDER);
                    }
                    if(
                            strFolderName.length() > 0
                                    && !folderListInCamera.contains(strFolderName) && photoPath.contains(Environment.DIRECTORY_DCIM + File.separator + "Camera")
                    ) {
                        Log.i(TAG, "process: folderNameInCamera: " + strFolderName);
                        folderListInCamera.add(strFolderName);
                        Collections.sort(folderListInCamera, String.CASE_INSENSITIVE_ORDER);
                    }
                } while(cursor.moveToNext());
            }
            } finally {
                // Runs even when a row throws, so the cursor is released on every path.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.i(TAG, "process: timeTaken: " + (System.currentTimeMillis() - startTime) + " ms");
    }
    /**
     * Returns the shared static list itself, so callers see entries that later scans add.
     */
    public static ArrayList<String> getFolderList() {
        try {
            Log.i(TAG, "getFolderList: folderList.size: " + folderList.size());
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return folderList;
    }

    /**
     * Joins names with commas in sorted order. For example, ["100ANDRO", "Camera"] gives
     * "100ANDRO,Camera". Returns null, not an empty string, when no Camera folder was found.
     */
    public static String getFolderListInCamera() {
        String strSelectedFolders = null;
        try {
            Log.i(TAG, "getFolderListInCamera: folderListInCamera.size: " + folderListInCamera.size());
            for(String selectedFolderName: folderListInCamera) {
                if(strSelectedFolders == null) {
                    strSelectedFolders = selectedFolderName;
                }else{
                    strSelectedFolders = strSelectedFolders + "," + selectedFolderName;
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.i(TAG, "getFolderListInCamera: strSelectedFolders: " + strSelectedFolders);
        return strSelectedFolders;
    }
}

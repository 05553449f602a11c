/*
 * A list of image paths filled by a MediaStore query when it is constructed. It keeps JPEG images
 * whose stored path contains the DCIM directory name, newest first by date taken. Filtering
 * happens twice: once in SQL on the path and date, then in Java on the MIME type and the path
 * again.
 */
package ai.ixritra.internal.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;

import com.dranoto.mddb.MediaDescriptorDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class MediaStoreFileList extends ArrayList<String> {

    private static final String TAG = MediaStoreFileList.class.getName();

    public void addMedias(Context context, Uri uri, MediaDescriptorDatabase.MediaType type, String[] mimeType) {

        Log.d(TAG, "addMedias: +");

        // With start 0 and end Long.MAX_VALUE, the clause "DATE_TAKEN > 0 OR DATE_TAKEN < MAX"
        // passes any non-NULL date; for example 0 fails the first test but passes the second,
        // while a NULL DATE_TAKEN fails both comparisons in SQL.
        long startTime = getLastMediaDateTime(context);
        long endTime = getFirstMediaDateTime(context);

        Log.i(TAG, "addMedias: lastMediaDateTime: " + startTime + " - " + DateFormat.format("dd MMM yyyy", new Date(startTime)).toString());

        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{
                MediaStore.Images.ImageColumns._ID,
                MediaStore.Images.ImageColumns.DATA,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Images.ImageColumns.DATE_TAKEN,
                MediaStore.Images.ImageColumns.LATITUDE,
                MediaStore.Images.ImageColumns.LONGITUDE
        };

        // Bound in order to the three placeholders; LOWER on DATA plus the lowercased directory
        // name makes the LIKE match case-insensitive.
        String[] selectionArgs = new String[]{
                "%" + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase() + "%",
                "" + startTime,
                "" + endTime
        };

        String sortOrder = MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC";
        // The query may return null, in which case the list stays empty.
        Cursor cursor = cr.query(uri, projection, "LOWER(" + MediaStore.Images.ImageColumns.DATA + ") LIKE ? AND ("
                + MediaStore.Images.ImageColumns.DATE_TAKEN + " > ?"
                + " OR "
                + MediaStore.Images.ImageColumns.DATE_TAKEN + " < ?"
                + " )", selectionArgs, sortOrder);

        int count = 0;

        if (cursor != null) {
            Log.d(TAG, "addMedias: " + cursor.getCount());
            if (cursor.moveToFirst()) {
                do {
                    // Counts every row read, including rows later skipped, so the final logged
                    // count can exceed the list size.
                    count++;
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    String mimeType1 = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.MIME_TYPE));
                    long dateTaken = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN));
                    double lat = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE));
                    double lon = cursor.getDouble(cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE));

                    Log.d(TAG, "addMedias: " + path + " " + new Date(dateTaken));
                    // A null mimeType array disables this filter; inside a do-while, continue
                    // jumps to the moveToNext condition, so iteration still advances.
                    if (mimeType != null && !Arrays.asList(mimeType).contains(mimeType1)) {
                        continue;
                    }
                    Log.d(TAG, "addMedias: ++");
                    // Repeats the SQL path test in Java, using the same lowercase substring.
                    if (path.toLowerCase().contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getName().toLowerCase())) {
                        Log.d(TAG, "addMedias: +++");
                        this.add(path);
                        // Widens the tracked range to the newest and oldest date taken among kept
                        // rows.
                        if (startTime < dateTaken) {
                            startTime = dateTaken;
                        }
                        if (endTime > dateTaken) {
                            endTime = dateTaken;
                        }
                    }
                    Log.d(TAG, "addMedias: --");
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        Log.d(TAG, "addMedias: - " + count);
    }

    /**
     * Runs the query immediately, so the list is complete once construction returns.
     */
    public MediaStoreFileList(Context context) {
        addMedias(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaDescriptorDatabase.MediaType.IMAGE, new String[]{"image/jpeg"});
    }

    private static long getFirstMediaDateTime(Context context) {
        return Long.MAX_VALUE;
    }

    private static long getLastMediaDateTime(Context context) {
        return 0;
    }
}

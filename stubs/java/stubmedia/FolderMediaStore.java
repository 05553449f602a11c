// Stand-in for the phone's media store (a device's part): a ContentProvider for the "media"
// authority that answers the app's MediaStore queries with the image files of one folder and its
// sub-folders (one bucket per folder). The folder is the system property "stubs.media.dir", or the
// one given to setFolder. Rows carry id, path, name, dates (taken from EXIF, else the file time),
// size, MIME type, width, height, orientation, place (EXIF GPS) and bucket; queries run in SQL, so
// the app's selections and sort orders apply as on a device. Video and audio are empty.
// Register it under Robolectric with Robolectric.setupContentProvider(FolderMediaStore.class, "media").
package stubmedia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FolderMediaStore extends ContentProvider {
    private static File folder;

    private SQLiteDatabase db;
    private String scanned;

    public static synchronized void setFolder(File dir) {
        folder = dir;
    }

    private static synchronized File folder() {
        if (folder != null) return folder;
        String dir = System.getProperty("stubs.media.dir");
        return dir != null ? new File(dir) : null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private static final String COLUMNS = MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY, "
            + MediaStore.MediaColumns.DATA + " TEXT, " + MediaStore.MediaColumns.DISPLAY_NAME + " TEXT, "
            + MediaStore.MediaColumns.TITLE + " TEXT, " + MediaStore.MediaColumns.MIME_TYPE + " TEXT, "
            + MediaStore.MediaColumns.SIZE + " INTEGER, " + MediaStore.MediaColumns.DATE_ADDED + " INTEGER, "
            + MediaStore.MediaColumns.DATE_MODIFIED + " INTEGER, " + MediaStore.MediaColumns.DATE_TAKEN + " INTEGER, "
            + MediaStore.MediaColumns.WIDTH + " INTEGER, " + MediaStore.MediaColumns.HEIGHT + " INTEGER, "
            + MediaStore.MediaColumns.ORIENTATION + " INTEGER, " + MediaStore.Images.ImageColumns.LATITUDE + " REAL, "
            + MediaStore.Images.ImageColumns.LONGITUDE + " REAL, " + MediaStore.MediaColumns.BUCKET_ID + " TEXT, "
            + MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " TEXT, " + MediaStore.Files.FileColumns.MEDIA_TYPE + " INTEGER, "
            + MediaStore.MediaColumns.DURATION + " INTEGER";

    /** Lists the folder's images; rebuilds the table when the listing changed. */
    private synchronized SQLiteDatabase database() {
        if (db == null) {
            db = SQLiteDatabase.create(null);
            for (String t : new String[]{"images", "video", "audio"}) db.execSQL("CREATE TABLE " + t + " (" + COLUMNS + ")");
        }
        List<File> files = new ArrayList<>();
        File dir = folder();
        if (dir != null) collect(dir, files);
        StringBuilder signature = new StringBuilder();
        for (File f : files) signature.append(f.getPath()).append(f.lastModified()).append(f.length()).append('\n');
        if (!signature.toString().equals(scanned)) {
            db.delete("images", null, null);
            // Each change in the listing renumbers every row from 1, so an image's id can change
            // between queries, unlike a device, where an item keeps its id.
            long id = 1;
            for (File f : files) db.insert("images", null, row(id++, f));
            scanned = signature.toString();
        }
        return db;
    }

    private static void collect(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) collect(f, out);
            else if (mime(f) != null) out.add(f);
        }
    }

    private static String mime(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".heic")) return "image/heic";
        return null;
    }

    private static ContentValues row(long id, File f) {
        ContentValues v = new ContentValues();
        long modified = f.lastModified();
        long taken = modified;
        int orientation = 0;
        float[] latLong = null;
        try {
            ExifInterface exif;
            try (java.io.FileInputStream in = new java.io.FileInputStream(f)) {
                exif = new ExifInterface(in);
            }
            String date = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (date == null) date = exif.getAttribute(ExifInterface.TAG_DATETIME);
            if (date != null) {
                taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.ROOT).parse(date).getTime();
            }
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: orientation = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: orientation = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: orientation = 270; break;
                default: orientation = 0;
            }
            float[] ll = new float[2];
            if (exif.getLatLong(ll)) latLong = ll;
        } catch (java.io.IOException | ParseException | RuntimeException ignored) {
            // no EXIF: the file time stands for the date taken
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        File parent = f.getParentFile();
        v.put(MediaStore.MediaColumns._ID, id);
        v.put(MediaStore.MediaColumns.DATA, f.getAbsolutePath());
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
        v.put(MediaStore.MediaColumns.TITLE, f.getName().replaceFirst("\\.[^.]*$", ""));
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime(f));
        v.put(MediaStore.MediaColumns.SIZE, f.length());
        // DATE_ADDED here is the file's modification time, whereas a device stores the time the
        // item was first added to its media database.
        v.put(MediaStore.MediaColumns.DATE_ADDED, modified / 1000);
        v.put(MediaStore.MediaColumns.DATE_MODIFIED, modified / 1000);
        v.put(MediaStore.MediaColumns.DATE_TAKEN, taken);
        v.put(MediaStore.MediaColumns.WIDTH, Math.max(o.outWidth, 0));
        v.put(MediaStore.MediaColumns.HEIGHT, Math.max(o.outHeight, 0));
        v.put(MediaStore.MediaColumns.ORIENTATION, orientation);
        if (latLong != null) {
            v.put(MediaStore.Images.ImageColumns.LATITUDE, latLong[0]);
            v.put(MediaStore.Images.ImageColumns.LONGITUDE, latLong[1]);
        }
        v.put(MediaStore.MediaColumns.BUCKET_ID, parent != null ? String.valueOf(parent.getAbsolutePath().hashCode()) : "0");
        v.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, parent != null ? parent.getName() : "");
        v.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        return v;
    }

    /** content://media/<volume>/images|video|audio/media[/id], or /file[/id] (images). */
    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        String kind = s.size() > 1 ? s.get(1) : "";
        switch (kind) {
            case "video": return "video";
            case "audio": return "audio";
            // The file collection here lists images only, whereas on a device it holds every media
            // type and non-media files as well.
            case "images": case "file": return "images";
            default: return null;
        }
    }

    private static String id(Uri uri) {
        List<String> s = uri.getPathSegments();
        String last = s.isEmpty() ? "" : s.get(s.size() - 1);
        return last.matches("\\d+") ? last : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        if (table == null) return null;
        String id = id(uri);
        if (id != null) {
            selection = MediaStore.MediaColumns._ID + "=" + id + (selection != null ? " AND (" + selection + ")" : "");
        }
        String limit = null;
        if (sortOrder != null && sortOrder.toUpperCase(Locale.ROOT).contains(" LIMIT ")) {
            int at = sortOrder.toUpperCase(Locale.ROOT).lastIndexOf(" LIMIT ");
            limit = sortOrder.substring(at + 7).trim();
            sortOrder = sortOrder.substring(0, at);
        }
        return database().query(table, projection, selection, selectionArgs, null, null, sortOrder, limit);
    }

    @Override
    public String getType(Uri uri) {
        String id = id(uri);
        // Any collection, video and audio included, reports the image directory type, whereas a
        // device gives each collection its own type, such as vnd.android.cursor.dir/video.
        if (id == null) return "vnd.android.cursor.dir/image";
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * The platform asks for a file's "original format" (ExifInterface on API 31+) with the file's
     * own descriptor in the options: these files are stored as they are, so it gets that one back.
     */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        ParcelFileDescriptor own = opts == null ? null : opts.getParcelable(MediaStore.EXTRA_FILE_DESCRIPTOR);
        if (own != null) {
            return new AssetFileDescriptor(own, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        }
        return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is opened read-only whatever mode is asked for, whereas a device honours write
        // modes such as "w" and "rw".
        if (id(uri) == null) throw new FileNotFoundException(uri.toString());
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (c == null || !c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** The media store is read from the folder: nothing is added through the provider. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // No row or file is removed, unlike a device's media store, which deletes the item.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The values are ignored and no row counts as updated, unlike a device, which writes them.
        return 0;
    }
}

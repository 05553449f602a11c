/*
 * Maps Source objects to and from rows of two GpsClientDb tables, one for AWS S3 sources and one
 * for file sources, matched by a `key` column. The columns both tables share are written by values
 * and read by read. Each public method adds the one column only its own table holds (file_name or
 * path). Reads use the readable database and writes the writable one.
 */
package com.dranoto.v3.gps.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.model.Source;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the sources of GpsClientDb. Lists come back in insertion order.
 */
public class GpsClientDao {

    private final GpsClientDb db;

    GpsClientDao(GpsClientDb db) {
        this.db = db;
    }

    /**
     * Builds one AwsS3Source per matching row, so an unknown key gives an empty list, not null.
     * The cursor closes when the try block ends, even if a column lookup throws.
     */
    public List<Source.AwsS3Source> getAwsS3Sources(String key) {
        List<Source.AwsS3Source> sources = new ArrayList<>();
        try (Cursor cursor = query(GpsClientDb.TABLE_AWS_S3_SOURCE, key)) {
            while (cursor.moveToNext()) {
                Source.AwsS3Source source = new Source.AwsS3Source();
                read(cursor, source);
                source.setFileName(cursor.getString(cursor.getColumnIndexOrThrow("file_name")));
                sources.add(source);
            }
        }
        return sources;
    }

    public List<Source.FileSource> getFileSource(String key) {
        List<Source.FileSource> sources = new ArrayList<>();
        try (Cursor cursor = query(GpsClientDb.TABLE_FILE_SOURCE, key)) {
            while (cursor.moveToNext()) {
                Source.FileSource source = new Source.FileSource();
                read(cursor, source);
                source.setPath(cursor.getString(cursor.getColumnIndexOrThrow("path")));
                sources.add(source);
            }
        }
        return sources;
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 if the insert failed, so callers must
     * check for -1.
     */
    public long insertSource(Source.AwsS3Source source) {
        ContentValues values = values(source);
        values.put("file_name", source.getFileName());
        return db.getWritableDatabase().insert(GpsClientDb.TABLE_AWS_S3_SOURCE, null, values);
    }

    public long insertSource(Source.FileSource source) {
        ContentValues values = values(source);
        values.put("path", source.getPath());
        return db.getWritableDatabase().insert(GpsClientDb.TABLE_FILE_SOURCE, null, values);
    }

    /**
     * Removes every row with this key and returns how many were removed, 0 when none matched.
     */
    public int deleteAwsS3Sources(String key) {
        return db.getWritableDatabase().delete(GpsClientDb.TABLE_AWS_S3_SOURCE, "`key` = ?", new String[]{key});
    }

    public int deleteFileSource(String key) {
        return db.getWritableDatabase().delete(GpsClientDb.TABLE_FILE_SOURCE, "`key` = ?", new String[]{key});
    }

    /**
     * The key goes in as a bound argument, not into the SQL text. A null column list selects all
     * columns, and rows come sorted by id.
     */
    private Cursor query(String table, String key) {
        return db.getReadableDatabase().query(table, null, "`key` = ?", new String[]{key}, null, null, "`id`");
    }

    /**
     * When crop is null the four crop columns are left out, so the row gets the table's defaults
     * for them, and read treats a null crop_left as no crop. Flip flags are stored as 1 or 0.
     */
    private static ContentValues values(Source source) {
        ContentValues values = new ContentValues();
        values.put("key", source.getKey());
        values.put("original_file", source.getOriginalFile());
        Rect crop = source.getCrop();
        if (crop != null) {
            values.put("crop_left", crop.getLeft());
            values.put("crop_top", crop.getTop());
            values.put("crop_right", crop.getRight());
            values.put("crop_bottom", crop.getBottom());
        }
        values.put("rotate", source.getRotate());
        values.put("orientation", source.getOrientation());
        values.put("flip_horizontal", source.isFlipHorizontal() ? 1 : 0);
        values.put("flip_vertical", source.isFlipVertical() ? 1 : 0);
        values.put("folder_key", source.getFolderKey());
        return values;
    }

    private static void read(Cursor cursor, Source source) {
        source.setKey(cursor.getString(cursor.getColumnIndexOrThrow("key")));
        source.setOriginalFile(cursor.getString(cursor.getColumnIndexOrThrow("original_file")));
        // Only crop_left is looked up by name, and top, right and bottom are read at the next
        // three indexes, so the table must keep those columns in that order right after crop_left.
        int left = cursor.getColumnIndexOrThrow("crop_left");
        if (!cursor.isNull(left)) {
            source.setCrop(new Rect(cursor.getDouble(left), cursor.getDouble(left + 1),
                    cursor.getDouble(left + 2), cursor.getDouble(left + 3)));
        }
        source.setRotate(cursor.getInt(cursor.getColumnIndexOrThrow("rotate")));
        source.setOrientation(cursor.getInt(cursor.getColumnIndexOrThrow("orientation")));
        // Any nonzero value reads back as true, which matches the 1 or 0 that values writes.
        source.setFlipHorizontal(cursor.getInt(cursor.getColumnIndexOrThrow("flip_horizontal")) != 0);
        source.setFlipVertical(cursor.getInt(cursor.getColumnIndexOrThrow("flip_vertical")) != 0);
        source.setFolderKey(cursor.getString(cursor.getColumnIndexOrThrow("folder_key")));
    }
}

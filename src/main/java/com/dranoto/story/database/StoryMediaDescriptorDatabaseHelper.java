/*
 * Creates, upgrades and queries the SQLite database that holds two tables, media and story, for
 * the content provider. The table creation and upgrade statements come from the Medias and Stories
 * contract classes. The read and write methods each get the database lazily through
 * getReadableDatabase or getWritableDatabase and pass the caller's selection, arguments and sort
 * straight to the framework.
 */
package com.dranoto.story.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.List;

import com.dranoto.story.StoryMediaDescriptorDatabase.Medias;
import com.dranoto.story.StoryMediaDescriptorDatabase.Stories;

public class StoryMediaDescriptorDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "story.media.database";

    private static final String TAG = StoryMediaDescriptorDatabaseHelper.class.getSimpleName();

    /**
     * Schema version 5 is handed to SQLiteOpenHelper. A database with no schema triggers onCreate,
     * and an installed database with a lower version triggers onUpgrade.
     */
    public StoryMediaDescriptorDatabaseHelper(Context context) {
        super(context, DB_NAME, null, 5);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database has no schema yet; the media table is created first, then
        // the story table.
        String query = Medias.getCreateQuery();
        Log.d(TAG, "onCreate: "+query);
        db.execSQL(query);

        query = Stories.getCreateQuery();
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each statement runs inside its own try, so one that throws is printed and skipped while
        // the rest still run. The old and new version numbers are not consulted, so every
        // statement from both lists is attempted on every upgrade.
        List<String> query = Medias.getAlterCreateQuery();
        for (String s : query) {
            Log.d(TAG, "onUpgrade: "+s);
            try {
                db.execSQL(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        query = Stories.getAlterCreateQuery();
        for (String s : query) {
            Log.d(TAG, "onUpgrade: "+s);
            try {
                db.execSQL(s);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public Cursor getAllMedias(String[] projection, String selection, String[] selection_Arg, String sortOrder) {
        SQLiteQueryBuilder q_builder = new SQLiteQueryBuilder();
        q_builder.setTables("media");
        // Strict mode makes the builder validate the selection before running it. Grouping and
        // having are always passed as null.
        q_builder.setStrict(true);
        // A null sort falls back to newest first, so a caller passing null gets rows ordered by
        // "date_time DESC".
        if(sortOrder == null)
        {
            sortOrder = "date_time DESC";
        }

        return q_builder.query(getReadableDatabase(), projection, selection, selection_Arg, null, null, sortOrder);
    }

    public Cursor getMedia(String id) {
        return null;
    }

    public Cursor getAllStories(String[] projection, String selection, String[] selection_Arg, String sortOrder) {
        SQLiteQueryBuilder q_builder = new SQLiteQueryBuilder();
        q_builder.setTables("story");
        q_builder.setStrict(true);
        // With no sort given, stories are ordered newest request_time first.
        if(sortOrder == null)
        {
            sortOrder = "request_time DESC";
        }

        return q_builder.query(getReadableDatabase(), projection, selection, selection_Arg, null, null, sortOrder);
    }

    public Cursor getStory(String id) {
        return null;
    }

    public long addNewMedia(ContentValues values) {
        Log.d(TAG, "addNewMedia: "+values);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails, and the
        // provider appends that value to its content URI.
        return getWritableDatabase().insert("media", "", values);
    }

    public long addNewStory(ContentValues values) {
        Log.d(TAG, "addNewMedia: "+values);
        return getWritableDatabase().insert("story", "", values);
    }

    public long updateMedia(ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "updateMedia: "+values);
        // Returns the count of rows changed; a null selection updates every row in the table.
        return getWritableDatabase().update("media", values, selection, selectionArgs);
    }

    public long updateStory(ContentValues values, String selection, String[] selectionArgs) {
        Log.d(TAG, "updateMedia: "+values);
        return getWritableDatabase().update("story", values, selection, selectionArgs);
    }

    public int deleteMedia(String selection, String[] selectionArgs)
    {
        // A null selection deletes every row; the return value is the number of rows removed.
        return getWritableDatabase().delete("media", selection, selectionArgs);
    }

    public int deleteStory(String selection, String[] selectionArgs)
    {
        return getWritableDatabase().delete("story", selection, selectionArgs);
    }
}

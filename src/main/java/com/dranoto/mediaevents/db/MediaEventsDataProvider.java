/*
 * Serves the events_db SQLite table through Android's ContentProvider interface. onCreate
 * registers the list and row-id URI patterns once per process, then opens a writable database
 * through MediaEventsSQLiteHelper that the other calls use. Queries accept either pattern and
 * default to ascending eventStartTimestampMs order, and inserts return a row-id URI. Deletes
 * accept only the list URI, and updates always match on eventStartTimestampMs and eventType
 * whatever selection is passed. Successful inserts, and all deletes and updates, notify the
 * content resolver so cursors registered on the URI can reload.
 */
package com.dranoto.mediaevents.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import com.dranoto.common.db.provider.ProviderConfig;
import com.dranoto.common.db.provider.ProviderUtils;

import java.util.Arrays;

public class MediaEventsDataProvider extends ContentProvider {

    public static String TAG = "MediaEventsDataProvider";

    public static final ProviderConfig URI;

    public static final int EVENTS_ALL = 1;
    public static final int EVENTS_ID = 2;

    /**
     * Built with -1 as its no-match code, so match returns -1 for any URI not added in init.
     */
    public static final UriMatcher uriMatcher;

    /**
     * Static, so the patterns are added only once even if init runs for several provider
     * instances.
     */
    private static boolean uriMatcherLoaded;


    private SQLiteDatabase db;

    static {
        URI = new ProviderConfig(MediaEventsDataProvider.class.getSimpleName(),"events_db");
        uriMatcher = new UriMatcher(-1);
        uriMatcherLoaded = false;
    }

    static void init(Context context) {
        if (!uriMatcherLoaded) {
            // The authority needs a Context, which is why this runs here and not in the static
            // block.
            uriMatcher.addURI(URI.getAuthority(context), "events_db", EVENTS_ALL);
            Log.d(TAG,""+URI.getAuthority(context));
            uriMatcher.addURI(URI.getAuthority(context), "events_db/#", EVENTS_ID);
            uriMatcherLoaded = true;
        }
    }

    @Override
    public boolean onCreate() {
        // Must run before any match call, since the matcher holds no patterns until init adds
        // them.
        init(getContext());
        MediaEventsSQLiteHelper dbHelper = new MediaEventsSQLiteHelper(getContext());
        db = dbHelper.getWritableDatabase();
        // Reports success only if the helper returned a database.
        return db != null;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        Log.d(TAG, "attachInfo: " + context);
        Log.d(TAG, "attachInfo: " + info);
        super.attachInfo(context, info);
    }

    @Override
    public Cursor query(Uri _uri, String[] projection, String selection, String[] args, String sortOrder) {
        Log.d(TAG, "query: "+_uri + " " + selection + " " +Arrays.toString(args));
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("events_db");
        sqLiteQueryBuilder.setStrict(true);

        if (sortOrder == null || sortOrder.isEmpty())
            sortOrder = "eventStartTimestampMs ASC";

        Cursor cursor = null;
        switch (uriMatcher.match(_uri)) {
            case EVENTS_ID:
                cursor = sqLiteQueryBuilder.query(db, MediaEventsDataSource.allColumns, ProviderUtils.withRowId(_uri, selection), ProviderUtils.withRowIdArgs(_uri, args), null, null, sortOrder);
                // Registers the cursor on the request URI, so a notifyChange on that URI signals
                // the caller to requery.
                cursor.setNotificationUri(getContext().getContentResolver(), _uri);
                Log.d(TAG, "query: EVENTS_iD : " + cursor);
                break;
            case EVENTS_ALL:
                cursor = sqLiteQueryBuilder.query(db, MediaEventsDataSource.allColumns, selection, args, null, null, sortOrder);
                cursor.setNotificationUri(getContext().getContentResolver(), _uri);
                Log.d(TAG, "query: EVENTS_ALL : " + cursor);
                break;

            // An unmatched URI leaves cursor null, so null is returned.
            default:

        }

        if (cursor != null) {
            Log.d(TAG, "query: cursor is not null" + cursor);
           return cursor;
        }

        return null;
    }

    @Override
    public String getType(Uri _uri) {
        switch (uriMatcher.match(_uri)) {

            case EVENTS_ALL:
                return URI.getListCursorType(getContext());

            case EVENTS_ID:
                return URI.getItemCursorType(getContext());

            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri _uri, ContentValues contentValues) {
        Log.d(TAG, "insert: " + _uri);

        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id builds a URI. For
        // row id 7 the result is the content URI with /7 appended.
        final long rowId = db.insert("events_db", null,contentValues);

        Log.d(TAG, "insert: rowId: " + rowId);

        if (rowId > 0) {
            Uri uri = ContentUris.withAppendedId(URI.getContentUri(getContext()), rowId);
            getContext().getContentResolver().notifyChange(uri, null);

            Log.d(TAG, "insert: _uri : "+ uri);
            return uri;
        }

        return null;
    }

    @Override
    public int delete(Uri _uri, String selection, String[] args) {
        Log.d(TAG, "delete: "+ _uri);
        // Only the list URI may delete.
        if (uriMatcher.match(_uri) != 1 || db == null)
            throw new IllegalArgumentException("Unknown URI " + _uri);

        // Without a selection, a where clause of "1" removes every row and still reports how many
        // were removed.
        int count =  db.delete("events_db", selection == null ? "1" : selection, args);

        Log.d(TAG, "delete: count: " + count);

        // Listeners on the list URI are told of the change even when no row was removed.
        getContext().getContentResolver().notifyChange(_uri, null);
        return count;
    }

    @Override
    public int update(Uri _uri, ContentValues contentValues, String selection, String[] args) {
        Log.d(TAG, "update: " + _uri + " " + contentValues);
        // The caller's selection is ignored. args must hold two values, the start timestamp then
        // the event type, to match the fixed where clause, and the URI is used only for the
        // notification.
        int count = db.update("events_db", contentValues,
                "eventStartTimestampMs=? AND eventType=?",
                args);

        Log.d(TAG, "update: count : " + count);
        getContext().getContentResolver().notifyChange(_uri, null);
        return count;
    }
}

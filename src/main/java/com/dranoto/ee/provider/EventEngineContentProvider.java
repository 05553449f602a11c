/*
 * Publishes the job table through content URIs: ".../job" addresses all jobs and
 * ".../job/<number>" addresses one job, with the authority taken from EventEngine.Jobs.URI.
 * onCreate registers both patterns in the shared static matcher and opens the database helper.
 * Each operation then matches the URI and delegates to that helper, and insert, delete and update
 * notify content observers afterwards. Insert does not inspect the URI, so every insert lands in
 * the job table.
 */
package com.dranoto.ee.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.dranoto.ee.EventEngine;
import com.dranoto.ee.database.EventEngineDatabaseHelper;
import com.google.common.collect.ObjectArrays;

import java.util.List;

public class EventEngineContentProvider extends ContentProvider {
    private static final String TAG = "EventEngineContentProvider";

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    public static final int JOB_ALL = 1;
    public static final int JOB_ID = 2;

    private EventEngineDatabaseHelper databaseHelper;

    /**
     * Set once both patterns are added, so later init calls leave the static matcher unchanged.
     */
    private static boolean uriMatcherLoaded = false;

    static void init(Context context) {
        if (!uriMatcherLoaded) {
            URI_MATCHER.addURI(EventEngine.Jobs.URI.getAuthority(context), "job", JOB_ALL);
            // "#" matches a numeric segment, so a URI ending in job/42 gives JOB_ID and one ending
            // in job gives JOB_ALL.
            URI_MATCHER.addURI(EventEngine.Jobs.URI.getAuthority(context), "job/#", JOB_ID);
            uriMatcherLoaded = true;
        }
    }

    @Override
    public boolean onCreate() {
        // Must run before any match; until then every URI resolves to NO_MATCH and query and
        // getType return null.
        init(getContext());
        databaseHelper = new EventEngineDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor result;
        // The caller's sortOrder is ignored because the helper always sorts by start_time
        // descending.
        switch (URI_MATCHER.match(uri)) {
            case JOB_ALL:
                result = databaseHelper.getAllJobs(projection, selection, selectionArgs);
                break;
            case JOB_ID:
                List<String> pathSegments = uri.getPathSegments();
                // For job/42 the segments are ["job", "42"], so index 1 is the id. The caller's
                // projection and selection are not applied to single-item queries.
                String s = pathSegments.get(1);
                result = databaseHelper.getJob(s);
                break;
            default:
                result = null;
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        String result;
        switch (URI_MATCHER.match(uri)) {
            case JOB_ALL:
                result = EventEngine.Jobs.URI.getListCursorType(getContext());
                break;
            case JOB_ID:
                result = EventEngine.Jobs.URI.getItemCursorType(getContext());
                break;
            default:
                result = null;
        }
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String id = "" + databaseHelper.addNewJob(values);
        if ("-1".equals(id)) {
            return null;
        }
        // A new row id of 7 yields the content URI with /7 appended, which is both notified and
        // returned. A -1 from the helper returns null before any notification.
        Uri newItemUri = ContentUris.withAppendedId(EventEngine.Jobs.URI.getContentUri(getContext()), Long.parseLong(id));
        getContext().getContentResolver().notifyChange(newItemUri, null);
        return newItemUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (URI_MATCHER.match(uri) == JOB_ID) {
            // The id clause comes first, so the URI id is prepended to the arguments. For example,
            // job/5 with "status=?" and ["2"] becomes "_id=? AND (status=?)" with ["5", "2"].
            selection = BaseColumns._ID + "=?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
            selectionArgs = ObjectArrays.concat(uri.getLastPathSegment(), selectionArgs == null ? new String[0] : selectionArgs);
        }
        int delete = databaseHelper.deleteJob(selection, selectionArgs);
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return delete;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (URI_MATCHER.match(uri) == JOB_ID) {
            // Copies values so the caller's object is not modified, then sets _id from the URI's
            // last segment parsed as a long.
            values = new ContentValues(values);
            values.put(BaseColumns._ID, ContentUris.parseId(uri));
        }
        // Selection and selectionArgs are not used, because the row is picked only by the _id in
        // values. A collection URI therefore needs _id supplied by the caller. The long count is
        // narrowed to int.
        int delete = (int) databaseHelper.updateJob(values);
        getContext().getContentResolver().notifyChange(uri, null);
        return delete;
    }
}

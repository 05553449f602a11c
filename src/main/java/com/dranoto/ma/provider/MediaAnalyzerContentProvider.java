/*
 * Exposes the analyzer status table through a content provider. It routes status URIs to the
 * database helper and notifies observers after each write. The URI matcher is static and is filled
 * once, on first creation, with an authority derived from the context. A list URI matches "status"
 * and an item URI matches "status/<number>". Insert and update do not look at the URI path; delete
 * adds the item id from it.
 */
package com.dranoto.ma.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.dranoto.common.db.provider.ProviderUtils;
import com.dranoto.ma.MediaAnalyzer;
import com.dranoto.ma.database.MediaAnalyzerDatabaseHelper;

public class MediaAnalyzerContentProvider extends ContentProvider {
    private static final String TAG = MediaAnalyzerContentProvider.class.getSimpleName();
    public static final int STATUS_ALL = 1;
    public static final int STATUS_ID = 2;

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Keeps the same patterns from being added twice if onCreate runs again in the same process.
     */
    private static boolean uriMatcherLoaded = false;

    private MediaAnalyzerDatabaseHelper databaseHelper;

    static void init(Context context) {
        if (!uriMatcherLoaded) {
            URI_MATCHER.addURI(MediaAnalyzer.Statuses.URI.getAuthority(context), "status", STATUS_ALL);
            URI_MATCHER.addURI(MediaAnalyzer.Statuses.URI.getAuthority(context), "status/#", STATUS_ID);
            uriMatcherLoaded = true;
        }
    }

    @Override
    public boolean onCreate() {
        init(getContext());
        databaseHelper = new MediaAnalyzerDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // A URI that matches neither pattern falls through, and null is returned.
        switch (URI_MATCHER.match(uri)) {
            case STATUS_ALL:
                cursor = databaseHelper.getAllStatuses(projection, selection, selectionArgs);
                break;
            case STATUS_ID:
                // Segment 0 is "status", so segment 1 is the numeric id matched by "status/#".
                String id = uri.getPathSegments().get(1);
                cursor = databaseHelper.getStatus(id);
                break;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case STATUS_ALL:
                return MediaAnalyzer.Statuses.URI.getListCursorType(getContext());
            case STATUS_ID:
                return MediaAnalyzer.Statuses.URI.getItemCursorType(getContext());
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = databaseHelper.addNewStatus(values);
        // The returned URI is built from the base content URI and the new row id, not from the
        // incoming URI.
        Uri newUri = ContentUris.withAppendedId(MediaAnalyzer.Statuses.URI.getContentUri(getContext()), id);
        getContext().getContentResolver().notifyChange(newUri, null);
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The id segment of an item URI is added to the selection.
        int num = databaseHelper.deleteStatus(ProviderUtils.withRowId(uri, selection), ProviderUtils.withRowIdArgs(uri, selectionArgs));
        // Observers are notified on the URI exactly as given, whether it is a list URI or an item
        // URI.
        getContext().getContentResolver().notifyChange(uri, null);
        return num;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Selection and arguments are not passed on; the helper matches on the file path and
        // analyzer name in values, and its long count is narrowed to int.
        int updated = (int) databaseHelper.updateStatus(values);
        getContext().getContentResolver().notifyChange(uri, null);
        return updated;
    }
}

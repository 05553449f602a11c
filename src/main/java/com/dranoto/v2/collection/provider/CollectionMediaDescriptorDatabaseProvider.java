/*
 * Exposes the media, collection and page tables of CollectionMediaDescriptorDatabaseHelper through
 * the ContentProvider interface. onCreate registers the uri patterns once in a static UriMatcher
 * and then builds the helper that every other call reads or writes through. query and getType
 * route on the matcher code, while insert, update and delete route on the first path segment
 * alone. Each insert, update and delete that reaches a known table calls notifyChange so observers
 * of the affected uri hear about it.
 */
package com.dranoto.v2.collection.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dranoto.common.db.provider.ProviderUtils;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.collection.database.CollectionMediaDescriptorDatabaseHelper;

public class CollectionMediaDescriptorDatabaseProvider extends ContentProvider {
    private static final String TAG = CollectionMediaDescriptorDatabaseProvider.class.getSimpleName();

    /**
     * Shared by all instances; NO_MATCH makes match() return -1 for any uri not registered in
     * init, which falls to the default branches.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Guards init so the six patterns are added only on the first call within the process.
     */
    private static boolean uriMatcherLoaded = false;
    /**
     * Codes come in pairs per table: the _ALL code matches the bare table path and the _ID code
     * the same path followed by one numeric segment.
     */
    public static final int MEDIA_ALL = 1;
    public static final int MEDIA_ID = 2;

    public static final int COLLECTION_ALL = 3;
    public static final int COLLECTION_ID = 4;

    public static final int PAGE_ALL = 5;
    public static final int PAGE_ID = 6;

    private CollectionMediaDescriptorDatabaseHelper databaseHelper;

    /**
     * Each authority comes from the contract's URI helpers for the given context; the two page
     * patterns are registered with the authority taken from Collections, not Pages.
     */
    static void init(Context context) {
        if (!uriMatcherLoaded) {
            URI_MATCHER.addURI(CollectionMediaDescriptorDatabase.Medias.URI.getAuthority(context), "media", MEDIA_ALL);
            URI_MATCHER.addURI(CollectionMediaDescriptorDatabase.Medias.URI.getAuthority(context), "media/#", MEDIA_ID);
            URI_MATCHER.addURI(CollectionMediaDescriptorDatabase.Collections.URI.getAuthority(context), "collection", COLLECTION_ALL);
            URI_MATCHER.addURI(CollectionMediaDescriptorDatabase.Collections.URI.getAuthority(context), "collection/#", COLLECTION_ID);
            URI_MATCHER.addURI(CollectionMediaDescriptorDatabase.Collections.URI.getAuthority(context), "page", PAGE_ALL);
            URI_MATCHER.addURI(CollectionMediaDescriptorDatabase.Collections.URI.getAuthority(context), "page/#", PAGE_ID);
            uriMatcherLoaded = true;
        }
    }

    public CollectionMediaDescriptorDatabaseProvider() {
    }

    @Override
    public boolean onCreate() {
        // The matcher is filled before any request is routed; the helper is only constructed here,
        // since SQLiteOpenHelper opens or creates the database lazily on the first
        // getReadableDatabase or getWritableDatabase call.
        init(getContext());
        databaseHelper = new CollectionMediaDescriptorDatabaseHelper(getContext());
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case MEDIA_ID: {
                // For media/7 the path segments are ["media", "7"], so get(1) is "7"; the "#"
                // pattern ensures this segment is numeric. Projection, selection and sort order
                // are not passed on for single-item lookups.
                final String uuid = uri.getPathSegments().get(1);
                return databaseHelper.getMedia(uuid);
            }
            case MEDIA_ALL: {
                return databaseHelper.getAllMedias(projection, selection, selectionArgs, sortOrder);
            }
            case COLLECTION_ID: {
                final String uuid = uri.getPathSegments().get(1);
                return databaseHelper.getCollection(uuid);
            }
            case COLLECTION_ALL: {
                return databaseHelper.getAllCollections(projection, selection, selectionArgs, sortOrder);
            }
            case PAGE_ID: {
                final String uuid = uri.getPathSegments().get(1);
                return databaseHelper.getPage(uuid);
            }
            case PAGE_ALL: {
                return databaseHelper.getAllPage(projection, selection, selectionArgs, sortOrder);
            }
            // Unmatched uris yield a null cursor rather than an exception.
            default:

                break;
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // Item codes map to the single-row cursor type and _ALL codes to the list type; any other
        // uri returns null.
        switch (URI_MATCHER.match(uri)) {
            case MEDIA_ID:
                return CollectionMediaDescriptorDatabase.Medias.URI.getItemCursorType(getContext());
            case MEDIA_ALL:
                return CollectionMediaDescriptorDatabase.Medias.URI.getListCursorType(getContext());

            case COLLECTION_ID:
                return CollectionMediaDescriptorDatabase.Collections.URI.getItemCursorType(getContext());
            case COLLECTION_ALL:
                return CollectionMediaDescriptorDatabase.Collections.URI.getListCursorType(getContext());

            case PAGE_ID:
                return CollectionMediaDescriptorDatabase.Pages.URI.getItemCursorType(getContext());
            case PAGE_ALL:
                return CollectionMediaDescriptorDatabase.Pages.URI.getListCursorType(getContext());
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Routing uses only the first path segment, so media and media/7 both insert into the
        // media table; a uri with no path segments makes get(0) throw IndexOutOfBoundsException.
        final String table = uri.getPathSegments().get(0);
        Log.d(TAG, "insert: " + table);
        switch (table) {
            case "media": {
                // The row id returned by the helper is appended to the table's content uri, so id
                // 12 gives .../media/12, and that uri is both notified and returned.
                final Uri insertedUri = ContentUris.withAppendedId(
                        CollectionMediaDescriptorDatabase.Medias.URI.getContentUri(getContext()),
                        databaseHelper.addNewMedia(values));
                getContext().getContentResolver().notifyChange(insertedUri, null);
                return insertedUri;
            }
            case "collection": {
                final Uri insertedUri = ContentUris.withAppendedId(
                        CollectionMediaDescriptorDatabase.Collections.URI.getContentUri(getContext()),
                        databaseHelper.addNewCollection(values));
                getContext().getContentResolver().notifyChange(insertedUri, null);
                return insertedUri;
            }
            case "page": {
                final Uri insertedUri = ContentUris.withAppendedId(
                        CollectionMediaDescriptorDatabase.Pages.URI.getContentUri(getContext()),
                        databaseHelper.addNewPage(values));
                getContext().getContentResolver().notifyChange(insertedUri, null);
                return insertedUri;
            }
        }
        // A first segment other than the three table names inserts nothing, notifies no one and
        // returns null.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final String table = uri.getPathSegments().get(0);
        Log.d(TAG, "delete: " + table);
        switch (table) {
            case "media": {
                // Selection and arguments are first rebuilt by ProviderUtils from the request uri
                // and the caller's values; observers are then notified on the request uri, even
                // when count is 0.
                int count = databaseHelper.deleteMedia(ProviderUtils.withRowId(uri, selection), ProviderUtils.withRowIdArgs(uri, selectionArgs));
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            }
            case "collection": {
                int count = databaseHelper.deleteCollection(ProviderUtils.withRowId(uri, selection), ProviderUtils.withRowIdArgs(uri, selectionArgs));
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            }
            case "page": {
                int count = databaseHelper.deletePage(ProviderUtils.withRowId(uri, selection), ProviderUtils.withRowIdArgs(uri, selectionArgs));
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            }
        }
        // Unknown tables delete nothing and report 0 rows without notifying.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final String table = uri.getPathSegments().get(0);
        Log.d(TAG, "update: " + table);
        switch (table) {
            case "media": {
                // The helper widens SQLiteDatabase.update's int row count to long, so narrowing it
                // back to int here loses nothing.
                int count = (int) databaseHelper.updateMedia(values, ProviderUtils.withRowId(uri, selection), ProviderUtils.withRowIdArgs(uri, selectionArgs));
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            }
            case "collection": {
                int count = (int) databaseHelper.updateCollection(values, ProviderUtils.withRowId(uri, selection), ProviderUtils.withRowIdArgs(uri, selectionArgs));
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            }
            case "page": {
                int count = (int) databaseHelper.updatePage(values, ProviderUtils.withRowId(uri, selection), ProviderUtils.withRowIdArgs(uri, selectionArgs));
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            }
        }
        // As in delete, an unknown table changes nothing and returns 0.
        return 0;
    }
}

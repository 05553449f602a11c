/*
 * Content provider that exposes the media table. A static UriMatcher maps "media" to MEDIA_ALL and
 * "media/#" to MEDIA_ID under an authority taken from MediaDescriptorDatabase.Medias.URI. onCreate
 * registers these patterns once and builds the database helper. query and getType branch on the
 * match, while insert, update and delete go straight to the helper whatever the URI and then
 * notify observers.
 */
package com.dranoto.mddb.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dranoto.mddb.MediaDescriptorDatabase;
import com.dranoto.mddb.database.MediaDescriptorDatabaseHelper;

public class MediaDescriptorDatabaseProvider extends ContentProvider {
    private static final String TAG = MediaDescriptorDatabaseProvider.class.getSimpleName();
    public static final int MEDIA_ALL = 1;
    public static final int MEDIA_ID = 2;
    private MediaDescriptorDatabaseHelper databaseHelper;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Static flag, so the patterns are added only once per process even if init is called again.
     */
    private static boolean uriMatcherLoaded = false;

    /**
     * The authority depends on the Context, so the patterns cannot be registered until a Context
     * exists.
     */
    static void init(Context context) {
        if (!uriMatcherLoaded) {
            URI_MATCHER.addURI(MediaDescriptorDatabase.Medias.URI.getAuthority(context), "media", MEDIA_ALL);
            URI_MATCHER.addURI(MediaDescriptorDatabase.Medias.URI.getAuthority(context), "media/#", MEDIA_ID);
            uriMatcherLoaded = true;
        }
    }

    @Override
    public boolean onCreate() {
        init(getContext());
        databaseHelper = new MediaDescriptorDatabaseHelper(getContext());
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        android.util.Log.d(TAG, "attachInfo: " + context);
        android.util.Log.d(TAG, "attachInfo: " + info);
        super.attachInfo(context, info);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case MEDIA_ALL: {
                return databaseHelper.getAllMedias(projection, selection, selectionArgs, sortOrder);
            }
            case MEDIA_ID: {
                // For "media/#", segment 1 holds the id; for example, "media/42" gives "42".
                final String key = uri.getPathSegments().get(1);
                return databaseHelper.getMedia(key);
            }
            default:
                // Unmatched URIs give a null cursor.
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case MEDIA_ALL: {
                return MediaDescriptorDatabase.Medias.URI.getListCursorType(getContext());
            }
            case MEDIA_ID: {
                return MediaDescriptorDatabase.Medias.URI.getItemCursorType(getContext());
            }
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The row id from addNewMedia is added to the content URI; for example, id 7 gives
        // ".../media/7".
        final Uri resultUri = ContentUris.withAppendedId(MediaDescriptorDatabase.Medias.URI.getContentUri(getContext()), databaseHelper.addNewMedia(values));
        getContext().getContentResolver().notifyChange(resultUri, null);
        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = databaseHelper.deleteMedia(selection, selectionArgs);
        // Observers are notified on the URI the caller passed in.
        getContext().getContentResolver().notifyChange(uri, null);
        Log.d(TAG, "delete: :: MediaDescription");
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // selection and selectionArgs are not passed on; rows are matched by file_path inside
        // values. The long count is cast to int.
        final int count = (int) databaseHelper.updateMedia(values);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}

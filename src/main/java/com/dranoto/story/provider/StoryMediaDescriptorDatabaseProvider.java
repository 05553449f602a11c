/*
 * Exposes the media and story tables through a content provider, sending each call to the database
 * helper. A static UriMatcher, filled once in onCreate from the context's authority, classifies
 * URIs for query and getType. Insert, update and delete instead switch on the URI's first path
 * segment. Each write notifies the content resolver so that observers of the affected URI reload.
 * The single database helper is created in onCreate and shared by every operation.
 */
package com.dranoto.story.provider;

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
import com.dranoto.story.StoryMediaDescriptorDatabase;
import com.dranoto.story.database.StoryMediaDescriptorDatabaseHelper;

public class StoryMediaDescriptorDatabaseProvider extends ContentProvider {

    private static final String TAG = StoryMediaDescriptorDatabaseProvider.class.getSimpleName();
    /**
     * Match codes returned by URI_MATCHER. The _ALL codes select a whole table, and the _ID codes
     * select one row whose numeric id is the second path segment.
     */
    public static final int MEDIA_ALL = 1;
    public static final int MEDIA_ID = 2;
    public static final int STORY_ALL = 3;
    public static final int STORY_ID = 4;
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Static guard so the shared URI_MATCHER receives its four patterns only once per process,
     * even if init is called again.
     */
    private static boolean uriMatcherLoaded = false;

    private StoryMediaDescriptorDatabaseHelper databaseHelper;

    public StoryMediaDescriptorDatabaseProvider() {
    }

    /**
     * Authorities are read through the context, so the matcher can only be filled once a context
     * exists; onCreate calls this before any query or getType needs a match. The '#' wildcard
     * matches only a numeric segment, so 'media/12' maps to MEDIA_ID while 'media/abc' matches
     * nothing.
     */
    static void init(Context context) {
        if (!uriMatcherLoaded) {

            URI_MATCHER.addURI(StoryMediaDescriptorDatabase.Medias.URI.getAuthority(context), "media", MEDIA_ALL);
            URI_MATCHER.addURI(StoryMediaDescriptorDatabase.Medias.URI.getAuthority(context), "media/#", MEDIA_ID);
            URI_MATCHER.addURI(StoryMediaDescriptorDatabase.Stories.URI.getAuthority(context), "story", STORY_ALL);
            URI_MATCHER.addURI(StoryMediaDescriptorDatabase.Stories.URI.getAuthority(context), "story/#", STORY_ID);
            uriMatcherLoaded = true;
        }
    }

    @Override
    public boolean onCreate() {
        init(getContext());
        // The helper is built here, but the database file is opened lazily on the first read or
        // write.
        databaseHelper = new StoryMediaDescriptorDatabaseHelper(getContext());
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int matchUri = URI_MATCHER.match(uri);
        switch (matchUri) {
            case MEDIA_ALL:
                return databaseHelper.getAllMedias(projection, selection, selectionArgs, sortOrder);
            case MEDIA_ID:
                // For 'media/12' the path segments are ['media', '12'], so index 1 yields the id
                // '12'.
                String uri_id = uri.getPathSegments().get(1);
                return databaseHelper.getMedia(uri_id);
            case STORY_ALL:
                return databaseHelper.getAllStories(projection, selection, selectionArgs, sortOrder);
            case STORY_ID:
                String story_id = uri.getPathSegments().get(1);
                return databaseHelper.getStory(story_id);
        }
        // A URI that matches none of the four patterns gets a null cursor.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        int matchUri = URI_MATCHER.match(uri);
        // Stays null for an unrecognised URI, and getType then returns null.
        String mimicType = null;
        switch (matchUri) {
            case MEDIA_ALL:
                mimicType = StoryMediaDescriptorDatabase.Medias.URI.getListCursorType(getContext());
                break;
            case MEDIA_ID:
                mimicType = StoryMediaDescriptorDatabase.Medias.URI.getItemCursorType(getContext());
                break;
            case STORY_ALL:
                mimicType = StoryMediaDescriptorDatabase.Stories.URI.getListCursorType(getContext());
                break;
            case STORY_ID:
                mimicType = StoryMediaDescriptorDatabase.Stories.URI.getItemCursorType(getContext());
                break;
        }
        return mimicType;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // Routing uses the first path segment rather than the matcher, so an item URI such as
        // 'story/7' also inserts into the story table.
        String table = uri.getPathSegments().get(0);
        Log.d(TAG, "insert: "+table);
        switch (table)
        {
            case "media":
            {
                // The row id from the helper is appended to the table's content URI; for example,
                // id 42 gives the media content URI plus '/42'. Observers are notified on that new
                // item URI.
                Uri uriInserted = ContentUris.withAppendedId(StoryMediaDescriptorDatabase.Medias.URI.getContentUri(getContext()), databaseHelper.addNewMedia(contentValues));
                getContext().getContentResolver().notifyChange(uriInserted, null);
                return uriInserted;
            }
            case "story": {
                Uri uriInserted = ContentUris.withAppendedId(StoryMediaDescriptorDatabase.Stories.URI.getContentUri(getContext()), databaseHelper.addNewStory(contentValues));
                getContext().getContentResolver().notifyChange(uriInserted, null);
                return uriInserted;
            }
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The id segment of an item URI is added to the selection. Observers are notified on the
        // URI as passed in.
        String table = uri.getPathSegments().get(0);
        Log.d(TAG, "delete: "+table);
        switch (table)
        {
            case "media":
            {
                int rowDeleted = databaseHelper.deleteMedia(ProviderUtils.withRowId(uri, selection), ProviderUtils.withRowIdArgs(uri, selectionArgs));
                getContext().getContentResolver().notifyChange(uri, null);
                return rowDeleted;
            }
            case "story":
            {
                int rowDeleted = databaseHelper.deleteStory(ProviderUtils.withRowId(uri, selection), ProviderUtils.withRowIdArgs(uri, selectionArgs));
                getContext().getContentResolver().notifyChange(uri, null);
                return rowDeleted;
            }
            default:
                // Any other first segment deletes nothing and sends no change notification.
                return 0;
        }
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        String table = uri.getPathSegments().get(0);
        Log.d(TAG, "update: "+table);
        switch (table)
        {
            case "media":
            {
                // The helper's long row count is narrowed to int, as the ContentProvider update
                // contract requires.
                int rowInserted = (int) databaseHelper.updateMedia(contentValues, ProviderUtils.withRowId(uri, selection), ProviderUtils.withRowIdArgs(uri, selectionArgs));
                getContext().getContentResolver().notifyChange(uri, null);
                return rowInserted;
            }
            case "story": {
                int rowInserted = (int) databaseHelper.updateStory(contentValues, ProviderUtils.withRowId(uri, selection), ProviderUtils.withRowIdArgs(uri, selectionArgs));
                getContext().getContentResolver().notifyChange(uri, null);
                return rowInserted;
            }
            default:
                // Any other first segment updates nothing and sends no change notification.
                return 0;
        }
    }
}

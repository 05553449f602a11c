/*
 * Publishes the preference table as a content provider. onCreate registers the list path
 * preference and the single-row path preference/# on a process-wide UriMatcher, whose authority
 * comes from SharedPreferences.Preferences.URI, and then creates the database helper. query and
 * getType pick their branch from the match code. Insert, delete and update skip the matcher, pass
 * their arguments to the helper and then notify observers of a URI.
 */
package com.dranoto.common.sp.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dranoto.common.sp.SharedPreferences;
import com.dranoto.common.sp.db.SharedPreferencesDatabaseHelper;

public class SharedPreferencesProvider extends ContentProvider {

    private static final String TAG = SharedPreferencesProvider.class.getSimpleName();

    public static final int PREFERENCE_ALL = 1;
    public static final int PREFERENCE_ID = 2;

    /**
     * Built with NO_MATCH, so any URI outside the two registered patterns falls into the default
     * branches.
     */
    private static final UriMatcher URI_MATCHER;

    private SharedPreferencesDatabaseHelper databaseHelper;
    /**
     * Static so the two patterns are added only once per process, even if a second provider
     * instance runs onCreate.
     */
    private static boolean uriMatcherLoaded = false;

    static {

        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    }

    /**
     * Needs a Context to learn the authority, which is why registration happens here rather than
     * in the static block.
     */
    static void init(Context context) {

        if (!uriMatcherLoaded) {
            URI_MATCHER.addURI(SharedPreferences.Preferences.URI.getAuthority(context), "preference", PREFERENCE_ALL);
            URI_MATCHER.addURI(SharedPreferences.Preferences.URI.getAuthority(context), "preference/#", PREFERENCE_ID);
            uriMatcherLoaded = true;
        }
    }

    @Override
    public boolean onCreate() {
        init(getContext());

        databaseHelper = new SharedPreferencesDatabaseHelper(getContext());

        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // ContentProvider.attachInfo calls onCreate, so these logs appear before the matcher is
        // set up.
        Log.d(TAG, "attachInfo: " + context);
        Log.d(TAG, "attachInfo: " + info);

        super.attachInfo(context, info);
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] columns,
            String selection,
            String[] selectionArgs,
            String orderBy) {
        int ret = URI_MATCHER.match(uri);

        switch (ret) {
            case PREFERENCE_ALL: {
                return databaseHelper.getAllPreferences(columns, selection, selectionArgs, orderBy);
            }
            case PREFERENCE_ID: {
                // For a URI ending in preference/5 the segments are preference and 5, so index 1
                // yields the id 5.
                String id = uri.getPathSegments().get(1);
                // TODO: filter with id
                return databaseHelper.getPreference(id);
            }
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        int ret = URI_MATCHER.match(uri);

        switch (ret) {
            case PREFERENCE_ALL: {
                return SharedPreferences.Preferences.URI.getListCursorType(getContext());
            }
            case PREFERENCE_ID: {
                return SharedPreferences.Preferences.URI.getItemCursorType(getContext());
            }
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        long ret = databaseHelper.addNewPreference(contentValues);
        // The returned row id becomes the last path segment, so row 7 gives the content URI
        // followed by /7, and observers of that URI are notified.
        Uri _uri = ContentUris.withAppendedId(SharedPreferences.Preferences.URI.getContentUri(getContext()), ret);


        //TODO: re-consider to handle insert fail case...
        getContext().getContentResolver().notifyChange(_uri, null);
        return _uri;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        // The URI does not narrow the rows; only the selection and its arguments decide what is
        // deleted.
        int i = databaseHelper.deletePreference(s, strings);

        //TODO: re-consider to handle delete fail case...
        getContext().getContentResolver().notifyChange(uri, null);

        return i;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {

        long ret = databaseHelper.updatePreference(contentValues, s, strings);

        //TODO: re-consider to handle update fail case...
        getContext().getContentResolver().notifyChange(uri, null);
        // Casting back to int loses nothing, since the helper's count comes from
        // SQLiteDatabase.update, which returns an int.
        return (int) ret;
    }


}

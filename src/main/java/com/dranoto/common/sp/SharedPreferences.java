/*
 * Stores string preferences in a "preference" table reached through a ContentResolver, with an API
 * shaped like Android's SharedPreferences. A shared instance keeps the last Context it was given
 * and passes it to its one Editor on each edit(); putString writes straight to the provider, so
 * commit has no work left. Preferences holds the table definition and runs the per-key query,
 * update and insert calls. Preference is one row whose @Column fields DBUtils turns into
 * ContentValues and fills back from a cursor.
 */
package com.dranoto.common.sp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dranoto.common.db.provider.ProviderConfig;
import com.dranoto.common.db.utils.DBUtils;
import com.dranoto.mddb.database.Column;
import com.dranoto.mddb.database.ColumnType;
import com.dranoto.mddb.provider.ColumnTypeEnum;

public class SharedPreferences {

    /**
     * One instance serves all callers; each getSharedPreferences call replaces its context, so
     * reads and writes use whichever context was passed last.
     */
    private static final SharedPreferences SHARED_PREFERENCES = new SharedPreferences();

    private Context context;

    private Editor editor = new Editor();

    public static SharedPreferences getSharedPreferences(Context context) {
        return SHARED_PREFERENCES.setContext(context);
    }

    private SharedPreferences() {

    }

    /**
     * The single Editor is shared as well and only receives a context here, so edit() must run
     * before putString.
     */
    public Editor edit() {
        return editor.setContext(context);
    }

    public Context getContext() {
        return context;
    }

    public SharedPreferences setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * Returns the value of the first row with this key whatever its type column says; defValue is
     * used only when no row exists, so a stored null comes back as null.
     */
    public String getString(String key, String defValue) {
        Preference preference = Preferences.query(context, key);
        if (preference != null) {
            return preference.getValue();
        } else {
            return defValue;
        }
    }

    public static class Editor {

        private Context context;

        public Editor putString(String key, String value) {
            // The type column records "java.lang.String", the only type this editor writes.
            Preferences.insertOrUpdate(context, new Preference(key, String.class.getCanonicalName(), value));
            return this;
        }

        public Context getContext() {
            return context;
        }

        public Editor setContext(Context context) {
            this.context = context;

            return this;
        }

        /**
         * putString has already written through the provider, so there is nothing left to apply
         * here.
         */
        public Editor commit() {
            return this;
        }

    }

    public static class Preferences {

        public static final String PREFERENCE_TABLE_NAME = "preference";

        public static final ProviderConfig URI = new ProviderConfig("SharedPreferencesProvider", PREFERENCE_TABLE_NAME);

        public interface PreferenceColumns {
            @ColumnType(ColumnTypeEnum.TEXT)
            String KEY = "key";

            @ColumnType(ColumnTypeEnum.TEXT)
            String TYPE = "type";

            @ColumnType(ColumnTypeEnum.TEXT)
            String VALUE = "value";
        }

        public static String getCreateQuery() {
            return DBUtils.getCreateQuery(PreferenceColumns.class, PREFERENCE_TABLE_NAME);
        }

        public static void insertOrUpdate(Context context, Preference preference) {
            // Looks the key up first: an existing key updates every row holding it; otherwise, or
            // when the resolver returns no cursor, a new row is inserted.
            Cursor cursor = context.getContentResolver().query(URI.getContentUri(context), null, PreferenceColumns.KEY + " = ?", new String[]{preference.getKey()}, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    context.getContentResolver().update(URI.getContentUri(context),
                            preference.getContentValues(), PreferenceColumns.KEY + " = ?", new String[]{preference.getKey()});
                } else {
                    context.getContentResolver().insert(URI.getContentUri(context),
                            preference.getContentValues());
                }
                cursor.close();
            } else {
                context.getContentResolver().insert(URI.getContentUri(context),
                        preference.getContentValues());
            }
        }

        /**
         * Returns the first matching row as a Preference, or null when the resolver gives no
         * cursor or no row; the cursor is closed on each path.
         */
        public static Preference query(Context context, String key) {

            Cursor cursor = context.getContentResolver().query(URI.getContentUri(context), null,
                    PreferenceColumns.KEY + " = ? ", new String[]{key}, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    Preference preference = Preference.createFromCursor(cursor);
                    cursor.close();
                    return preference;
                }
                cursor.close();
            }

            return null;

        }

    }

    public static class Preference {

        @Column(Preferences.PreferenceColumns.KEY)
        private String key;

        @Column(Preferences.PreferenceColumns.TYPE)
        private String type;

        @Column(Preferences.PreferenceColumns.VALUE)
        private String value;

        /**
         * The empty constructor lets createFromCursor build an instance before filling its fields.
         */
        public Preference() {

        }

        public Preference(String key, String type, String value) {
            this.key = key;
            this.type = type;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public Preference setKey(String key) {
            this.key = key;
            return this;
        }

        public String getType() {
            return type;
        }

        public Preference setType(String type) {
            this.type = type;
            return this;
        }

        public String getValue() {
            return value;
        }

        public Preference setValue(String value) {
            this.value = value;
            return this;
        }

        public ContentValues getContentValues() {
            return DBUtils.getContentValues(this);
        }

        /**
         * Reads the cursor's current row, so the caller must have positioned it first, as query
         * does with moveToFirst.
         */
        public static Preference createFromCursor(Cursor cursor) {

            Preference preference = new Preference();

            DBUtils.setFieldsFromCursor(cursor, preference, Preferences.PreferenceColumns.class);

            return preference;
        }

        @Override
        public String toString() {
            return "Preference{" +
                    "key='" + key + '\'' +
                    ", type='" + type + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }
}

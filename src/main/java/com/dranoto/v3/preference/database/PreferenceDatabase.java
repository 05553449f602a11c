/*
 * Holds one lazily built Room database for the ImageUrl and PreviewUrl entities, shared by every
 * caller of getDatabase.
 */
package com.dranoto.v3.preference.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.dranoto.v3.preference.ImageUrl;
import com.dranoto.v3.preference.PreviewUrl;

@Database(entities = {ImageUrl.class, PreviewUrl.class}, exportSchema = false, version = 3)
public abstract class PreferenceDatabase extends RoomDatabase {

    private static PreferenceDatabase database;

    public static synchronized PreferenceDatabase getDatabase(Context context) {
        // TEST is read only on the first call. To get an in-memory database it must be set before
        // any access, because later changes do not replace the instance already built.
        if (database == null) {
            if (TEST) {
                database = Room.inMemoryDatabaseBuilder(context, PreferenceDatabase.class).build();
            } else {
                // If the stored schema version differs from 3 and no migration is defined, Room
                // drops and recreates the tables, so cached URLs are lost.
                database = Room.databaseBuilder(context, PreferenceDatabase.class, "preference.db")
                        .fallbackToDestructiveMigration()
                        .build();
            }
        }
        return database;
    }

    public abstract ImageUrlDao getImageUrlDao();

    public abstract PreviewUrlDao getPreviewUrlDao();

    public static boolean TEST = false;

    public static final boolean ALLOW_MAIN_THREAD_QUERIES = false;
}

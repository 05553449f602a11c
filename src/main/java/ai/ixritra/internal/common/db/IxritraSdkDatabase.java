/*
 * Lazily builds one shared Room database exposing three DAOs; getDatabase creates it on the first
 * call, in memory when TEST is set, otherwise on disk, then returns that same instance.
 */
package ai.ixritra.internal.common.db;

import ai.ixritra.internal.collection.CollectionDao;
import ai.ixritra.internal.layout.LayoutDao;
import ai.ixritra.internal.ixritra.IxritraDao;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class IxritraSdkDatabase extends RoomDatabase {

    public abstract IxritraDao getIxritraDao();
    public abstract CollectionDao getCollectionDao();
    public abstract LayoutDao getLayoutDao();
    private static IxritraSdkDatabase database;

    /**
     * Read only while the database is still null, so it must be set before the first getDatabase
     * call.
     */
    public static boolean TEST = false;

    /**
     * Synchronized so concurrent first calls cannot build two instances; once built, the context
     * argument is ignored.
     */
    public static synchronized IxritraSdkDatabase getDatabase(Context context) {
        if (database == null) {
            if (TEST) {
                database = Room.inMemoryDatabaseBuilder(context, IxritraSdkDatabase.class).build();
            } else {
                database = Room.databaseBuilder(context, IxritraSdkDatabase.class, "ixritra.sdk-name").build();
            }

        }

        return database;
    }
}

/*
 * Opens one process-wide Room database for collection data, built in memory when TEST is set and
 * otherwise backed by the file collection.db. getDatabase is synchronized and caches the instance,
 * so every later caller shares the database built on the first call. The migrations bring an older
 * file up to version 71 by adding columns to the photo_book, Collection and page tables, and one
 * of them may clear rows. Every call stores its Context in mContext before any build, so
 * MIGRATION_67_68 can read it when Room runs the migrations.
 */
package com.dranoto.v2.collection.database;

import android.content.Context;
import android.util.Log;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;

/**
 * Raising this version needs a matching migration ending at it in getDatabase. No destructive
 * fallback is set, so Room fails to open an on-disk file it has no migration path for.
 */
// The tables are the four that CollectionDatabase_Impl creates; its DAO is written by hand, so
// no annotation processor reads these lists.
@Database(entities = {CollectionMediaDescriptorDatabase.Media.class, CollectionMediaDescriptorDatabase.Collection.class,
        CollectionMediaDescriptorDatabase.IxriTra.class, CollectionMediaDescriptorDatabase.Page.class}, version = 71, exportSchema = true)
public abstract class CollectionDatabase extends RoomDatabase {
    public final static String TAG = CollectionDatabase.class.getCanonicalName();
    public abstract CollectionDao getCollectionDao();

    // Null until the first getDatabase call, then kept for the life of the process.
    private static CollectionDatabase database;
    // Because this is the constant true, the disk builder always allows main-thread queries; the
    // in-memory path never calls allowMainThreadQueries.
    public static final boolean ALLOW_MAIN_THREAD_QUERIES = true;
    // Read only while database is still null, so it has to be set before the first getDatabase
    // call to have any effect.
    public static boolean TEST = false;
    // Overwritten on every getDatabase call, even when the instance already exists.
    public static Context mContext;

    public static synchronized CollectionDatabase getDatabase(Context context) {
        mContext = context;
        if (database == null)
        {
            // The context and the TEST flag seen on the first call decide which builder is used;
            // later calls never rebuild.
            if (TEST)
            {
                database = Room.inMemoryDatabaseBuilder(context, CollectionDatabase.class).build();
            }
            else
            {
                RoomDatabase.Builder builder=Room.databaseBuilder(context, CollectionDatabase.class, "collection.db");

                if (ALLOW_MAIN_THREAD_QUERIES)
                {
                    builder.allowMainThreadQueries();
                }

                // Room chains these migrations by version. A file at 61 runs 61→62, 62→63 and then
                // each single step up to 71, ten steps in all. A file at 57 takes
                // MIGRATION_SARAH_57_63 and then 63→64 onward. No migration starts at 58, 59 or
                // 60.
                database = (CollectionDatabase) builder
                        .addMigrations(MIGRATION_61_62, MIGRATION_SARAH_57_63,MIGRATION_62_63, MIGRATION_63_64,
                                MIGRATION_64_65, MIGRATION_65_66, MIGRATION_66_67, MIGRATION_67_68,
                                MIGRATION_68_69, MIGRATION_69_70, MIGRATION_70_71)
                        .build();
            }
        }

        return database;
    }

    static final Migration MIGRATION_61_62 = new Migration(61, 62) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.i(TAG, "migrate: >> MIGRATION_61_62");
            // DEFAULT 1 gives rows that already exist an aspect ratio of 1 instead of NULL.
            database.execSQL("ALTER TABLE `photo_book` ADD COLUMN `page_aspect_ratio` REAL DEFAULT 1;");
        }
    };

    static final Migration MIGRATION_SARAH_57_63 = new Migration(57, 63) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.i(TAG, "migrate: >> MIGRATION_SARAH_57_63");
            // Adds in one step the three columns a version-57 file lacks, so that file can join
            // the chain at 63.
            database.execSQL("ALTER TABLE `photo_book` ADD COLUMN `page_aspect_ratio` REAL DEFAULT 1;");
            database.execSQL("ALTER TABLE `photo_book` ADD COLUMN `user_editing_status` TEXT DEFAULT 'NEW';");
            database.execSQL("ALTER TABLE `Collection` ADD COLUMN `current_request_time` INTEGER DEFAULT 1;");
        }
    };

    static final Migration MIGRATION_62_63 = new Migration(62, 63) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.i(TAG, "migrate: >> MIGRATION_62_63");
            database.execSQL("ALTER TABLE `photo_book` ADD COLUMN `book_cover_photo` TEXT");
        }
    };

    static final Migration MIGRATION_63_64 = new Migration(63, 64) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.i(TAG, "migrate: >> MIGRATION_63_64");
            database.execSQL("ALTER TABLE `photo_book` ADD COLUMN `product_id` TEXT");
        }
    };

    static final Migration MIGRATION_64_65 = new Migration(64, 65) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.i(TAG, "migrate: >> MIGRATION_64_65");
            database.execSQL("ALTER TABLE `photo_book` ADD COLUMN `adding_spread_prompt_status` TEXT");
        }
    };

    static final Migration MIGRATION_65_66 = new Migration(65, 66) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.i(TAG, "migrate: >> MIGRATION_65_66");
            database.execSQL("ALTER TABLE `page` ADD COLUMN `page_background` TEXT");
        }
    };

    static final Migration MIGRATION_66_67 = new Migration(66, 67) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.i(TAG, "migrate: >> MIGRATION_66_67");
            // SQLite accepts an added NOT NULL column only when it has a non-null default, which
            // existing page rows then take.
            database.execSQL("ALTER TABLE `page` ADD COLUMN `text_color` INTEGER NOT NULL DEFAULT -16777216;");
        }
    };

    static final Migration MIGRATION_67_68 = new Migration(67, 68) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.i(TAG, "migrate: >> MIGRATION_67_68");

            try {
                // Rows are deleted only when the package name contains this id, and only from
                // photo_book and Collection; the media and page tables are left alone.
                if (mContext != null && mContext.getPackageName().contains("co.jp.examplebrand.ixritra")) {
                    Log.i(TAG, "migrate: >> MIGRATION_67_68, clear ixritra and collection for examplebrand!");
                    database.execSQL("DELETE FROM `photo_book`");
                    database.execSQL("DELETE FROM `Collection`");
                } else {
                    Log.i(TAG, "migrate: >> MIGRATION_67_68, keep database!");
                }
            }
            catch (Throwable e) {
                // Any failure is printed and swallowed, so the migration still returns and Room
                // records version 68.
                e.printStackTrace();
            }

        }
    };

    static final Migration MIGRATION_68_69 = new Migration(68, 69) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.i(TAG, "migrate: >> MIGRATION_68_69");
            database.execSQL("ALTER TABLE `photo_book` ADD COLUMN `cover_aspect_ratio` REAL DEFAULT 1;");
        }
    };

    static final Migration MIGRATION_69_70 = new Migration(69, 70) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.i(TAG, "migrate: >> MIGRATION_69_70");
            database.execSQL("ALTER TABLE `page` ADD COLUMN `page_bg_setting_type` TEXT");
        }
    };

    static final Migration MIGRATION_70_71 = new Migration(70, 71) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            Log.i(TAG, "migrate: >> MIGRATION_70_71");
            // photo_rect stays nullable, so old rows keep NULL there.
            database.execSQL("ALTER TABLE `page` ADD COLUMN `photo_rect` TEXT");
            // NOT NULL needs the default here, so every existing page row gets a quality_score of
            // 0.
            database.execSQL("ALTER TABLE `page` ADD COLUMN `quality_score` REAL NOT NULL DEFAULT 0;");
        }
    };
}

package ai.dalridex.ixritra.database;

import androidx.room.RoomDatabase;

/**
 * The orders database; OrderDatabase_Impl is the concrete one that Room builds.
 */
public abstract class OrderDatabase extends RoomDatabase {
    public abstract OrdersDao ordersDao();
}

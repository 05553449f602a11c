/*
 * Reads and updates OrderEntity rows from outside Room through static methods, each building its
 * own database on the "order-db" file. The helper holds no shared instance.
 */
package ai.dalridex.ixritra.database;

import android.content.Context;

import androidx.room.Room;

import java.util.List;

/**
 * Static access to the orders database. Each call opens the database and closes it again.
 */
public class OrderDatabaseHelper {
    private static final String DB_NAME = "order-db";

    /**
     * allowMainThreadQueries lets these blocking calls run on the UI thread without Room refusing
     * them.
     */
    private static OrderDatabase open(Context context) {
        return Room.databaseBuilder(context, OrderDatabase.class, DB_NAME)
                .allowMainThreadQueries()
                .build();
    }

    public static List<OrderEntity> getAllOrders(Context context) {
        OrderDatabase db = open(context);
        // The list is read in full before close, so it stays usable after the database is closed.
        List<OrderEntity> orders = db.ordersDao().getAll();
        db.close();
        return orders;
    }

    public static OrderEntity getOrderByOrderId(String orderId, Context context) {
        OrderDatabase db = open(context);
        // Room returns null here when no row has this orderId.
        OrderEntity order = db.ordersDao().getOrderByOrderId(orderId);
        db.close();
        return order;
    }

    public static void updateOrder(OrderEntity order, Context context) {
        OrderDatabase db = open(context);
        // Update matches the row by its id primary key, so an entity whose id is in no row changes
        // nothing.
        db.ordersDao().update(order);
        db.close();
    }
}

/*
 * Declares the queries, insert, delete and update that Room maps onto the orderentity table.
 * SQLite matches the table name here without regard to case, so it finds OrderEntity.
 */
package ai.dalridex.ixritra.database;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

/**
 * Room DAO for the orderentity table; OrdersDao_Impl implements it.
 */
@Dao
public interface OrdersDao {
    @Query("SELECT * FROM orderentity")
    List<OrderEntity> getAll();

    /**
     * SQLite's IS treats two nulls as equal, so passing null finds rows whose user is null. With =
     * such rows would never match.
     */
    @Query("SELECT * FROM orderentity WHERE user is :user")
    List<OrderEntity> getOrdersByUser(String user);

    @Query("SELECT * FROM orderentity WHERE status is :status")
    List<OrderEntity> getOrdersByStatus(int status);

    /**
     * A single-entity result: null when no row matches, and only the first row if several do.
     */
    @Query("SELECT * FROM orderentity WHERE id is :id")
    OrderEntity getOrderById(long id);

    /**
     * orderId is not unique in the schema, so duplicates return just one of them.
     */
    @Query("SELECT * FROM orderentity WHERE orderId is :orderId")
    OrderEntity getOrderByOrderId(String orderId);

    @Insert
    void insertAll(OrderEntity... orderEntities);

    @Delete
    void delete(OrderEntity orderEntity);

    /**
     * Finds the row by primary key and overwrites all other columns with this entity's values.
     */
    @Update
    void update(OrderEntity orderEntity);
}

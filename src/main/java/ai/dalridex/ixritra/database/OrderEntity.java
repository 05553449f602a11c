/*
 * One row of the orders table, with a JavaBean getter and setter for each column so Room can read
 * and write every field. The class implements Serializable, so a whole order can be written with
 * Java serialization.
 */
package ai.dalridex.ixritra.database;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.Serializable;

/**
 * One placed order of a book and the state of its upload; the status holds the ordinal of
 * CheckoutActivity's upload state. Rows are mapped by OrdersDao_Impl.
 */
@Entity
public class OrderEntity implements Serializable {
    /**
     * autoGenerate means an insert with id 0 gets the next id from SQLite, while a nonzero id is
     * stored as given.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;
    private String ixriTraId;
    private String albumId;
    private String orderId;
    private String openCartOrderId;
    /**
     * A primitive int, so the column is NOT NULL and a new entity starts at 0.
     */
    private int status;
    private String user;
    /**
     * Kept as text, so no numeric rounding happens in the database; callers parse it themselves.
     */
    private String amount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIxriTraId() {
        return ixriTraId;
    }

    public void setIxriTraId(String ixriTraId) {
        this.ixriTraId = ixriTraId;
    }

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOpenCartOrderId() {
        return openCartOrderId;
    }

    public void setOpenCartOrderId(String openCartOrderId) {
        this.openCartOrderId = openCartOrderId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}

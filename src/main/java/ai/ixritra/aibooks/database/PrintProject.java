package ai.ixritra.aibooks.database;

import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;

import android.content.Context;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@Entity
public class PrintProject implements Serializable {

    /**
     * Stored by ordinal, so new states belong at the end of this list.
     */
    public enum State {
        NEW,
        SAVED,
        ADDED_TO_CART,
        PAID,
        COMPLETED,
        DELETED
    }

    /**
     * An id of 0 marks a project that has not been inserted yet, and Room assigns the real value
     * on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private long id;

    @ColumnInfo(name = "title")
    private String title = "My Project";

    @ColumnInfo(name = "ixritra_id")
    private String ixritraId = "";

    @ColumnInfo(name = "gpsbook_id")
    private String gpsBookId = "";

    @ColumnInfo(name = "state")
    private State state = State.NEW;

    /**
     * With no ColumnInfo, Room names this column after the field.
     */
    private long createdTime;

    @ColumnInfo(name = "product_id")
    private int productId;

    /**
     * Saved as one JSON text column through Converters.
     */
    @ColumnInfo(name = "print_items")
    private List<PrintItem> printItems = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<PrintItem> getPrintItems() {
        return printItems;
    }

    public void setPrintItems(List<PrintItem> printItems) {
        this.printItems = printItems;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public String getIxritraId() {
        return ixritraId;
    }

    public void setIxritraId(String ixritraId) {
        this.ixritraId = ixritraId;
    }

    public String getGpsBookId() {
        return gpsBookId;
    }

    public void setGpsBookId(String gpsBookId) {
        this.gpsBookId = gpsBookId;
    }

    /**
     * Resolved from productId on every call; only the id is stored in the row.
     */
    public Product getProduct() {
        return ProductUtils.getProductMap().get(productId);
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    @Override
    public String toString() {
        return "PrintProject{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", gpsBookId='" + gpsBookId + '\'' +
                ", state=" + state +
                ", productId=" + productId +
                ", ixritraId=" + ixritraId +
                ", printItems=" + printItems.size() +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PrintProject that = (PrintProject) o;
        // Equal projects always share an id, so hashing on id alone stays consistent with equals.
        // All unsaved projects, with id 0, hash alike.
        return id == that.id && Objects.equals(gpsBookId, that.gpsBookId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public String getCoverFilePath(Context context) {
        // Inside the app's private files directory and keyed by id, for example id 7 gives
        // project_7_cover.jpg, so paths are distinct only once the project has an id.
        return new File(context.getFilesDir(), "project_"+id+"_cover.jpg").getAbsolutePath();
    }

    public String getQRFilePath(Context context, String assetId) {
        // Id 7 with assetId a1 gives project_7_a1.jpg.
        return new File(context.getFilesDir(), "project_"+id+"_"+assetId+".jpg").getAbsolutePath();
    }

    @Override
    public PrintProject clone() {
        // Copies only createdTime, ixritraId and the items. id stays 0, so inserting the copy
        // creates a new row. State, title and productId take their defaults. The list is new, but
        // its PrintItem objects are shared with this project.
        PrintProject project = new PrintProject();
        project.setCreatedTime(createdTime);
        project.setIxritraId(ixritraId);
        project.setPrintItems(new ArrayList<>(printItems));
        return project;
    }

    public int getAmount() {
        int amount;
        // Products accepted by ProductUtils.isIxriTra count as one unit whatever the items;
        // otherwise quantities are summed, for example 2 and 3 give 5, and an empty list gives 0.
        if (ProductUtils.isIxriTra(getProduct())) {
            amount = 1;
        } else {
            amount = 0;
            for (PrintItem item : printItems) {
                amount += item.getQuantity();
            }
        }
        return amount;
    }
}

/*
 * Read-only view of one book line in an order-history result, filled by Gson as an element of
 * OrderHistoryResult's orders list and carrying its own nested OrderHistoryProduct. Every numeric
 * field is boxed, so any key missing from the JSON reads back as null, and callers that unbox must
 * check first.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

public class OrderHistoryOrder {

    @SerializedName("bookId")
    private String bookId;

    @SerializedName("bookCode")
    private Integer bookCode;

    @SerializedName("title")
    private String title;

    @SerializedName("quantity")
    private Integer quantity;

    /**
     * amount is an Integer while total is a Double, so only total can hold a fractional value.
     */
    @SerializedName("amount")
    private Integer amount;

    @SerializedName("total")
    private Double total;

    @SerializedName("status")
    private String status;

    /**
     * Status arrives both as a raw status and as a display string, with a colour code beside them.
     * All three are stored as sent, and nothing here maps one to another.
     */
    @SerializedName("displayStatus")
    private String displayStatus;

    @SerializedName("colorCode")
    private String colorCode;

    @SerializedName("coverPreview")
    private String coverPreview;

    @SerializedName("product")
    private OrderHistoryProduct product;

    public String getBookId() {
        return bookId;
    }

    public Integer getBookCode() {
        return bookCode;
    }

    public String getTitle() {
        return title;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public Integer getAmount() {
        return amount;
    }

    public Double getTotal() {
        return total;
    }

    public String getStatus() {
        return status;
    }

    public String getDisplayStatus() {
        return displayStatus;
    }

    public String getColorCode() {
        return colorCode;
    }

    public String getCoverPreview() {
        return coverPreview;
    }

    public OrderHistoryProduct getProduct() {
        return product;
    }
}

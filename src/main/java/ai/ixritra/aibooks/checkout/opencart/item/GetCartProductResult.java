/*
 * Read-only row of a cart product answer, filled by Gson with the line id, book id and code, book
 * status, order status id and quantity.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

public class GetCartProductResult {

    /**
     * Boxed, so null when the key is absent, while the int fields below fall back to 0; a quantity
     * of 0 can therefore also mean the key was missing.
     */
    @SerializedName("id")
    private Integer id;

    @SerializedName("bookId")
    private String bookId;

    @SerializedName("bookCode")
    private int bookCode;

    @SerializedName("bookStatus")
    private String bookStatus;

    @SerializedName("orderStatusId")
    private int orderStatusId;

    @SerializedName("quantity")
    private int quantity;

    public Integer getId() {
        return id;
    }

    public String getBookId() {
        return bookId;
    }

    public int getBookCode() {
        return bookCode;
    }

    public String getBookStatus() {
        return bookStatus;
    }

    public int getOrderStatusId() {
        return orderStatusId;
    }

    public int getQuantity() {
        return quantity;
    }
}

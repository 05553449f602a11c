/*
 * Body for adding one book to a cart order, filled through setters and turned into JSON by Gson.
 * Fields that are never set still go out with their defaults: ints are sent as 0, while null
 * strings are dropped under Gson's default settings.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import com.google.gson.annotations.SerializedName;

public class AddCartProductRequest {

    @SerializedName("key")
    private String key;

    @SerializedName("orderId")
    private int orderId;

    @SerializedName("bookId")
    private String bookId;

    @SerializedName("sku")
    private String sku;

    @SerializedName("quantity")
    private int quantity;

    /**
     * quantity and amount are separate ints, and nothing here derives one from the other.
     */
    @SerializedName("amount")
    private int amount;

    @SerializedName("extraPage")
    private int extraPage;

    /**
     * includeTax is an int rather than a boolean, so callers pass a number such as 1 or 0. The
     * class does not limit its range.
     */
    @SerializedName("includeTax")
    private int includeTax;

    public void setKey(String key) {
        this.key = key;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void setExtraPage(int extraPage) {
        this.extraPage = extraPage;
    }

    public void setIncludeTax(int includeTax) {
        this.includeTax = includeTax;
    }
}

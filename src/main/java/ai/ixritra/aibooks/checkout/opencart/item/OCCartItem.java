/*
 * Reads one cart line from JSON: its ids, base price and extra-page pricing. Price is the only
 * field a caller can change after parsing.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

public class OCCartItem {

    /**
     * Boxed Integer, so a line whose JSON has no id reads as null, whereas productId falls back to
     * 0.
     */
    @SerializedName("id")
    private Integer id;

    @SerializedName("productId")
    private int productId;

    @SerializedName("bookId")
    private String bookId;

    @SerializedName("price")
    private Double price;

    @SerializedName("extraPage")
    private int extraPage;

    /**
     * The count of extra pages and the cost per page are kept apart, and no total is derived from
     * them here.
     */
    @SerializedName("extraCostPerPage")
    private Double extraCostPerPage;

    public Integer getId() {
        return id;
    }

    public int getProductId() {
        return productId;
    }

    public String getBookId() {
        return bookId;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public int getExtraPage() {
        return extraPage;
    }

    public Double getExtraCostPerPage() {
        return extraCostPerPage;
    }
}

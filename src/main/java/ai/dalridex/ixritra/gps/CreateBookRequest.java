/*
 * Gson-mapped body that GPSInterface.createBook posts to create a book: four string fields with
 * matching JSON keys, filled through plain setters before the call is made.
 */
package ai.dalridex.ixritra.gps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreateBookRequest {

    @SerializedName("bookName")
    @Expose
    private String bookName;
    @Expose
    @SerializedName("endUserId")
    private String endUserId;
    @Expose
    @SerializedName("productId")
    private String productId;
    @Expose
    @SerializedName("psp")
    private String psp;

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getEndUserId() {
        return endUserId;
    }

    public void setEndUserId(String endUserId) {
        this.endUserId = endUserId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPsp() {
        return psp;
    }

    public void setPsp(String psp) {
        this.psp = psp;
    }
}

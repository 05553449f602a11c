/*
 * Gson-mapped reply to GPSInterface.createBook, holding the created book's id, product, client,
 * user, name, status, psp and creation time. Each field is filled from the JSON key named in its
 * @SerializedName, and toString prints them all for logging.
 */
package ai.dalridex.ixritra.gps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CreateBookResponse {

    @SerializedName("id")
    @Expose
    private String id;
    @Expose
    @SerializedName("productId")
    private String productId;
    @Expose
    @SerializedName("bookClientId")
    private String bookClientId;
    @Expose
    @SerializedName("bookClientName")
    private String bookClientName;
    @SerializedName("bookUser")
    @Expose
    private String bookUser;
    @Expose
    @SerializedName("bookName")
    private String bookName;

    /**
     * Status is kept as the raw string the server sends; no set of allowed values is enforced
     * here.
     */
    @Expose
    @SerializedName("bookStatus")
    private String bookStatus;

    @Expose
    @SerializedName("psp")
    private String psp;

    /**
     * Boxed Long rather than long, so a reply without createdAt leaves it null instead of 0;
     * callers must null-check before unboxing.
     */
    @Expose
    @SerializedName("createdAt")
    private Long createdAt;

    /**
     * Gson writes the private fields directly by reflection, so these setters matter only to code
     * that builds or edits a response itself.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBookUser() {
        return bookUser;
    }

    public void setBookUser(String bookUser) {
        this.bookUser = bookUser;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getBookClientId() {
        return bookClientId;
    }

    public void setBookClientId(String bookClientId) {
        this.bookClientId = bookClientId;
    }

    public String getBookClientName() {
        return bookClientName;
    }

    public void setBookClientName(String bookClientName) {
        this.bookClientName = bookClientName;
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

    public String getBookStatus() {
        return bookStatus;
    }

    public void setBookStatus(String bookStatus) {
        this.bookStatus = bookStatus;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * Strings are wrapped in single quotes while createdAt is not, so a null string prints as
     * 'null' and a null timestamp as null.
     */
    @Override
    public String toString() {
        return "CreateBookResponse{" +
                "id='" + id + '\'' +
                ", productId='" + productId + '\'' +
                ", bookClientId='" + bookClientId + '\'' +
                ", bookClientName='" + bookClientName + '\'' +
                ", bookUser='" + bookUser + '\'' +
                ", bookName='" + bookName + '\'' +
                ", bookStatus='" + bookStatus + '\'' +
                ", psp='" + psp + '\'' +
                ", createdAt=" + createdAt +
                '}';
    }
}

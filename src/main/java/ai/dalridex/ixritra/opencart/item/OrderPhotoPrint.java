/*
 * Gson model for one photo-print order, made of eleven string fields. Each field is bound to its
 * own JSON key by @SerializedName and marked @Expose, so it is kept even by a Gson built with
 * excludeFieldsWithoutExposeAnnotation. The getters and setters read and write the fields directly
 * with no checks, so a field is null after parsing whenever its key is missing.
 */
package ai.dalridex.ixritra.opencart.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OrderPhotoPrint {

    @Expose
    @SerializedName("BookId")
    private String bookId;
    @Expose
    @SerializedName("BookName")
    private String bookName;
    @Expose
    @SerializedName("Cover")
    private String cover;
    @Expose
    @SerializedName("Email")
    private String email;
    @Expose
    @SerializedName("Env")
    private String env;
    @Expose
    @SerializedName("ExtraPage")
    private String extraPage;
    /**
     * OpenCartOrderID and OrderID are separate keys and separate fields; setting one never changes
     * the other.
     */
    @Expose
    @SerializedName("OpenCartOrderID")
    private String openCartOrderID;
    @Expose
    @SerializedName("OrderID")
    private String orderID;
    /**
     * Quantity is kept as text, like every field here, so turning it into a number is left to
     * whoever reads it.
     */
    @Expose
    @SerializedName("Quantity")
    private String quantity;
    /**
     * The field is named sKU while its accessors are getSKU and setSKU; Gson goes by the field and
     * its "SKU" key, not by the accessor names.
     */
    @Expose
    @SerializedName("SKU")
    private String sKU;
    /**
     * Total is also held as a string; no format or currency is enforced here.
     */
    @Expose
    @SerializedName("Total")
    private String total;

    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getSKU() {
        return sKU;
    }

    public void setSKU(String sKU) {
        this.sKU = sKU;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getOpenCartOrderID() {
        return openCartOrderID;
    }

    public void setOpenCartOrderID(String openCartOrderID) {
        this.openCartOrderID = openCartOrderID;
    }


    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getExtraPage() {
        return extraPage;
    }

    public void setExtraPage(String extraPage) {
        this.extraPage = extraPage;
    }

    /**
     * Prints all eleven fields, with null ones shown as the text null, in an order that differs
     * from their declaration.
     */
    @Override
    public String toString() {
        return "OrderPhotoPrint" +
                "{, bookId='" + bookId + '\'' +
                ", bookName='" + bookName + '\'' +
                ", env='" + env + '\'' +
                ", cover='" + cover + '\'' +
                ", email='" + email + '\'' +
                ", orderID='" + orderID + '\'' +
                ", sKU='" + sKU + '\'' +
                ", quantity='" + quantity + '\'' +
                ", openCartOrderID='" + openCartOrderID + '\'' +
                ", total='" + total + '\'' +
                ", extraPage='" + extraPage + '\'' +
                '}';
    }
}

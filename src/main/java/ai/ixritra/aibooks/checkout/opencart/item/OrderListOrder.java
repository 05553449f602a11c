/*
 * One row of the order list. Each book and payment status comes as text paired with an int code
 * from the same JSON.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

public class OrderListOrder {

    @SerializedName("orderId")
    private String orderId;

    @SerializedName("bookId")
    private String bookId;

    @SerializedName("bookStatus")
    private String bookStatus;

    /**
     * A primitive int, so a missing code reads as 0 and cannot be told apart from a real code of
     * 0.
     */
    @SerializedName("bookStatusCode")
    private int bookStatusCode;

    @SerializedName("paymentStatus")
    private String paymentStatus;

    /**
     * Same rule as bookStatusCode: an absent key reads as 0.
     */
    @SerializedName("paymentStatusCode")
    private int paymentStatusCode;

    public String getOrderId() {
        return orderId;
    }

    public String getBookId() {
        return bookId;
    }

    public int getBookStatusCode() {
        return bookStatusCode;
    }

    public int getPaymentStatusCode() {
        return paymentStatusCode;
    }

    public String getBookStatus() {
        return bookStatus;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }
}

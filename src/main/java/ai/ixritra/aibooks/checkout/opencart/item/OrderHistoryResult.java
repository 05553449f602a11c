/*
 * Top-level order-history record read from JSON by Gson. It holds the order id and status, a date
 * string for display, the money breakdown, the shipping address and the list of book lines. Gson
 * builds the nested ShippingAddress and each OrderHistoryOrder from the matching JSON objects. No
 * field has a setter, so an instance only ever reflects what the response held.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class OrderHistoryResult {

    /**
     * Both the order id and its status id are strings here, while OrderListOrder pairs each status
     * with an int code.
     */
    @SerializedName("orderId")
    private String orderId;

    @SerializedName("orderStatusId")
    private String orderStatusId;

    @SerializedName("displayDate")
    private String displayDate;

    /**
     * The money fields are boxed Doubles, so each is null when absent. Nothing here checks that
     * subTotal, tax, shipping, voucher and referral amounts add up to grandTotal.
     */
    @SerializedName("subTotal")
    private Double subTotal;

    @SerializedName("tax")
    private Double tax;

    @SerializedName("shippingCost")
    private Double shippingCost;

    @SerializedName("shippingMethod")
    private String shippingMethod;

    @SerializedName("voucher")
    private String voucher;

    @SerializedName("voucherAmount")
    private Double voucherAmount;

    @SerializedName("referralReward")
    private Double referralReward;

    @SerializedName("grandTotal")
    private Double grandTotal;

    @SerializedName("shippingAddress")
    private ShippingAddress shippingAddress;

    /**
     * Null when the JSON has no orders key, and an empty list when the JSON holds an empty array.
     */
    @SerializedName("orders")
    private List<OrderHistoryOrder> orders;

    public String getOrderId() {
        return orderId;
    }

    public String getOrderStatusId() {
        return orderStatusId;
    }

    public String getDisplayDate() {
        return displayDate;
    }

    public Double getSubTotal() {
        return subTotal;
    }

    public Double getTax() {
        return tax;
    }

    public Double getShippingCost() {
        return shippingCost;
    }

    public String getShippingMethod() {
        return shippingMethod;
    }

    public String getVoucher() {
        return voucher;
    }

    public Double getVoucherAmount() {
        return voucherAmount;
    }

    public Double getReferralReward() {
        return referralReward;
    }

    public Double getGrandTotal() {
        return grandTotal;
    }

    public ShippingAddress getShippingAddress() {
        return shippingAddress;
    }

    public List<OrderHistoryOrder> getOrders() {
        return orders;
    }
}

/*
 * Body for pricing a cart. It names the order and market, optional voucher and referral codes, the
 * chosen shipping and shipping type, the delivery address id and a list of line items. Every value
 * is set through a setter, and Gson writes the object out as JSON.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import ai.ixritra.aibooks.checkout.opencart.item.CartTotalRequestItem;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class GetCartTotalRequest {

    @SerializedName("key")
    private String key;

    @SerializedName("env")
    private String env;

    @SerializedName("email")
    private String email;

    @SerializedName("orderId")
    private int orderId;

    @SerializedName("marketId")
    private int marketId;

    /**
     * Voucher and referral code are plain strings. Under Gson's defaults, leaving either one null
     * keeps its key out of the request.
     */
    @SerializedName("voucher")
    private String voucher;

    @SerializedName("referralCode")
    private String referralCode;

    @SerializedName("shipping")
    private String shipping;

    @SerializedName("shippingType")
    private String shippingType;

    /**
     * addressId and the other ints have no unset state, so a request built before an address is
     * chosen sends 0.
     */
    @SerializedName("addressId")
    private int addressId;

    @SerializedName("items")
    private List<CartTotalRequestItem> items;

    public void setKey(String key) {
        this.key = key;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setMarketId(int marketId) {
        this.marketId = marketId;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public void setShipping(String shipping) {
        this.shipping = shipping;
    }

    public void setShippingType(String shippingType) {
        this.shippingType = shippingType;
    }

    public void setAddressId(int addressId) {
        this.addressId = addressId;
    }

    /**
     * The list is stored as passed, not copied, so any later change the caller makes to it shows
     * up when the request is serialized.
     */
    public void setItems(List<CartTotalRequestItem> items) {
        this.items = items;
    }
}

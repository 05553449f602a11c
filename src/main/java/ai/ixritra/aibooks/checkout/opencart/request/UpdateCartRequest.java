/*
 * Write-only request body that sends the whole checkout state of a cart: identity and market
 * context, shipping choice, delivery address, payment code, discount codes and the list of items.
 * Nested AddressMeta and CartTotalRequestItem objects are serialized inside it under their own
 * keys. Only setters exist, so callers build it field by field before serialization.
 */
package ai.ixritra.aibooks.checkout.opencart.request;

import ai.ixritra.aibooks.checkout.opencart.item.AddressMeta;
import ai.ixritra.aibooks.checkout.opencart.item.CartTotalRequestItem;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class UpdateCartRequest {

    @SerializedName("key")
    private String key;

    @SerializedName("env")
    private String env;

    @SerializedName("email")
    private String email;

    @SerializedName("language")
    private String language;

    @SerializedName("marketId")
    private int marketId;

    /**
     * orderId is an int; if unset, it is sent as 0.
     */
    @SerializedName("orderId")
    private int orderId;

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("shipping")
    private String shipping;

    @SerializedName("shippingType")
    private String shippingType;

    /**
     * The address can be given as addressId, as addressMeta, or both; the class itself enforces
     * neither, and an unset addressId still goes out as 0.
     */
    @SerializedName("addressId")
    private int addressId;

    @SerializedName("addressMeta")
    private AddressMeta addressMeta;

    @SerializedName("paymentCode")
    private String paymentCode;

    @SerializedName("voucher")
    private String voucher;

    @SerializedName("referralCode")
    private String referralCode;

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

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMarketId(int marketId) {
        this.marketId = marketId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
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

    public void setAddressMeta(AddressMeta addressMeta) {
        this.addressMeta = addressMeta;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    /**
     * Stores the list reference passed in, not a copy, so changing that list before serialization
     * changes what is sent.
     */
    public void setItems(List<CartTotalRequestItem> items) {
        this.items = items;
    }
}

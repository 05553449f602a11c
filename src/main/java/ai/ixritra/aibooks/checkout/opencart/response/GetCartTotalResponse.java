package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.checkout.opencart.item.CartTotalCartItem;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Totals returned for the current cart. Every number is boxed, so a key missing from the reply
 * reads as null, not 0. Unboxing it straight into a double throws NullPointerException.
 */
public class GetCartTotalResponse {

    /**
     * Integer rather than int, so a reply without "orderId" gives null, never a default 0.
     */
    @SerializedName("orderId")
    @Expose
    private Integer orderId;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("env")
    @Expose
    private String env;
    @SerializedName("shipping")
    @Expose
    private String shipping;
    @SerializedName("shippingType")
    @Expose
    private String shippingType;
    @SerializedName("voucher")
    @Expose
    private String voucher;
    /**
     * Present here but not in UpdateCartResponse, which carries paymentMethod instead; code shared
     * by the two must not assume either field.
     */
    @SerializedName("referralReward")
    @Expose
    private Double referralReward;
    /**
     * Amounts are kept as sent, with no rounding. Double sums drift: 0.1 + 0.2 gives
     * 0.30000000000000004, so round to cents before showing or comparing totals.
     */
    @SerializedName("cartSubTotal")
    @Expose
    private Double cartSubTotal;
    @SerializedName("extraPageTotal")
    @Expose
    private Double extraPageTotal;
    @SerializedName("shippingCostTotal")
    @Expose
    private Double shippingCostTotal;
    /**
     * Kept as sent; this class converts nothing between percent and fraction.
     */
    @SerializedName("taxRate")
    @Expose
    private Double taxRate;
    /**
     * Boxed Boolean, so a missing key yields null, and writing if (getTaxShipping()) then throws.
     */
    @SerializedName("taxShipping")
    @Expose
    private Boolean taxShipping;
    @SerializedName("taxTotal")
    @Expose
    private Double taxTotal;
    /**
     * A string, unlike the numeric couponTotal beside it, so it cannot be summed without parsing.
     */
    @SerializedName("discount")
    @Expose
    private String discount;
    @SerializedName("couponTotal")
    @Expose
    private Double couponTotal;
    @SerializedName("cartTotal")
    @Expose
    private Double cartTotal;
    @SerializedName("grandTotal")
    @Expose
    private Double grandTotal;
    /**
     * Gson runs this initializer through the implicit no-arg constructor. A reply without "items"
     * therefore gives an empty list, but an explicit "items": null still replaces it with null.
     */
    @SerializedName("items")
    @Expose
    private List<CartTotalCartItem> items = new ArrayList<>();

    /**
     * Get order's id
     * @return order's id
     */
    public Integer getOrderId() {
        return orderId;
    }

    /**
     * Set order's id
     * @param orderId order's id
     */
    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    /**
     * Get order's email
     * @return order's email
     */
    public String getEmail() {
        return email;
    }

    /**
     * Set order's email
     * @param email order's email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Get order's env
     * @return order's env
     */
    public String getEnv() {
        return env;
    }

    /**
     * Set order's env
     * @param env order's env
     */
    public void setEnv(String env) {
        this.env = env;
    }

    /**
     * Get order's shipping
     * @return order's shipping
     */
    public String getShipping() {
        return shipping;
    }

    /**
     * Set order's shipping
     * @param shipping order's shipping
     */
    public void setShipping(String shipping) {
        this.shipping = shipping;
    }

    /**
     * Get order's shippingType
     * @return order's shippingType
     */
    public String getShippingType() {
        return shippingType;
    }

    /**
     * Set order's shippingType
     * @param shippingType order's shippingType
     */
    public void setShippingType(String shippingType) {
        this.shippingType = shippingType;
    }

    /**
     * Get order's voucher
     * @return order's voucher
     */
    public String getVoucher() {
        return voucher;
    }

    /**
     * Set order's voucher
     * @param voucher order's voucher
     */
    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    /**
     * Get order's referral reward
     * @return order's referralReward
     */
    public Double getReferralReward() {
        return referralReward;
    }

    /**
     * Set order's referral reward
     * @param referralReward order's referralReward
     */
    public void setReferralReward(Double referralReward) {
        this.referralReward = referralReward;
    }

    /**
     * Get order's cart subtotal
     * @return order's cartSubTotal
     */
    public Double getCartSubTotal() {
        return cartSubTotal;
    }

    /**
     * Set order's cart subtotal
     * @param cartSubTotal order's cartSubTotal
     */
    public void setCartSubTotal(Double cartSubTotal) {
        this.cartSubTotal = cartSubTotal;
    }

    /**
     * Get order's extra page total
     * @return order's extraPageTotal
     */
    public Double getExtraPageTotal() {
        return extraPageTotal;
    }

    /**
     * Set order's extra page total
     * @param extraPageTotal order's extraPageTotal
     */
    public void setExtraPageTotal(Double extraPageTotal) {
        this.extraPageTotal = extraPageTotal;
    }

    /**
     * Get order's shipping cost total
     * @return order's shippingCostTotal
     */
    public Double getShippingCostTotal() {
        return shippingCostTotal;
    }

    /**
     * Set order's shipping cost total
     * @param shippingCostTotal order's shippingCostTotal
     */
    public void setShippingCostTotal(Double shippingCostTotal) {
        this.shippingCostTotal = shippingCostTotal;
    }

    /**
     * Get order's tax rate
     * @return order's taxRate
     */
    public Double getTaxRate() {
        return taxRate;
    }

    /**
     * Set order's tax rate
     * @param taxRate order's taxRate
     */
    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Get order's tax shipping
     * @return order's taxShipping
     */
    public Boolean getTaxShipping() {
        return taxShipping;
    }

    /**
     * Set order's tax shipping
     * @param taxShipping order's taxShipping
     */
    public void setTaxShipping(Boolean taxShipping) {
        this.taxShipping = taxShipping;
    }

    /**
     * Get order's tax total
     * @return order's taxTotal
     */
    public Double getTaxTotal() {
        return taxTotal;
    }

    /**
     * Set order's tax total
     * @param taxTotal order's taxTotal
     */
    public void setTaxTotal(Double taxTotal) {
        this.taxTotal = taxTotal;
    }

    /**
     * Get order's discount
     * @return order's discount
     */
    public String getDiscount() {
        return discount;
    }

    /**
     * Set order's discount
     * @param discount order's discount
     */
    public void setDiscount(String discount) {
        this.discount = discount;
    }

    /**
     * Get order's coupon total
     * @return order's couponTotal
     */
    public Double getCouponTotal() {
        return couponTotal;
    }

    /**
     * Set order's coupon total
     * @param couponTotal order's couponTotal
     */
    public void setCouponTotal(Double couponTotal) {
        this.couponTotal = couponTotal;
    }

    /**
     * Get order's cart total
     * @return order's cartTotal
     */
    public Double getCartTotal() {
        return cartTotal;
    }

    /**
     * Set order's cart total
     * @param cartTotal order's cartTotal
     */
    public void setCartTotal(Double cartTotal) {
        this.cartTotal = cartTotal;
    }

    /**
     * Get order's grand total
     * @return order's grandTotal
     */
    public Double getGrandTotal() {
        return grandTotal;
    }

    /**
     * Set order's grand total
     * @param grandTotal order's grandTotal
     */
    public void setGrandTotal(Double grandTotal) {
        this.grandTotal = grandTotal;
    }

    /**
     * Get order's items
     * @return order's items
     */
    public List<CartTotalCartItem> getItems() {
        // Returns the live list, so a caller that adds or removes items changes this response.
        return items;
    }

    /**
     * Set order's items
     * @param items order's items
     */
    public void setItems(List<CartTotalCartItem> items) {
        // Stores the given list itself; later changes the caller makes to it show up here.
        this.items = items;
    }

}

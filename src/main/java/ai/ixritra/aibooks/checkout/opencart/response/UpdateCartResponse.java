package ai.ixritra.aibooks.checkout.opencart.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Cart totals returned after an update. It uses the same keys as GetCartTotalResponse, but adds
 * paymentMethod and has no referralReward or items list. The two types therefore cannot stand in
 * for each other when read.
 */
public class UpdateCartResponse {

    /**
     * Integer, so a reply without "orderId" gives null rather than 0.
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
    /**
     * "shipping" and "shippingType" are both free strings; neither value is checked here.
     */
    @SerializedName("shipping")
    @Expose
    private String shipping;
    @SerializedName("shippingType")
    @Expose
    private String shippingType;
    /**
     * Voucher text as sent; an absent key gives null, not an empty string.
     */
    @SerializedName("voucher")
    @Expose
    private String voucher;
    /**
     * Only this response carries paymentMethod; a reply without it leaves the getter returning
     * null.
     */
    @SerializedName("paymentMethod")
    @Expose
    private String paymentMethod;
    /**
     * All amounts are boxed Double and are null when the reply leaves a key out. Unboxing one into
     * a double then throws NullPointerException.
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
     * The rate is kept as sent; this class converts nothing between percent and fraction.
     */
    @SerializedName("taxRate")
    @Expose
    private Double taxRate;
    /**
     * A missing "taxShipping" key leaves null, so test it with Boolean.TRUE.equals rather than
     * unboxing.
     */
    @SerializedName("taxShipping")
    @Expose
    private Boolean taxShipping;
    @SerializedName("taxTotal")
    @Expose
    private Double taxTotal;
    /**
     * Text, not a number, unlike couponTotal; parse it before any arithmetic.
     */
    @SerializedName("discount")
    @Expose
    private String discount;
    @SerializedName("couponTotal")
    @Expose
    private Double couponTotal;
    /**
     * cartTotal and grandTotal are stored separately as sent; nothing here recomputes one from the
     * other or from the parts above.
     */
    @SerializedName("cartTotal")
    @Expose
    private Double cartTotal;
    /**
     * Double sums drift: 0.1 + 0.2 gives 0.30000000000000004, so round to cents before comparing
     * or showing totals.
     */
    @SerializedName("grandTotal")
    @Expose
    private Double grandTotal;

    /**
     * Get update cart response's order id
     * @return update cart response's order id
     */
    public Integer getOrderId() {
        return orderId;
    }

    /**
     * Set update cart response's order id
     * @param orderId update cart response's order id
     */
    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    /**
     * Get update cart response's email
     * @return update cart response's email
     */
    public String getEmail() {
        return email;
    }

    /**
     * Set update cart response's email
     * @param email update cart response's email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Get update cart response's env
     * @return update cart response's env
     */
    public String getEnv() {
        return env;
    }

    /**
     * Set update cart response's env
     * @param env update cart response's env
     */
    public void setEnv(String env) {
        this.env = env;
    }

    /**
     * Get update cart response's shipping
     * @return update cart response's shipping
     */
    public String getShipping() {
        return shipping;
    }

    /**
     * Set update cart response's shipping
     * @param shipping update cart response's shipping
     */
    public void setShipping(String shipping) {
        this.shipping = shipping;
    }

    /**
     * Get update cart response's shippingType
     * @return update cart response's shippingType
     */
    public String getShippingType() {
        return shippingType;
    }

    /**
     * Set update cart response's shippingType
     * @param shippingType update cart response's shippingType
     */
    public void setShippingType(String shippingType) {
        this.shippingType = shippingType;
    }

    /**
     * Get update cart response's voucher
     * @return update cart response's voucher
     */
    public String getVoucher() {
        return voucher;
    }

    /**
     * Set update cart response's voucher
     * @param voucher update cart response's voucher
     */
    public void setVoucher(String voucher) {
        this.voucher = voucher;
    }

    /**
     * Get update cart response's payment method
     * @return update cart response's paymentMethod
     */
    public String getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Set update cart response's payment method
     * @param paymentMethod update cart response's paymentMethod
     */
    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    /**
     * Get update cart response's cart subtotal
     * @return update cart response's cartSubTotal
     */
    public Double getCartSubTotal() {
        return cartSubTotal;
    }

    /**
     * Set update cart response's cart subtotal
     * @param cartSubTotal update cart response's cartSubTotal
     */
    public void setCartSubTotal(Double cartSubTotal) {
        this.cartSubTotal = cartSubTotal;
    }

    /**
     * Get update cart response's extra page total
     * @return update cart response's extraPageTotal
     */
    public Double getExtraPageTotal() {
        return extraPageTotal;
    }

    /**
     * Set update cart response's extra page total
     * @param extraPageTotal update cart response's extraPageTotal
     */
    public void setExtraPageTotal(Double extraPageTotal) {
        this.extraPageTotal = extraPageTotal;
    }

    /**
     * Get update cart response's shipping cost total
     * @return update cart response's shippingCostTotal
     */
    public Double getShippingCostTotal() {
        return shippingCostTotal;
    }

    /**
     * Set update cart response's shipping cost total
     * @param shippingCostTotal update cart response's shippingCostTotal
     */
    public void setShippingCostTotal(Double shippingCostTotal) {
        this.shippingCostTotal = shippingCostTotal;
    }

    /**
     * Get update cart response's tax rate
     * @return update cart response's taxRate
     */
    public Double getTaxRate() {
        return taxRate;
    }

    /**
     * Set update cart response's tax rate
     * @param taxRate update cart response's taxRate
     */
    public void setTaxRate(Double taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * Get update cart response's tax shipping
     * @return update cart response's taxShipping
     */
    public Boolean getTaxShipping() {
        return taxShipping;
    }

    /**
     * Set update cart response's tax shipping
     * @param taxShipping update cart response's taxShipping
     */
    public void setTaxShipping(Boolean taxShipping) {
        this.taxShipping = taxShipping;
    }

    /**
     * Get update cart response's tax total
     * @return update cart response's taxTotal
     */
    public Double getTaxTotal() {
        return taxTotal;
    }

    /**
     * Set update cart response's tax total
     * @param taxTotal update cart response's taxTotal
     */
    public void setTaxTotal(Double taxTotal) {
        this.taxTotal = taxTotal;
    }

    /**
     * Get update cart response's discount
     * @return update cart response's discount
     */
    public String getDiscount() {
        return discount;
    }

    /**
     * Set update cart response's discount
     * @param discount update cart response's discount
     */
    public void setDiscount(String discount) {
        this.discount = discount;
    }

    /**
     * Get update cart response's coupon total
     * @return update cart response's couponTotal
     */
    public Double getCouponTotal() {
        return couponTotal;
    }

    /**
     * Set update cart response's coupon total
     * @param couponTotal update cart response's couponTotal
     */
    public void setCouponTotal(Double couponTotal) {
        this.couponTotal = couponTotal;
    }

    /**
     * Get update cart response's cart total
     * @return update cart response's cartTotal
     */
    public Double getCartTotal() {
        return cartTotal;
    }

    /**
     * Set update cart response's cart total
     * @param cartTotal update cart response's cartTotal
     */
    public void setCartTotal(Double cartTotal) {
        this.cartTotal = cartTotal;
    }

    /**
     * Get update cart response's grand total
     * @return update cart response's grandTotal
     */
    public Double getGrandTotal() {
        return grandTotal;
    }

    /**
     * Set update cart response's grand total
     * @param grandTotal update cart response's grandTotal
     */
    public void setGrandTotal(Double grandTotal) {
        this.grandTotal = grandTotal;
    }

}

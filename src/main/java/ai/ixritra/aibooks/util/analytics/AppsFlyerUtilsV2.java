/*
 * Turns app actions such as login, sign-up, category and product views, cart changes, checkout
 * start and purchase into AppsFlyer events. Each static method builds a fresh map of af_* keys and
 * passes it to AppsFlyerLib.getInstance().logEvent with the caller's Context. The methods share no
 * state beyond the SDK singleton and the currency code, which ProductUtils supplies on each call.
 * Each method first logs its inputs to Logcat and wraps all of its work in a try/catch that prints
 * and swallows any exception, so a malformed cart item never reaches the caller. Cart-based
 * methods count units as getQuantity() times getAmount().
 */
package ai.ixritra.aibooks.util.analytics;

import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerUtilsV2 {

    /**
     * Logcat tag used by every Log.i call in this class.
     */
    private static final String TAG = "AppsFlyerUtilsV2";

    private static final boolean ENABLE_EVENTS = true;

    /**
     * Sends af_login with the sign-in method string exactly as given; a null method is stored as a
     * null map value, which HashMap permits.
     */
    public static void trackLoginEvent(Context context, String method) {
        try {
            Log.i(TAG, "trackLoginEvent: method = " + method);
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_login_method", method);
            AppsFlyerLib.getInstance().logEvent(context, "af_login", eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same shape as trackLoginEvent, but reports af_complete_registration under the
     * af_registration_method key.
     */
    public static void trackSignUpEvent(Context context, String method) {
        try {
            Log.i(TAG, "trackSignUpEvent: method = " + method);
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_registration_method", method);
            AppsFlyerLib.getInstance().logEvent(context, "af_complete_registration", eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a category list view; the category string goes under af_content_type, the same key
     * the product events fill from ProductUtils.getCategoryName.
     */
    public static void trackSelectCategoryEvent(Context context, String category) {
        try {
            Log.i(TAG, "trackSelectCategoryEvent: category = " + category);
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_content_type", category);
            AppsFlyerLib.getInstance().logEvent(context, "af_list_view", eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a product detail view, priced at the first entry of the product's price list.
     */
    public static void trackSelectItemEvent(Context context, Product product) {
        try {
            Log.i(TAG, "trackSelectItemEvent: product sku = " + product.getSku()
                    + " category = " + ProductUtils.getCategoryName(product));
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_content", product.getName());
            eventValue.put("af_content_id", product.getSku());
            eventValue.put("af_content_type", ProductUtils.getCategoryName(product));
            // The currency comes from ProductUtils at call time, not from the product itself.
            eventValue.put("af_currency", ProductUtils.getCurrency().getCode());
            // get(0) throws on an empty price list, and the catch below then drops the whole
            // event. The price object is stored as returned, without conversion to double.
            eventValue.put("af_price", product.getPayment().getPrices().get(0).getPrice());
            AppsFlyerLib.getInstance().logEvent(context, "af_content_view", eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports one cart line, with both price and quantity scaled by getQuantity() times
     * getAmount().
     */
    public static void trackAddToCartEvent(Context context, ShoppingCartItem shoppingCartItem) {
        try {
            Product product = shoppingCartItem.getPrintProject().getProduct();
            String currency = ProductUtils.getCurrency().getCode();
            // Line total: quantity 2, amount 3 and a cart price of 10.0 give 2 * 3 * 10.0 = 60.0,
            // and the unit count on the next line becomes 6.
            double price = shoppingCartItem.getQuantity() * shoppingCartItem.getAmount() * shoppingCartItem.getOcCartItem().getPrice();
            int quantity = shoppingCartItem.getQuantity() * shoppingCartItem.getAmount();
            Log.i(TAG, "trackAddToCartEvent: sku = " + product.getSku()
                    + " category = " + ProductUtils.getCategoryName(product)
                    + " currency = " + currency
                    + " price = " + price
                    + " quantity = " + quantity);
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_content", product.getName());
            eventValue.put("af_content_id", product.getSku());
            eventValue.put("af_content_type", ProductUtils.getCategoryName(product));
            // Reads the currency through the getter again rather than reusing the local currency,
            // so both values come from the same source.
            eventValue.put("af_currency", ProductUtils.getCurrency().getCode());
            eventValue.put("af_price", price);
            eventValue.put("af_quantity", quantity);
            AppsFlyerLib.getInstance().logEvent(context, "af_add_to_cart", eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the event name remove_from_cart, which lacks the af_ prefix, and sends only SKU and
     * category, with no price or quantity.
     */
    public static void trackRemoveFromCartEvent(Context context, ShoppingCartItem shoppingCartItem) {
        try {
            Product product = shoppingCartItem.getPrintProject().getProduct();
            Log.i(TAG, "trackRemoveFromCartEvent: sku = " + product.getSku()
                    + " category = " + ProductUtils.getCategoryName(product));
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_content_id", product.getSku());
            eventValue.put("af_content_type", ProductUtils.getCategoryName(product));
            AppsFlyerLib.getInstance().logEvent(context, "remove_from_cart", eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills three parallel arrays indexed by cart position, so contentIds[i], contentTypes[i] and
     * quantities[i] all describe the same line.
     */
    public static void trackInitiateCheckoutEvent(Context context, List<ShoppingCartItem> shoppingCartItems) {
        try {
            Log.i(TAG, "trackInitiateCheckoutEvent:");
            // Running sum of cart price times units over every line; an empty list leaves it at 0
            // and sends empty arrays.
            double checkoutValue = 0;
            final String[] contentIds = new String[shoppingCartItems.size()];
            final String[] contentTypes = new String[shoppingCartItems.size()];
            final int[] quantities = new int[shoppingCartItems.size()];
            for (int i = 0; i < shoppingCartItems.size(); i++) {
                ShoppingCartItem shoppingCartItem = shoppingCartItems.get(i);
                Product product = shoppingCartItem.getPrintProject().getProduct();
                int quantity = shoppingCartItem.getQuantity() * shoppingCartItem.getAmount();
                // Two lines of 1 unit at 10.0 and 3 units at 5.0 sum to 10.0 + 15.0 = 25.0.
                checkoutValue += (shoppingCartItem.getOcCartItem().getPrice() * quantity);
                Log.i(TAG, "trackInitiateCheckoutEvent: item sku = " + product.getSku()
                        + " category = " + ProductUtils.getCategoryName(product));
                contentIds[i] = product.getSku();
                contentTypes[i] = ProductUtils.getCategoryName(product);
                quantities[i] = quantity;
            }
            Log.i(TAG, "trackInitiateCheckoutEvent: price = " + checkoutValue);
            Log.i(TAG, "trackInitiateCheckoutEvent: skus = " + Arrays.toString(contentIds));
            Log.i(TAG, "trackInitiateCheckoutEvent: categories = " + Arrays.toString(contentTypes));
            Log.i(TAG, "trackInitiateCheckoutEvent: quantities = " + Arrays.toString(quantities));
            Map<String, Object> eventValue = new HashMap<>();
            eventValue.put("af_price", checkoutValue);
            // The arrays themselves are placed in the map as values, one entry per cart line.
            eventValue.put("af_content_id", contentIds);
            eventValue.put("af_content_type", contentTypes);
            eventValue.put("af_currency", ProductUtils.getCurrency().getCode());
            eventValue.put("af_quantity", quantities);
            AppsFlyerLib.getInstance().logEvent(context, "af_initiated_checkout", eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a completed order. The price sent is the caller's checkoutTotalAmount, not a sum
     * over the items, and cart prices are not read here.
     */
    public static void trackPurchaseEvent(Context context, String orderId, List<ShoppingCartItem> shoppingCartItems, double checkoutTotalAmount) {
        try {
            Log.i(TAG, "trackPurchaseEvent:");
            final String[] contents = new String[shoppingCartItems.size()];
            final String[] contentIds = new String[shoppingCartItems.size()];
            final String[] contentTypes = new String[shoppingCartItems.size()];
            final int[] quantities = new int[shoppingCartItems.size()];
            for (int i = 0; i < shoppingCartItems.size(); i++) {
                ShoppingCartItem shoppingCartItem = shoppingCartItems.get(i);
                Product product = shoppingCartItem.getPrintProject().getProduct();
                // Units per line, computed the same way as in the checkout method, so both events
                // report matching quantity arrays for the same cart.
                int quantity = shoppingCartItem.getQuantity() * shoppingCartItem.getAmount();
                Log.i(TAG, "trackPurchaseEvent: item sku = " + product.getSku()
                        + " category = " + ProductUtils.getCategoryName(product)
                        + " quantity = " + quantity);
                contents[i] = product.getName();
                contentIds[i] = product.getSku();
                contentTypes[i] = ProductUtils.getCategoryName(product);
                quantities[i] = quantity;
            }
            Log.i(TAG, "trackPurchaseEvent: price = " + checkoutTotalAmount);
            Log.i(TAG, "trackPurchaseEvent: products = " + Arrays.toString(contents));
            Log.i(TAG, "trackPurchaseEvent: skus = " + Arrays.toString(contentIds));
            Log.i(TAG, "trackPurchaseEvent: categories = " + Arrays.toString(contentTypes));
            Log.i(TAG, "trackPurchaseEvent: quantities = " + Arrays.toString(quantities));

            Map<String, Object> eventValue = new HashMap<>();
            // The order id is sent twice, as af_order_id and af_receipt_id, and the total twice,
            // as af_price and af_revenue.
            eventValue.put("af_order_id", orderId);
            eventValue.put("af_price", checkoutTotalAmount);
            eventValue.put("af_content", contents);
            eventValue.put("af_content_id", contentIds);
            eventValue.put("af_content_type", contentTypes);
            eventValue.put("af_currency", ProductUtils.getCurrency().getCode());
            eventValue.put("af_quantity", quantities);
            eventValue.put("af_receipt_id", orderId);
            eventValue.put("af_revenue", checkoutTotalAmount);
            AppsFlyerLib.getInstance().logEvent(context, "af_purchase", eventValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

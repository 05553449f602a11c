/*
 * Reports product views, cart additions, checkout start, payment entry and purchases to the
 * Facebook App Events SDK. Each method fills a Bundle with the currency, content type "product"
 * and a content id, and creates a new AppEventsLogger for the given Context. Values come from cart
 * price times quantity times amount, summed over the lines when a list is given. The content id is
 * a bare SKU for a single line and a Gson JSON array of SKUs otherwise. Every method except
 * logAddPaymentInfoEvent catches and prints any exception.
 */
package ai.ixritra.aibooks.util.analytics;

import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Price;
import ai.ixritra.aibooks.products.item.Product;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

public class FacebookEventsUtils {

    private static final String TAG = "FacebookEventsUtils";

    /**
     * Sends a viewed-content event valued at the first price. When the price list is empty nothing
     * is sent, although the log line and the bundle are still built.
     */
    public static void logViewContentEvent(Context context, Product product) {
        try {
            Log.i(TAG, "logViewContentEvent: product sku = " + product.getSku()
                    + " name = " + product.getName());
            Bundle bundle = new Bundle();
            bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, ProductUtils.getCurrency().getCode());
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, product.getSku());
            List<Price> prices = product.getPayment().getPrices();
            if (prices.size() > 0) {
                AppEventsLogger.newLogger(context).logEvent(
                        AppEventsConstants.EVENT_NAME_VIEWED_CONTENT,
                        prices.get(0).getPrice().doubleValue(),
                        bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The event value is quantity times amount times cart price; for example, 1 × 2 × 15.0 = 30.0.
     */
    public static void logAddToCartEvent(Context context, ShoppingCartItem shoppingCartItem) {
        try {
            Product product = shoppingCartItem.getPrintProject().getProduct();
            double price = shoppingCartItem.getQuantity() * shoppingCartItem.getAmount() * shoppingCartItem.getOcCartItem().getPrice();
            Log.i(TAG, "logAddToCartEvent: product sku = " + product.getSku()
                    + " price = " + price);
            Bundle bundle = new Bundle();
            bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, ProductUtils.getCurrency().getCode());
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, product.getSku());
            AppEventsLogger.newLogger(context).logEvent(
                    AppEventsConstants.EVENT_NAME_ADDED_TO_CART,
                    price,
                    bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an initiated-checkout event whose value is the summed line totals and whose content id
     * covers every SKU in the cart.
     */
    public static void logInitiateCheckoutEvent(Context context, List<ShoppingCartItem> shoppingCartItems) {
        try {
            String[] jsonArr = new String[shoppingCartItems.size()];
            double checkoutValue = 0;
            for (int i = 0; i < shoppingCartItems.size(); i++) {
                ShoppingCartItem shoppingCartItem = shoppingCartItems.get(i);
                Product product = shoppingCartItem.getPrintProject().getProduct();
                checkoutValue += shoppingCartItem.getQuantity() * shoppingCartItem.getAmount() * shoppingCartItem.getOcCartItem().getPrice();
                jsonArr[i] = product.getSku();
            }
            String contents;
            // One line sends its bare SKU. Any other count, including zero, sends a JSON array
            // string such as ["A","B"]; an empty cart gives [] with a value of 0.
            if (shoppingCartItems.size() == 1) {
                contents = shoppingCartItems.get(0).getPrintProject().getProduct().getSku();
            } else {
                contents = new Gson().toJson(jsonArr);
            }
            Log.i(TAG, "logInitiateCheckoutEvent: contents = " + contents);
            Log.i(TAG, "logInitiateCheckoutEvent: price = " + checkoutValue);
            Bundle bundle = new Bundle();
            bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, ProductUtils.getCurrency().getCode());
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contents);
            AppEventsLogger.newLogger(context).logEvent(
                    AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT,
                    checkoutValue,
                    bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no try/catch, so any exception from Bundle or the SDK reaches the caller. Success is
     * flagged as the string "1", and the value is whatever the caller passes.
     */
    public static void logAddPaymentInfoEvent(Context context, double checkoutValue) {
        Log.i(TAG, "logAddPaymentInfoEvent:");
        Bundle bundle = new Bundle();
        bundle.putString(AppEventsConstants.EVENT_PARAM_SUCCESS, "1");
        AppEventsLogger.newLogger(context).logEvent(
                AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO,
                checkoutValue,
                bundle);
    }

    /**
     * Follows the same summing and content-id rules as logInitiateCheckoutEvent, but sends through
     * logPurchase with the total as a BigDecimal.
     */
    public static void logPurchaseEvent(Context context, List<ShoppingCartItem> shoppingCartItems) {
        try {
            String[] jsonArr = new String[shoppingCartItems.size()];
            double purchaseValue = 0;
            for (int i = 0; i < shoppingCartItems.size(); i++) {
                ShoppingCartItem shoppingCartItem = shoppingCartItems.get(i);
                Product product = shoppingCartItem.getPrintProject().getProduct();
                purchaseValue += shoppingCartItem.getQuantity() * shoppingCartItem.getAmount() * shoppingCartItem.getOcCartItem().getPrice();
                jsonArr[i] = product.getSku();
            }
            String contents;
            if (shoppingCartItems.size() == 1) {
                contents = shoppingCartItems.get(0).getPrintProject().getProduct().getSku();
            } else {
                contents = new Gson().toJson(jsonArr);
            }
            Log.i(TAG, "logPurchaseEvent: contents = " + contents);
            Log.i(TAG, "logPurchaseEvent: price = " + purchaseValue);
            String currencyCode = ProductUtils.getCurrency().getCode();
            Bundle bundle = new Bundle();
            bundle.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currencyCode);
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
            bundle.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contents);
            // Currency.getInstance throws IllegalArgumentException for a code that is not an ISO
            // 4217 currency, and the catch then drops the event. BigDecimal.valueOf keeps the
            // double's string form, so 25.0 is sent as 25.0.
            AppEventsLogger.newLogger(context).logPurchase(
                    BigDecimal.valueOf(purchaseValue),
                    Currency.getInstance(currencyCode),
                    bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

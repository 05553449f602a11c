/*
 * Turns sign-in, cart, checkout and selection actions into Firebase Analytics events through
 * static helpers. Call getInstance with a Context first: it creates the shared FirebaseAnalytics
 * handle, and until that happens each log method still builds its Bundle and writes to Logcat but
 * sends nothing. The cart methods share one pattern. Each ShoppingCartItem becomes an item Bundle
 * holding the product's sku, name, category, unit price and a quantity of getQuantity() times
 * getAmount(), and these go into the ITEMS array of the event Bundle with the currency code from
 * ProductUtils. Every method is gated by ENABLE_FIREBASE_ANALYTICS and prints, rather than
 * rethrows, what it catches.
 */
package ai.ixritra.aibooks.util.analytics;

import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Product;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

public class UserDataAnalyticsUtilsV2 {
    /**
     * Shared handle for all methods. It stays null until getInstance succeeds, and each log method
     * checks it before sending, so calls made before initialization are dropped quietly.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Master switch, currently true. When false, every method, getInstance included, returns
     * without building, logging or sending anything. It is static and not final, so it can be
     * changed at runtime.
     */
    private static boolean ENABLE_FIREBASE_ANALYTICS = true;

    // event names
    public static String EVENT_LOGIN_FACEBOOK = "login_facebook";
    /**
     * These custom names, like the rest of the EVENT_* strings, are public static and not final.
     * Any of them can be passed to logEvent(String), which sends it with an empty parameter
     * Bundle.
     */
    public static String EVENT_LOGIN_GOOGLE = "login_google";
    public static String EVENT_LOGIN_EMAIL = "login_email";

    public static String EVENT_LOGIN_PHOTOS_FACEBOOK = "login_photos_facebook";
    public static String EVENT_LOGIN_PHOTOS_INSTAGRAM = "login_photos_instagram";
    public static String EVENT_LOGIN_PHOTOS_GOOGLE = "login_photos_google";
    public static String EVENT_LOGIN_PHOTOS_DROPBOX = "login_photos_dropbox";

    public static String EVENT_DOWNLOAD_PHOTO_FACEBOOK = "download_photo_facebook";
    public static String EVENT_DOWNLOAD_PHOTO_INSTAGRAM = "download_photo_instagram";
    public static String EVENT_DOWNLOAD_PHOTO_GOOGLE = "download_photo_google";
    public static String EVENT_DOWNLOAD_PHOTO_DROPBOX = "download_photo_dropbox";

    public static String EVENT_IXRITRA_CREATED_AUTO = "ixritra_created_auto";
    public static String EVENT_IXRITRA_CREATED_MANUAL = "ixritra_created_manual";
    public static String EVENT_ADD_AUTO_IXRITRA_TO_CART = "ixritra_created_auto_added_to_cart";
    public static String EVENT_ADD_MANUAL_IXRITRA_TO_CART = "ixritra_created_manual_added_to_cart";

    /**
     * Logcat tag for every message here: the class's simple name.
     */
    private static String TAG = UserDataAnalyticsUtilsV2.class.getSimpleName();

    /**
     * Returns nothing despite its name; it only creates the shared handle lazily. Once the handle
     * exists, later calls keep it, even if they pass a different Context. Only Exception is
     * caught, and on failure the handle stays null, so the log methods keep sending nothing until
     * a later call succeeds.
     */
    public static void getInstance(Context context) {
        if (ENABLE_FIREBASE_ANALYTICS) {
            try {
                if (mFirebaseAnalytics == null) {
                    Log.i(TAG, "getInstance: FIREBASE context: "+context);
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // sign in

    public static void logLoginEvent(String method) {
        // Sends the standard LOGIN event with one "method" parameter set to the caller's string.
        // The value is passed through unchecked, and a null method is stored as is.
        if(ENABLE_FIREBASE_ANALYTICS) {
            try {
                Log.i(TAG, "logLoginEvent: method: " + method);
                Bundle data = new Bundle();
                data.putString("method", method);
                // The Bundle is already built by this point, so without getInstance the only trace
                // of the event is the Logcat line above.
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, data);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same shape as logLoginEvent, but it sends the standard SIGN_UP event.
     */
    public static void logSignUpEvent(String method) {
        if(ENABLE_FIREBASE_ANALYTICS) {
            try {
                Log.i(TAG, "logSignUpEvent: method: " + method);
                Bundle data = new Bundle();
                data.putString("method", method);
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, data);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends ADD_TO_CART for one cart line, with orderId as TRANSACTION_ID. Example: getQuantity 2,
     * getAmount 3 and a unit price of 4.5 give an item QUANTITY of 6 and an event VALUE of 27.0,
     * while the item's PRICE stays 4.5. A null item, print project, product or cart item throws
     * inside the try and is swallowed, so no event is sent.
     */
    public static void logAddToCartEvent(String orderId, ShoppingCartItem item) {
        if(ENABLE_FIREBASE_ANALYTICS) {
            try {
                Product p = item.getPrintProject().getProduct();
                String currency = ProductUtils.getCurrency().getCode();
                // The two counts multiply as int first, and the unit price then turns the product
                // into a double. VALUE is therefore the line total, not the unit price.
                double price = item.getQuantity() * item.getAmount() * item.getOcCartItem().getPrice();
                // Combined count used for the item QUANTITY. It is the same int product that forms
                // the first part of price above.
                int quantity = item.getQuantity() * item.getAmount();

                Log.i(TAG, "logAddToCartEvent: orderId = " + orderId + " sku = " + p.getSku() + " category = " + ProductUtils.getCategoryName(p) + " currency = " + currency + " price = " + price);
                Bundle itemBundle = new Bundle();
                // sku is item id
                itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, p.getSku());
                // TODO check to see if this is the right place for item name
                itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, p.getName());
                itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ProductUtils.getCategoryName(p));
                // PRICE is the unit price from the cart item, so PRICE × QUANTITY equals the event
                // VALUE.
                itemBundle.putDouble(FirebaseAnalytics.Param.PRICE, item.getOcCartItem().getPrice());
                // putLong widens the int quantity; the value is unchanged.
                itemBundle.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
                Bundle data = new Bundle();
                data.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId);
                data.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                data.putDouble(FirebaseAnalytics.Param.VALUE, price);
                // ITEMS always holds exactly one Bundle here, because the event describes a single
                // cart line.
                data.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Bundle[]{itemBundle});
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, data);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirror of logAddToCartEvent that sends REMOVE_FROM_CART. VALUE and QUANTITY are computed the
     * same way and stay positive; the event name alone marks the removal.
     */
    public static void logRemoveFromCartEvent(String orderId, ShoppingCartItem item) {
        if(ENABLE_FIREBASE_ANALYTICS) {
            try {
                Product p = item.getPrintProject().getProduct();
                String currency = ProductUtils.getCurrency().getCode();
                // Same line total as in the add event. Example: 1 × 2 × 9.99 gives 19.98.
                double price = item.getQuantity() * item.getAmount() * item.getOcCartItem().getPrice();
                int quantity = item.getQuantity() * item.getAmount();

                Log.i(TAG, "logRemoveFromCartEvent: orderId = " + orderId + " sku = " + p.getSku() + " category = " + ProductUtils.getCategoryName(p) + " currency = " + currency + " price = " + price);
                Bundle itemBundle = new Bundle();
                // sku is item id
                itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, p.getSku());
                // TODO check to see if this is the right place for item name
                itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, p.getName());
                itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ProductUtils.getCategoryName(p));
                itemBundle.putDouble(FirebaseAnalytics.Param.PRICE, item.getOcCartItem().getPrice());
                itemBundle.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
                Bundle data = new Bundle();
                data.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId);
                data.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                data.putDouble(FirebaseAnalytics.Param.VALUE, price);
                data.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Bundle[]{itemBundle});
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.REMOVE_FROM_CART, data);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends PURCHASE for a whole order. VALUE and SHIPPING are the caller's totalAmmount and
     * shippingAmmount passed through as given, not recomputed from the items, so discounts or
     * taxes in the total are kept. COUPON is the caller's string, null included.
     */
    public static void logPurchaseEvent(String orderId, List<ShoppingCartItem> items, double shippingAmmount, double totalAmmount, String couponCodeStr) {
        if(ENABLE_FIREBASE_ANALYTICS) {
            try {
                // The currency is read before the items are walked, so a failure here stops the
                // event before any item is touched.
                String currency = ProductUtils.getCurrency().getCode();

                Log.i(TAG, "logPurchaseEvent: orderId = " + orderId + " currency = " + currency + " shipping = " + shippingAmmount + " price = " + totalAmmount + " coupon = " + couponCodeStr);

                // The array is sized to the list so that index i fills each slot. An empty list
                // sends an empty ITEMS array, and a null list throws and is swallowed.
                Bundle[] itemBundleArr = new Bundle[items.size()];

                for(int i= 0; i < items.size(); i++) {
                    ShoppingCartItem item = items.get(i);
                    Product p = item.getPrintProject().getProduct();
                    // Per-line count. This is the only place the method multiplies quantity by
                    // amount; purchase line values are never summed.
                    int quantity = item.getQuantity() * item.getAmount();
                    Log.i(TAG, "logPurchaseEvent: item sku = " + p.getSku() + " category = " + ProductUtils.getCategoryName(p));
                    Bundle itemBundle = new Bundle();
                    // sku is item id
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, p.getSku());
                    // TODO check to see if this is the right place for item name
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, p.getName());
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ProductUtils.getCategoryName(p));
                    itemBundle.putDouble(FirebaseAnalytics.Param.PRICE, item.getOcCartItem().getPrice());
                    itemBundle.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
                    // Each slot is filled in list order, so ITEMS keeps the cart's ordering.
                    itemBundleArr[i] = itemBundle;
                }


                Bundle data = new Bundle();
                data.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId);
                data.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                data.putDouble(FirebaseAnalytics.Param.SHIPPING, shippingAmmount);
                data.putDouble(FirebaseAnalytics.Param.VALUE, totalAmmount);
                // A null coupon is stored as a null entry rather than being left out.
                data.putString(FirebaseAnalytics.Param.COUPON, couponCodeStr);
                data.putParcelableArray(FirebaseAnalytics.Param.ITEMS, itemBundleArr);
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.PURCHASE, data);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends VIEW_CART with VALUE computed here from the items. orderId only reaches Logcat and is
     * not put into the Bundle.
     */
    public static void logViewCartEvent(String orderId, List<ShoppingCartItem> items) {
        if(ENABLE_FIREBASE_ANALYTICS) {
            try {
                Bundle[] itemBundleArr = new Bundle[items.size()];

                double cartTotal = 0;
                for (int i = 0; i < items.size(); i++) {
                    ShoppingCartItem item = items.get(i);
                    Product p = item.getPrintProject().getProduct();
                    int quantity = item.getQuantity() * item.getAmount();
                    // Running total of unit price × (quantity × amount). Example: one line at
                    // price 10 with counts 1 and 2, plus one line at price 5 with counts 3 and 1,
                    // gives 20 + 15 = 35.0. An empty list leaves it at 0.
                    cartTotal += item.getOcCartItem().getPrice()*quantity;
                    Log.i(TAG, "logViewCartEvent: item sku = " + p.getSku() + " category = " + ProductUtils.getCategoryName(p));
                    Bundle itemBundle = new Bundle();
                    // sku is item id
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, p.getSku());
                    // TODO check to see if this is the right place for item name
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, p.getName());
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ProductUtils.getCategoryName(p));
                    itemBundle.putDouble(FirebaseAnalytics.Param.PRICE, item.getOcCartItem().getPrice());
                    itemBundle.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
                    itemBundleArr[i] = itemBundle;
                }

                // The currency is read only after the loop, so an item that throws ends the method
                // before this lookup.
                String currency = ProductUtils.getCurrency().getCode();
                Log.i(TAG, "logViewCartEvent: orderId = " + orderId + " currency = " + currency + " price = " + cartTotal);
                Bundle data = new Bundle();
                data.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                data.putDouble(FirebaseAnalytics.Param.VALUE, cartTotal);
                data.putParcelableArray(FirebaseAnalytics.Param.ITEMS, itemBundleArr);
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_CART, data);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same computation as logViewCartEvent but sends BEGIN_CHECKOUT. Here too orderId appears only
     * in the Logcat line.
     */
    public static void logBeginCheckoutEvent(String orderId, List<ShoppingCartItem> items) {
        if(ENABLE_FIREBASE_ANALYTICS) {

            try {
                Bundle[] itemBundleArr = new Bundle[items.size()];

                double cartTotal = 0;
                for (int i = 0; i < items.size(); i++) {
                    ShoppingCartItem item = items.get(i);
                    Product p = item.getPrintProject().getProduct();
                    int quantity = item.getQuantity() * item.getAmount();
                    // Same total rule as in the view-cart event. With identical items, both events
                    // report the same VALUE.
                    cartTotal += item.getOcCartItem().getPrice()*quantity;
                    Log.i(TAG, "logBeginCheckoutEvent: item sku = " + p.getSku() + " category = " + ProductUtils.getCategoryName(p));
                    Bundle itemBundle = new Bundle();
                    // sku is item id
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, p.getSku());
                    // TODO check to see if this is the right place for item name
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, p.getName());
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ProductUtils.getCategoryName(p));
                    itemBundle.putDouble(FirebaseAnalytics.Param.PRICE, item.getOcCartItem().getPrice());
                    itemBundle.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
                    itemBundleArr[i] = itemBundle;
                }

                // Currency is fetched after the item loop, as in logViewCartEvent.
                String currency = ProductUtils.getCurrency().getCode();
                Log.i(TAG, "logBeginCheckoutEvent: orderId = " + orderId + " currency = " + currency + " price = " + cartTotal);
                Bundle data = new Bundle();
                data.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                data.putDouble(FirebaseAnalytics.Param.VALUE, cartTotal);
                data.putParcelableArray(FirebaseAnalytics.Param.ITEMS, itemBundleArr);
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, data);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends ADD_SHIPPING_INFO with the caller's shippingTier string, plus the same computed cart
     * total and ITEMS array as the view and checkout events.
     */
    public static void logAddShippingInfoEvent(String shippingTier, List<ShoppingCartItem> items) {
        if(ENABLE_FIREBASE_ANALYTICS) {

            try {
                Bundle[] itemBundleArr = new Bundle[items.size()];

                double cartTotal = 0;
                for (int i = 0; i < items.size(); i++) {
                    ShoppingCartItem item = items.get(i);
                    Product p = item.getPrintProject().getProduct();
                    int quantity = item.getQuantity() * item.getAmount();
                    // Shipping is not added. VALUE is the goods total only, computed as in
                    // logViewCartEvent.
                    cartTotal += item.getOcCartItem().getPrice()*quantity;
                    Log.i(TAG, "logAddShippingInfoEvent: item sku = " + p.getSku() + " category = " + ProductUtils.getCategoryName(p));
                    Bundle itemBundle = new Bundle();
                    // sku is item id
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, p.getSku());
                    // TODO check to see if this is the right place for item name
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, p.getName());
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ProductUtils.getCategoryName(p));
                    itemBundle.putDouble(FirebaseAnalytics.Param.PRICE, item.getOcCartItem().getPrice());
                    itemBundle.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
                    itemBundleArr[i] = itemBundle;
                }

                String currency = ProductUtils.getCurrency().getCode();
                Log.i(TAG, "logAddShippingInfoEvent: currency = " + currency + " price = " + cartTotal + " shippingTier = " + shippingTier);
                Bundle data = new Bundle();
                // The tier is stored as given, and a null tier becomes a null entry.
                data.putString(FirebaseAnalytics.Param.SHIPPING_TIER, shippingTier);
                data.putString(FirebaseAnalytics.Param.CURRENCY, currency);
                data.putDouble(FirebaseAnalytics.Param.VALUE, cartTotal);
                data.putParcelableArray(FirebaseAnalytics.Param.ITEMS, itemBundleArr);
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_SHIPPING_INFO, data);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends SELECT_PROMOTION with promoCode as PROMOTION_ID and the cart lines as ITEMS. It puts
     * no currency or value into the Bundle, so nothing is totalled.
     */
    public static void logSelectPromotionEvent(String promoCode, List<ShoppingCartItem> items) {
        if(ENABLE_FIREBASE_ANALYTICS) {

            try {
                Bundle[] itemBundleArr = new Bundle[items.size()];

                for (int i = 0; i < items.size(); i++) {
                    ShoppingCartItem item = items.get(i);
                    Product p = item.getPrintProject().getProduct();
                    // The quantity is computed for each item Bundle only; no sum uses it in this
                    // method.
                    int quantity = item.getQuantity() * item.getAmount();
                    Log.i(TAG, "logSelectPromotionEvent: item sku = " + p.getSku() + " category = " + ProductUtils.getCategoryName(p));
                    Bundle itemBundle = new Bundle();
                    // sku is item id
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_ID, p.getSku());
                    // TODO check to see if this is the right place for item name
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, p.getName());
                    itemBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, ProductUtils.getCategoryName(p));
                    itemBundle.putDouble(FirebaseAnalytics.Param.PRICE, item.getOcCartItem().getPrice());
                    itemBundle.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
                    itemBundleArr[i] = itemBundle;
                }

                Log.i(TAG, "logSelectPromotionEvent: promoCode = " + promoCode);
                Bundle data = new Bundle();
                // promoCode is sent unchanged; it is not checked against the cart or the products.
                data.putString(FirebaseAnalytics.Param.PROMOTION_ID, promoCode);
                data.putParcelableArray(FirebaseAnalytics.Param.ITEMS, itemBundleArr);
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_PROMOTION, data);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends SELECT_ITEM with the given string stored under ITEM_LIST_NAME. It does not use
     * ITEM_NAME and includes no ITEMS array.
     */
    public static void logSelectItemEvent(String itemName) {
        if(ENABLE_FIREBASE_ANALYTICS) {
            try {
                Log.i(TAG, "logSelectItemEvent: itemName = " + itemName);
                Bundle data = new Bundle();
                // The key is the item-list name, so reports group this value as a list name.
                data.putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, itemName);
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, data);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Two-argument overload: the same SELECT_ITEM event, with itemId also stored under
     * ITEM_LIST_ID.
     */
    public static void logSelectItemEvent(String itemId, String itemName) {
        if(ENABLE_FIREBASE_ANALYTICS) {
            try {
                Log.i(TAG, "logSelectItemEvent: itemId = " + itemId + " itemName = " + itemName);
                Bundle data = new Bundle();
                data.putString(FirebaseAnalytics.Param.ITEM_LIST_ID, itemId);
                // Both values are stored as given, and null arguments become null entries.
                data.putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, itemName);
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_ITEM, data);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Sends an event under any caller-supplied name, such as the EVENT_* constants above, with an
     * empty parameter Bundle. The name is not validated here.
     */
    public static void logEvent(String eventName) {
        if(ENABLE_FIREBASE_ANALYTICS) {
            try {
                Log.i(TAG, "logEvent: eventName: " + eventName);
                Bundle data = new Bundle();
                if (mFirebaseAnalytics != null) {
                    mFirebaseAnalytics.logEvent(eventName, data);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}

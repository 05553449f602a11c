/*
 * Sends analytics events to the AppsFlyer SDK: named events without parameters, events with one
 * key-value parameter, purchases and logins. Each sending method first checks the static
 * ENABLE_EVENTS flag and returns without logging or sending when it is false. Otherwise it writes
 * a log line, builds a fresh parameter map and hands it to AppsFlyerLib's shared instance. The
 * many string constants give the event names and parameter keys and values, but none of the
 * methods checks that a name it receives is one of them.
 */
package ai.dalridex.ixritra.utils.analytics;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerUtils {

    private static final String TAG = "AppsFlyerUtils";
    /**
     * All four sending methods read this as a master switch. As a static boolean with no
     * initializer it starts as false under Java's defaults.
     */
    private static boolean ENABLE_EVENTS;

    //Property keys
    public static final String TAP_SIGN_UP = "tap_sign_up";
    public static final String TAP_PRIVACY_POLICY = "tap_privacy_policy";
    public static final String TAP_NEW_ADDRESS = "tap_new_address";
    public static final String TAP_NOTIFICATIONS = "tap_notifications";
    public static final String TAP_APPLY_COUPON = "tap_apply_coupon";
    public static final String TAP_INDIVIDUAL_PHOTO = "tap_individual_photo";
    public static final String TAP_FOLDER = "tap_folder";
    public static final String TAP_OPEN_BOOK = "tap_open_book";
    public static final String TAP_PROPOSED_COLLECTION = "tap_proposed_collection";
    public static final String TAP_MY_COLLECTIONS = "tap_my_collections";
    public static final String TAP_SAVED_BOOKS = "tap_saved_books";
    public static final String TAP_LANDSCAPE_PREVIEW = "tap_landscape_preview";
    public static final String TAP_PAGE_EDITING = "tap_page_editing";
    public static final String TAP_FONTS_TAB = "tap_fonts_tab";
    public static final String TAP_TEMPLATES_COLOR = "tap_templates_color";
    public static final String TAP_TEMPLATES_WRAP = "tap_templates_wrap";
    public static final String TAP_TEMPLATES_DESIGN = "tap_templates_design";
    public static final String TAP_FORGOT_PASSWORD = "tap_forgot_password";
    public static final String TAP_COMMERCIAL_TRANSACTION = "tap_commercial_transaction";
    public static final String TAP_DELETE_BOOK = "tap_delete_book";
    public static final String TAP_SAVED_ADDRESSES = "tap_saved_addresses";
    public static final String TAP_DATE_SELECTOR = "tap_date_selector";
    public static final String TAP_NEXT = "tap_next";
    public static final String TAP_ADD_IN_GALLERY = "tap_add_in_gallery";
    public static final String TAP_BACK_IN_GALLERY = "tap_back_in_gallery";
    public static final String TAP_HIDE_COLLECTION = "tap_hide_collection";
    public static final String TAP_UNHIDE_COLLECTION = "tap_unhide_collection";
    public static final String TAP_BACK_IN_CHECKOUT = "tap_back_in_checkout";
    public static final String TAP_CUSTOMER_SUPPORT = "tap_customer_support";
    public static final String TAP_ABOUT = "tap_about";
    public static final String TAP_ACCOUNT = "tap_account";
    public static final String TAP_YOUR_ORDERS = "tap_your_orders";
    public static final String TAP_CONFIRM_ORDER = "tap_confirm_order";
    public static final String TAP_LOGIN = "tap_login";
    public static final String TAP_DECREASE_BOOK_COUNT = "tap_decrease_book_count";
    public static final String TAP_INNCREASE_BOOK_COUNT = "tap_increase_book_count";
    public static final String TAP_BOOK_OPTIONS = "tap_book_options";
    public static final String TAP_COVER_EDITING = "tap_cover_editing";
    public static final String TAP_BACK_IN_LOG_IN = "tap_back_in_log_in";
    public static final String TAP_ORDERED_TAB = "tap_ordered_tab";
    public static final String TAP_BACK_IN_BOOK_EDIT = "tap_back_in_book_edit";
    public static final String TAP_LOGOUT = "tap_logout";
    public static final String TAP_CREATE_YOUR_BOOK = "tap_create_your_book";
    /**
     * AppsFlyer receives the string value, not the constant name. Renaming a constant leaves
     * reports as they are, but changing a value starts a new, separate event in the reports.
     */
    public static final String ACTION_ADD_PAGE_SPREAD = "action_add_page_spread";
    public static final String ACTION_DELETE_PAGE_SPREAD = "action_delete_page_spread";
    public static final String ACTION_CHANGE_FONT = "action_change_font";
    public static final String ACTION_ADD_CAPTION = "action_add_caption";
    public static final String ACTION_ADD_BACK_COVER = "action_add_back_cover";
    public static final String ACTION_ARRANGE_SPREAD = "action_arrange_spread";
    public static final String ACTION_ROTATE = "action_rotate";
    public static final String ACTION_CROP = "action_crop";
    public static final String ACTION_CHANGE_PAGE_BACKGROUND = "action_change_page_background";
    public static final String ACTION_COLOR_FILTER = "action_color_filters";
    public static final String ACTION_COVER_EDIT_COLOR_FILTERS = "action_cover_edit_color_filters";
    public static final String ACTION_FLIP = "action_flip";
    public static final String ACTION_ROTATE_BACK_COVER = "action_rotate_back_cover";
    public static final String ACTION_ROTATE_FRONT_COVER = "action_rotate_front_cover";
    public static final String ACTION_FLIP_BACK_COVER = "action_flip_back_cover";
    public static final String ACTION_FLIP_FRONT_COVER = "action_flip_front_cover";
    public static final String ACTION_CROP_BACK_COVER = "action_crop_back_cover";
    public static final String ACTION_CROP_FRONT_COVER = "action_crop_front_cover";
    public static final String ACTION_DELETE_BACK_COVER = "action_delete_back_cover";
    public static final String ACTION_CHANGE_FRONT_COVER_PHOTO = "action_change_front_cover_photo";
    public static final String ACTION_CHANGE_BACK_COVER_PHOTO = "action_change_back_cover_photo";
    public static final String ACTION_CHANGE_COVER_THEME = "action_change_cover_theme";
    public static final String ACTION_CHANGE_COVER_TITLE = "action_change_cover_title";
    public static final String ACTION_CHANGE_LAYOUT_IN_BOOK_EDIT = "action_change_layout_in_book_edit";
    public static final String ACTION_CHANGE_LAYOUT_IN_PAGE_EDIT = "action_change_layout_in_page_edit";
    public static final String ACTION_DELETE_PHOTO_IN_BOOK_EDIT = "action_delete_photo_in_book_edit";
    public static final String ACTION_DELETE_PHOTO_IN_PAGE_EDIT = "action_delete_photo_in_page_edit";
    public static final String ACTION_REPLACE_PHOTO = "action_replace_photo";
    public static final String ACTION_SELECT_PHOTO = "action_select_photo";
    public static final String ACTION_LOGIN = "action_login";
    /**
     * Screens mostly come in SCREEN_ and RESUME_ pairs with distinct values, so AppsFlyer counts
     * the two as separate events.
     */
    public static final String SCREEN_COLLECTION_LIST = "screen_collection_list";
    public static final String RESUME_SIDEBAR_MENU = "resume_sidebar_menu";
    public static final String SCREEN_GALLERY = "screen_gallery";
    public static final String RESUME_SCREEN_GALLERY = "resume_screen_gallery";
    public static final String SCREEN_SAVED_BOOKS = "screen_saved_books";
    public static final String RESUME_SCREEN_SAVED_BOOKS = "resume_screen_saved_books";
    public static final String RESUME_SCREEN_COLLECTIONS = "resume_screen_collections";
    public static final String SCREEN_PAGE_EDIT = "screen_page_edit";
    public static final String RESUME_SCREEN_PAGE_EDIT = "resume_screen_page_edit";
    public static final String SCREEN_BOOK_EDIT = "screen_book_edit";
    public static final String RESUME_SCREEN_BOOK_EDIT = "resume_screen_book_edit";
    public static final String SCREEN_COVER_EDIT = "screen_cover_edit";
    public static final String RESUME_SCREEN_COVER_EDIT = "resume_screen_cover_edit";
    public static final String SCREEN_COVER_PHOTO_EDIT = "screen_cover_photo_edit";
    public static final String RESUME_SCREEN_COVER_PHOTO_EDIT = "resume_screen_cover_photo_edit";
    public static final String SCREEN_CHECKOUT = "screen_checkout";
    public static final String RESUME_SCREEN_CHECKOUT = "resume_screen_checkout";
    public static final String SCREEN_LOG_IN = "screen_log_in";
    public static final String RESUME_SCREEN_LOG_IN = "resume_screen_log_in";
    public static final String SCREEN_LAUNCH = "screen_launch";
    public static final String RESUME_SCREEN_LAUNCH = "resume_screen_launch";
    public static final String SCREEN_SIDEBAR_MENU = "screen_sidebar_menu";

    /**
     * This group holds strings that also fit the key and value slots of trackEvent(context,
     * eventName, key, value). For example, BOOK_SIZE as key with _21X21 as value reaches AppsFlyer
     * as book_size = "21x21".
     */
    public static final String LOGIN_STATUS_ON = "login_status_on";
    public static final String LOGIN_STATUS_OFF = "login_status_off";
    public static final String USER_LOGGED_IN_ON_LAUNCH = "user_logged_in_on_launch";
    public static final String NUM_OF_PHOTOS_PHOTOS = "num_of_photos_photos";
    public static final String NUM_PHOTOS_AUTO = "num_photos_auto";
    public static final String SELECT_CONTENTS = "select_contents";
    public static final String NUM_OF_BOOKS = "num_of_books";
    public static final String LOGIN_STATUS = "login_status";
    public static final String NAME_OF_FOLDER = "name_of_folder";
    public static final String BLACK_WHITE = "b&w";
    public static final String SEPIA = "sepia";
    public static final String AUTO = "auto";
    public static final String GRAPHICS = "graphics";
    public static final String FONT_TYPE = "font_type";
    public static final String DEFAULT = "default";
    public static final String BOOK_SIZE = "book_size";
    public static final String PAYMENT_METHOD = "payment_method";
    public static final String CREDIT_INSTALLMENTS = "credit_installments";
    public static final String CLOUD_MESSAGE_ID = "cloud_message_id";
    public static final String INAPP_MESSAGE_ID = "inapp_message_id";
    public static final String COLOR_FILTER = "color_filter";
    /**
     * The names start with an underscore because a Java identifier cannot begin with a digit.
     */
    public static final String _15X20 = "15x20";
    public static final String _21X21 = "21x21";
    public static final String COVER_THEME = "cover_theme";
    public static final String COLOR_CODE = "color_code";

    /**
     * Sends an event with no parameters. An empty map is still passed, and a new one is made on
     * each call so no state is shared between events.
     */
    public static void trackEvent(Context context, String eventName) {
        if (!ENABLE_EVENTS)
            return;

        // Logged only once the flag check has passed, so logcat lists exactly the events handed to
        // the SDK.
        Log.i(TAG, "trackEvent: AppsFlyer eventName = " + eventName);
        HashMap<String, Object> eventValues = new HashMap<>();
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues);
    }

    /**
     * Wraps the single key and value in a new map. For example, trackEvent(ctx, TAP_NEXT,
     * BOOK_SIZE, _15X20) sends tap_next with {book_size: "15x20"}. A null key or value is stored
     * as it is, because HashMap accepts both.
     */
    public static void trackEvent(Context context, String eventName, String key, String value) {
        if (!ENABLE_EVENTS)
            return;

        Log.i(TAG, "trackEvent: AppsFlyer eventName = " + eventName + " key = " + key + " value = " + value);
        Map<String, Object> eventValues = new HashMap<>();
        eventValues.put(key, value);
        AppsFlyerLib.getInstance().logEvent(context, eventName, eventValues);
    }

    /**
     * Reports a purchase under AppsFlyer's predefined af_purchase event, using its predefined
     * parameter names for revenue, content, quantity, currency and order. For example, currency
     * "EUR", totalPrice 39.8, orderId "1001", numberOfBooks 2 and sku "s" give a six-entry map:
     * af_revenue 39.8, af_quantity 2, af_currency "EUR", af_order_id "1001", af_content_id "s" and
     * the fixed content type.
     */
    public static void trackPurchase(Context context, String currency, double totalPrice, String orderId,
                                     int numberOfBooks, String sku) {
        if (!ENABLE_EVENTS)
            return;

        Log.i(TAG, "trackPurchase: currency = " + currency + " totalPrice = " + totalPrice
                + " orderId = " + orderId + " numberOfBooks = " + numberOfBooks + " sku = " + sku);
        Map<String, Object> eventValues = new HashMap<>();
        // Revenue and quantity keep their numeric types, so autoboxing stores a Double and an
        // Integer here rather than strings.
        eventValues.put("af_revenue", totalPrice);
        // The content type is fixed, so every purchase is reported as "IxriTra" whatever the
        // sku.
        eventValues.put("af_content_type", "IxriTra");
        eventValues.put("af_content_id", sku);
        eventValues.put("af_quantity", numberOfBooks);
        eventValues.put("af_currency", currency);
        eventValues.put("af_order_id", orderId);
        AppsFlyerLib.getInstance().logEvent(context, "af_purchase", eventValues);
    }

    /**
     * Sends AppsFlyer's predefined login event with an empty parameter map. It carries no user
     * details, so it only records that a login happened.
     */
    public static void trackLogEvent(Context context) {
        if (!ENABLE_EVENTS)
            return;

        Log.i(TAG, "trackLogEvent: ");
        HashMap<String, Object> eventValues = new HashMap<>();
        AppsFlyerLib.getInstance().logEvent(context, "af_login", eventValues);
    }
}

/*
 * Holds one shared FirebaseAnalytics instance for recording screen views, events, user properties,
 * logins and purchase details, and turns counts into range labels. getInstance must run first with
 * a Context to create the shared instance; each later Firebase call checks that instance for null
 * and does nothing until it exists. Every Firebase method is also gated on the
 * ENABLE_FIREBASE_ANYLYSTICS flag, and each catches exceptions raised inside it and prints them
 * rather than throwing to the caller. The string constants supply the event, screen, parameter and
 * value names that callers pass in.
 */
package ai.dalridex.ixritra.utils.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class UserDataAnalyticsUtils {
	/**
	 * Tag for every Log.i line here; getSimpleName gives "UserDataAnalyticsUtils".
	 */
	private static String TAG = UserDataAnalyticsUtils.class.getSimpleName();

	/**
	 * Java initialises this to false, and while it stays false every Firebase method below returns
	 * at once without logging or touching the instance.
	 */
	private static boolean ENABLE_FIREBASE_ANYLYSTICS;

	/**
	 * Null until getInstance succeeds, then reused by every method; methods called before that
	 * skip the Firebase call silently.
	 */
	private static FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * Screen-resume names, a separate set from the SCREEN_ names below; each is a plain string
	 * callers pass as an event or screen name.
	 */
	public static final String RESUME_SCREEN_BOOK_EDIT = "resume_screen_book_edit";
	public static final String RESUME_SCREEN_CHECKOUT = "resume_screen_checkout";
	public static final String RESUME_SCREEN_COLLECTIONS = "resume_screen_collections";
	public static final String RESUME_SCREEN_COVER_EDIT = "resume_screen_cover_edit";
	public static final String RESUME_SCREEN_COVER_PHOTO_EDIT = "resume_screen_cover_photo_edit";
	public static final String RESUME_SCREEN_GALLERY = "resume_screen_gallery";
	public static final String RESUME_SCREEN_LAUNCH = "resume_screen_launch";
	public static final String RESUME_SCREEN_LOG_IN = "resume_screen_log_in";
	public static final String RESUME_SCREEN_PAGE_EDIT = "resume_screen_page_edit";
	public static final String RESUME_SCREEN_SAVED_BOOKS = "resume_screen_saved_books";
	public static final String RESUME_SIDEBAR_MENU = "resume_sidebar_menu";

	//screens
	public static final String SCREEN_BOOK_EDIT = "screen_book_edit";
	public static final String SCREEN_CHECKOUT = "screen_checkout";
	public static final String SCREEN_COLLECTION_LIST = "screen_collection_list";
	public static final String SCREEN_COVER_EDIT = "screen_cover_edit";
	public static final String SCREEN_COVER_PHOTO_EDIT = "screen_cover_photo_edit";
	public static final String SCREEN_GALLERY = "screen_gallery";
	public static final String SCREEN_LAUNCH = "screen_launch";
	public static final String SCREEN_LOG_IN = "screen_log_in";
	public static final String SCREEN_PAGE_EDIT = "screen_page_edit";
	public static final String SCREEN_SAVED_BOOKS = "screen_saved_books";
	public static final String SCREEN_SIDEBAR_MENU = "screen_sidebar_menu";

	//events_tap
	public static final String TAP_ABOUT = "tap_about";
	public static final String TAP_ACCOUNT = "tap_account";
	public static final String TAP_ADD_IN_GALLERY = "tap_add_in_gallery";
	public static final String TAP_APPLY_COUPON = "tap_apply_coupon";
	public static final String TAP_BACK_IN_BOOK_EDIT = "tap_back_in_book_edit";
	public static final String TAP_BACK_IN_CHECKOUT = "tap_back_in_checkout";
	public static final String TAP_BACK_IN_GALLERY = "tap_back_in_gallery";
	public static final String TAP_BACK_IN_LOG_IN = "tap_back_in_log_in";
	public static final String TAP_BOOK_OPTIONS = "tap_book_options";
	public static final String TAP_COMMERCIAL_TRANSACTION = "tap_commercial_transaction";
	public static final String TAP_CONFIRM_ORDER = "tap_confirm_order";
	public static final String TAP_COVER_EDITING = "tap_cover_editing";
	public static final String TAP_CREATE_YOUR_BOOK = "tap_create_your_book";
	public static final String TAP_CUSTOMER_SUPPORT = "tap_customer_support";
	public static final String TAP_DATE_SELECTOR = "tap_date_selector";
	public static final String TAP_DECREASE_BOOK_COUNT = "tap_decrease_book_count";
	public static final String TAP_DELETE_BOOK = "tap_delete_book";
	public static final String TAP_FOLDER = "tap_folder";
	public static final String TAP_FONTS_TAB = "tap_fonts_tab";
	public static final String TAP_FORGOT_PASSWORD = "tap_forgot_password";
	public static final String TAP_HIDE_COLLECTION = "tap_hide_collection";
	public static final String TAP_INDIVIDUAL_PHOTO = "tap_individual_photo";
	/**
	 * Name and value are spelled differently; Firebase records the value string
	 * "tap_increase_book_count", so searches in the analytics data must use the value.
	 */
	public static final String TAP_INNCREASE_BOOK_COUNT = "tap_increase_book_count";
	public static final String TAP_LANDSCAPE_PREVIEW = "tap_landscape_preview";
	public static final String TAP_LOGIN = "tap_login";
	public static final String TAP_LOGOUT = "tap_logout";
	public static final String TAP_MY_COLLECTIONS = "tap_my_collections";
	public static final String TAP_NEW_ADDRESS = "tap_new_address";
	public static final String TAP_NEXT = "tap_next";
	public static final String TAP_NOTIFICATIONS = "tap_notifications";
	public static final String TAP_OPEN_BOOK = "tap_open_book";
	public static final String TAP_ORDERED_TAB = "tap_ordered_tab";
	public static final String TAP_PAGE_EDITING = "tap_page_editing";
	public static final String TAP_PRIVACY_POLICY = "tap_privacy_policy";
	public static final String TAP_PROPOSED_COLLECTION = "tap_proposed_collection";
	public static final String TAP_SAVED_ADDRESSES = "tap_saved_addresses";
	public static final String TAP_SAVED_BOOKS = "tap_saved_books";
	public static final String TAP_SIGN_UP = "tap_sign_up";
	public static final String TAP_UNHIDE_COLLECTION = "tap_unhide_collection";
	public static final String TAP_YOUR_ORDERS = "tap_your_orders";
	public static final String TAP_TEMPLATES_COLOR = "tap_templates_color";
	public static final String TAP_TEMPLATES_DESIGN = "tap_templates_design";
	public static final String TAP_TEMPLATES_WRAP = "tap_templates_wrap";


	/**
	 * Plain value strings, not event names; callers can send one as a parameter value, e.g.
	 * logEvent(ACTION_COLOR_FILTER, COLOR_FILTER, SEPIA) logs event "action_color_filters" with
	 * color_filter = "sepia".
	 */
	public static final String BLACK_WHITE = "b&w";
	public static final String DEFAULT = "default";
	public static final String AUTO = "auto";
	public static final String SEPIA = "sepia";

	/**
	 * Values for the LOGIN_STATUS key, for example as a user property value via
	 * setUserProperty(LOGIN_STATUS, LOGIN_STATUS_ON).
	 */
	public static final String LOGIN_STATUS_OFF = "login_status_off";
	public static final String LOGIN_STATUS_ON = "login_status_on";


	//params
	public static final String COLOR_FILTER = "color_filter";
	public static final String FONT_TYPE = "font_type";
	public static final String COVER_THEME = "cover_theme";
	public static final String BOOK_SIZE = "book_size";
	public static final String CLOUD_MESSAGE_ID = "cloud_message_id";
	public static final String INAPP_MESSAGE_ID = "inapp_message_id";
	public static final String NUM_PHOTOS_AUTO = "num_photos_auto";
	/**
	 * Within this class only logEventEcommercePurchase uses this key, storing the book count as a
	 * string.
	 */
	public static final String NUM_OF_BOOKS = "num_of_books";
	public static final String PAYMENT_METHOD = "payment_method";
	public static final String CREDIT_INSTALLMENTS = "credit_installments";
	public static final String LOGIN_STATUS = "login_status";
	public static final String NUM_OF_PHOTOS_PHOTOS = "num_of_photos_photos";
	public static final String NAME_OF_FOLDER = "name_of_folder";
	public static final String GRAPHICS = "graphics";

	// events
	public static final String ACTION_CHANGE_PAGE_BACKGROUND = "action_change_page_background";
	public static final String ACTION_ADD_CAPTION = "action_add_caption";
	/**
	 * The constant name is singular but the value ends in "filters"; events are recorded under the
	 * value.
	 */
	public static final String ACTION_COLOR_FILTER = "action_color_filters";
	public static final String ACTION_CHANGE_FONT = "action_change_font";
	public static final String ACTION_SELECT_PHOTO = "action_select_photo";
	public static final String ACTION_REPLACE_PHOTO = "action_replace_photo";
	public static final String ACTION_FLIP = "action_flip";
	public static final String ACTION_ROTATE = "action_rotate";
	public static final String ACTION_CROP = "action_crop";
	public static final String ACTION_DELETE_PHOTO_IN_BOOK_EDIT = "action_delete_photo_in_book_edit";
	public static final String ACTION_DELETE_PHOTO_IN_PAGE_EDIT = "action_delete_photo_in_page_edit";
	public static final String ACTION_ARRANGE_SPREAD = "action_arrange_spread";
	public static final String ACTION_ADD_PAGE_SPREAD = "action_add_page_spread";
	public static final String ACTION_DELETE_PAGE_SPREAD = "action_delete_page_spread";
	public static final String ACTION_LOGIN = "action_login";
	public static final String ACTION_COVER_EDIT_COLOR_FILTERS = "action_cover_edit_color_filters";
	public static final String ACTION_CHANGE_COVER_THEME = "action_change_cover_theme";

	/**
	 * Cover-editing actions; each is an event name like the page actions above.
	 */
	public static final String ACTION_CHANGE_COVER_TITLE = "action_change_cover_title";
	public static final String ACTION_CHANGE_BACK_COVER_PHOTO = "action_change_back_cover_photo";
	public static final String ACTION_CROP_BACK_COVER = "action_crop_back_cover";
	public static final String ACTION_CHANGE_FRONT_COVER_PHOTO = "action_change_front_cover_photo";
	public static final String ACTION_CROP_FRONT_COVER = "action_crop_front_cover";
	public static final String ACTION_ROTATE_BACK_COVER = "action_rotate_back_cover";
	public static final String ACTION_ROTATE_FRONT_COVER = "action_rotate_front_cover";
	public static final String ACTION_FLIP_BACK_COVER = "action_flip_back_cover";
	public static final String ACTION_FLIP_FRONT_COVER = "action_flip_front_cover";
	public static final String ACTION_ADD_BACK_COVER = "action_add_back_cover";
	public static final String ACTION_DELETE_BACK_COVER = "action_delete_back_cover";
	public static final String ACTION_CHANGE_LAYOUT_IN_PAGE_EDIT = "action_change_layout_in_page_edit";
	public static final String ACTION_CHANGE_LAYOUT_IN_BOOK_EDIT = "action_change_layout_in_book_edit";


	/**
	 * The leading underscore is needed because a Java identifier cannot start with a digit; the
	 * values are book size labels such as "15x20".
	 */
	public static final String _15X20 = "15x20";
	public static final String _21X21 = "21x21";

	public static final String USER_LOGGED_IN_ON_LAUNCH = "user_logged_in_on_launch";

	/**
	 * Despite its name this returns nothing; it only fills mFirebaseAnalytics. Call it once,
	 * early, with any Context; later calls do nothing once the field is set, so the first context
	 * passed is the one used.
	 */
	public static void getInstance(Context context) {
		if (ENABLE_FIREBASE_ANYLYSTICS) {
			try {
				if (mFirebaseAnalytics == null) {
					Log.i(TAG, "getInstance: FIREBASE context: " + context);
					// Any exception here leaves the field null, so later calls keep skipping
					// Firebase and the next getInstance call tries again.
					mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Forwards to setCurrentScreen with the activity, the name and an optional override; the Log.i
	 * line runs even when the instance is still null.
	 */
	public static void setScreenName(Activity activity, String screenName, String screenNameOverride) {
		if (ENABLE_FIREBASE_ANYLYSTICS) {
			try {
				Log.i(TAG, "setScreenName: FIREBASE screenName: " + screenName + ", screenNameOverride: " +
						screenNameOverride);
				if (mFirebaseAnalytics != null) {
					mFirebaseAnalytics.setCurrentScreen(activity, screenName, screenNameOverride);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends an event whose bundle holds a single entry keyed by the event name itself.
	 */
	public static void logEvent(String eventName) {
		if (ENABLE_FIREBASE_ANYLYSTICS) {
			try {
				Log.i(TAG, "logEvent: FIREBASE eventName: " + eventName);
				Bundle bundle = new Bundle();
				// Key and value are both the event name, e.g. logEvent(TAP_LOGIN) sends event
				// "tap_login" with parameter tap_login = "tap_login".
				bundle.putString(eventName, eventName);
				if (mFirebaseAnalytics != null) {
					mFirebaseAnalytics.logEvent(eventName, bundle);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends one string parameter with the event, e.g. logEvent(ACTION_CHANGE_FONT, FONT_TYPE, x)
	 * sends "action_change_font" with font_type = x; a null key or value goes straight into the
	 * Bundle.
	 */
	public static void logEvent(String eventName, String key, String value) {
		if (ENABLE_FIREBASE_ANYLYSTICS) {
			try {
				Log.i(TAG, "logEvent: FIREBASE eventName: " + eventName + ", key: " + key + ", value: " + value);
				Bundle bundle = new Bundle();
				bundle.putString(key, value);

				if (mFirebaseAnalytics != null) {
					mFirebaseAnalytics.logEvent(eventName, bundle);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always sends Firebase's predefined SELECT_CONTENT event: eventName becomes the content-type
	 * parameter and itemName the item-id parameter, so the custom name never appears as its own
	 * event.
	 */
	public static void logEventSelectContent(String eventName, String itemName) {
		if (ENABLE_FIREBASE_ANYLYSTICS) {
			try {
				Log.i(TAG, "logEventSelectContent: FIREBASE eventName: " + eventName + ", itemName: " + itemName);
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, eventName);
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemName);

				if (mFirebaseAnalytics != null) {
					mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets a user property that Firebase attaches to later events from this user; the name and
	 * value go through unchanged.
	 */
	public static void setUserProperty(String userPropertyName, String userPropertyValue) {
		if (ENABLE_FIREBASE_ANYLYSTICS) {
			try {
				Log.i(TAG, "setUserProperty: FIREBASE userPropertyName: " + userPropertyName + ", userPropertyValue: " +
						userPropertyValue);
				if (mFirebaseAnalytics != null) {
					mFirebaseAnalytics.setUserProperty(userPropertyName, userPropertyValue);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the predefined LOGIN event with the sign-in method as its METHOD parameter. Unlike
	 * most methods here it catches Throwable, so Errors as well as Exceptions are printed and not
	 * thrown.
	 */
	public static void logEventPredefinedLogin(String method) {
		if (ENABLE_FIREBASE_ANYLYSTICS) {
			try {
				Log.i(TAG, "logEventPredefinedLogin: method: " + method);
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.METHOD, method);

				if (mFirebaseAnalytics != null) {
					mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds a bundle holding currency, total price as VALUE, orderId as TRANSACTION_ID and the
	 * book count; couponCode, shippingPrice, paymentMethod and creditInsallments reach only the
	 * log line. Like the login method it catches Throwable.
	 */
	public static void logEventEcommercePurchase(String currency, double totalPrice, String orderId,
	                                             String couponCode,
	                                             double shippingPrice, String paymentMethod, int creditInsallments,
	                                             int numOfBooks) {
		if (ENABLE_FIREBASE_ANYLYSTICS) {
			try {
				Log.i(TAG, "logEventEcommercePurchase: FIREBASE currency: " + currency + ", totalPrice: " + totalPrice +
						", orderId: " + orderId + ", couponCode: " + couponCode + ", shippingPrice: " + shippingPrice +
						", paymentMethod: " + paymentMethod + ", creditInsallments: " + creditInsallments + ", numOfBooks: " +
						numOfBooks);
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.CURRENCY, currency);
				bundle.putDouble(FirebaseAnalytics.Param.VALUE, totalPrice);
				bundle.putString(FirebaseAnalytics.Param.TRANSACTION_ID, orderId);
				// The count is turned into a string by concatenation, e.g. 3 becomes "3".
				bundle.putString(NUM_OF_BOOKS, "" + numOfBooks);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps a count to a bucket label of ten; the first test that matches wins, and anything not
	 * matched keeps the default.
	 */
	public static String getStringNumberRange(int number) {
		// The default covers every number up to 30, including zero and negatives, e.g. 5 and -1
		// both give "20~30".
		String stringNum = "20~30";

		// Bounds are inclusive: 40 gives "31~40", 41 gives "41~50", and 45 falls in "41~50".
		if (31 <= number && number <= 40) {
			stringNum = "31~40";
		} else if (41 <= number && number <= 50) {
			stringNum = "41~50";
		} else if (51 <= number && number <= 60) {
			stringNum = "51~60";
		} else if (61 <= number && number <= 70) {
			stringNum = "61~70";
		} else if (71 <= number && number <= 80) {
			stringNum = "71~80";
		} else if (81 <= number && number <= 90) {
			stringNum = "81~90";
		} else if (91 <= number && number <= 100) {
			stringNum = "91~100";
		} else if (101 <= number) {
			stringNum = "101~";
		}

		return stringNum;
	}


	/**
	 * Same buckets as the one-argument version, with "_" and fromWhere added, e.g. (45, "gallery")
	 * gives "41~50_gallery".
	 */
	public static String getStringNumberRange(int number, String fromWhere) {
		// String concatenation turns a null fromWhere into the text "null", e.g. "20~30_null", so
		// no exception comes from it.
		String stringNum = "20~30_" + fromWhere;
		try {
			if (31 <= number && number <= 40) {
				stringNum = "31~40_" + fromWhere;
			} else if (41 <= number && number <= 50) {
				stringNum = "41~50_" + fromWhere;
			} else if (51 <= number && number <= 60) {
				stringNum = "51~60_" + fromWhere;
			} else if (61 <= number && number <= 70) {
				stringNum = "61~70_" + fromWhere;
			} else if (71 <= number && number <= 80) {
				stringNum = "71~80_" + fromWhere;
			} else if (81 <= number && number <= 90) {
				stringNum = "81~90_" + fromWhere;
			} else if (91 <= number && number <= 100) {
				stringNum = "91~100_" + fromWhere;
			} else if (101 <= number) {
				stringNum = "101~_" + fromWhere;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return stringNum;
	}


}

/*
 * Static helpers for the store. They build page and API URLs on top of getBaseURL, read the
 * current order id from WebView cookies, and cache banners as JSON in app storage. They also map
 * Firebase uids to emails in shared preferences, build a User from the signed-in Firebase user,
 * and serialize one cart item to XML, returning the text. staticPagesMap is the shared state: the
 * language overloads for privacy policy, about, survey, customer support and terms read their URL
 * from it and return "" until it holds the matching key. getCurrentUser falls back to the email
 * that cacheEmailAndUid stored when Firebase has none.
 */
package ai.dalridex.ixritra.opencart;

import ai.ixritra.aibooks.checkout.opencart.item.StaticPage;
import ai.dalridex.ixritra.opencart.item.Banner;
import ai.dalridex.ixritra.opencart.item.CartItem;
import ai.dalridex.ixritra.opencart.item.CartItemRequest;
import ai.dalridex.ixritra.opencart.item.CartItemRequests;
import ai.dalridex.ixritra.opencart.item.CartItems;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.utils.task.DeviceUtils;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class OpenCartManager {

    private static final String TAG = "OpenCartManager";

    /**
     * Subfolder of the app files directory that holds the XML folder with the cart files.
     */
    public static final String FOLDER = "DalriDex";
    public static final String PREFIX = "dalridex";

    /**
     * Keyed by "privacy-policy", "about-us", "survey", "customer-support" and "terms-conditions"
     * in the lookups below; a missing key makes the matching URL method return an empty string.
     */
    public static Map<String, StaticPage> staticPagesMap = new HashMap<>();

    /**
     * Returns the live map rather than a copy, so entries put through it are seen by the URL
     * lookups.
     */
    public static Map<String, StaticPage> getStaticPagesMap() {
        return staticPagesMap;
    }

    /**
     * Paths are appended without a leading slash, which relies on the base URL ending in "/", as
     * the default in getBaseURL does.
     */
    public static String getLoginURL() {
        return getBaseURL() + "store/index.php?route=account/login";
    }

    /**
     * The language is appended as given, without URL encoding.
     */
    public static String getLoginURL(String language) {
        return getBaseURL() + "store/index.php?route=account/login&language=" + language;
    }

    public static String getAccountURL() {
        return getBaseURL() + "store/index.php?route=account/account";
    }

    public static String getAccountURL(String language) {
        return getBaseURL() + "store/index.php?route=account/account&language=" + language;
    }

    public static String getAccountEditURL() {
        return getBaseURL() + "store/index.php?route=account/edit";
    }

    public static String getChangePasswordURL() {
        return getBaseURL() + "store/index.php?route=account/password";
    }


    public static String getAddressURL() {
        return getBaseURL() + "store/index.php?route=account/address";
    }

    public static String getAddressURL(String language) {
        return getBaseURL() + "store/index.php?route=account/address&language=" + language;
    }

    public static String getAddressEditURL() {
        return getBaseURL() + "store/index.php?route=account/address/edit";
    }

    public static String getAddressNewURL() {
        return getBaseURL() + "store/index.php?route=account/address/add";
    }


    public static String getOrdersURL() {
        return getBaseURL() + "store/index.php?route=account/order";
    }

    public static String getOrdersURL(String language) {
        return getBaseURL() + "store/index.php?route=account/order&language=" + language;
    }



    /**
     * Unlike the photo-print variant, this points at an API script rather than a store checkout
     * route.
     */
    public static String getCheckoutURL() {
        return getBaseURL() + "api/cart/product-slider.php";
    }

    public static String getCheckoutURLPhotoPrint() {
        return getBaseURL() + "store/index.php?route=checkout/checkout";
    }


    public static String getAccountSuccessURL() {
        return getBaseURL() + "store/index.php?route=account/success";
    }


    public static String getShoppingCartURL() {
        return getBaseURL() + "api/cart.php";
    }

    public static String getShoppingCartURL(String language) {
        return getBaseURL() + "api/cart.php?language=" + language;
    }

    public static String getShoppingCartURLPhotoPrint(String language) {
        return getBaseURL() + "api/cart-pp.php?language=" + language;
    }


    /**
     * Returns exactly the same URL as the photo-print variant below, so the two cannot be told
     * apart by URL alone.
     */
    public static String getPaymentSuccessURL() {
        return getBaseURL() + "store/index.php?route=product/category&path=60";
    }

    public static String getPaymentSuccessURLPhotoPrint() {
        return getBaseURL() + "store/index.php?route=product/category&path=60";
    }


    /**
     * Same category route as the payment-success URLs but with path=59 instead of 60.
     */
    public static String getExitURL() {
        return getBaseURL() + "store/index.php?route=product/category&path=59";
    }

    public static String getPrivacyPolicyURL() {
        return getBaseURL() + "store/index.php?route=information/information&information_id=3";
    }

    /**
     * Builds on the URL stored for "privacy-policy", not on getBaseURL. It appends "&language=",
     * which assumes that URL already has a query string: a stored "...information_id=3" with
     * language "en" gives "...information_id=3&language=en".
     */
    public static String getPrivacyPolicyURL(String language) {
        StaticPage staticPage = staticPagesMap.get("privacy-policy");
        String privacyPolicyUrl;
        if (staticPage != null) {
            privacyPolicyUrl = String.format("%s&language=%s", staticPage.getUrl(), language);
        } else {
            // An absent entry yields "" rather than null, so callers must test for emptiness.
            privacyPolicyUrl = "";
        }
        return privacyPolicyUrl;
    }

    public static String getAboutURL() {
        return getBaseURL() + "store/index.php?route=information/information&information_id=8";
    }

    /**
     * Same lookup as the privacy-policy overload, under the key "about-us".
     */
    public static String getAboutURL(String language) {
        StaticPage staticPage = staticPagesMap.get("about-us");
        String aboutUrl;
        if (staticPage != null) {
            aboutUrl = String.format("%s&language=%s", staticPage.getUrl(), language);
        } else {
            aboutUrl = "";
        }
        return aboutUrl;
    }

    public static String getSurveyURL() {
        return getBaseURL() + "store/index.php?route=information/information&information_id=9";
    }

    /**
     * Same lookup pattern under the key "survey", returning "" when the entry is missing.
     */
    public static String getSurveyURL(String language) {
        StaticPage staticPage = staticPagesMap.get("survey");
        String surveyUrl;
        if (staticPage != null) {
            surveyUrl = String.format("%s&language=%s", staticPage.getUrl(), language);
        } else {
            surveyUrl = "";
        }
        return surveyUrl;
    }

    public static String getCustomerSupportURL() {
        return getBaseURL() + "store/index.php?route=information/information&information_id=7";
    }

    /**
     * Same lookup pattern under the key "customer-support".
     */
    public static String getCustomerSupportURL(String language) {
        StaticPage staticPage = staticPagesMap.get("customer-support");
        String customerSupportUrl;
        if (staticPage != null) {
            customerSupportUrl = String.format("%s&language=%s", staticPage.getUrl(), language);
        } else {
            customerSupportUrl = "";
        }
        return customerSupportUrl;
    }

    public static String getTransactionInfoURL() {
        return getBaseURL() + "store/index.php?route=information/information&information_id=4";
    }

    /**
     * Unlike the other information-page overloads, this one builds on getBaseURL and does not
     * consult staticPagesMap.
     */
    public static String getTransactionInfoURL(String language) {
        return getBaseURL() + "store/index.php?route=information/information&information_id=4&language=" + language;
    }

    public static String getTermsAndConditionsURL() {
        return getBaseURL() + "store/index.php?route=information/information&information_id=5";
    }

    /**
     * Same lookup pattern under the key "terms-conditions".
     */
    public static String getTermsAndConditionsURL(String language) {
        StaticPage staticPage = staticPagesMap.get("terms-conditions");
        String termsAndConditionsUrl;
        if (staticPage != null) {
            termsAndConditionsUrl = String.format("%s&language=%s", staticPage.getUrl(), language);
        } else {
            termsAndConditionsUrl = "";
        }
        return termsAndConditionsUrl;
    }

    /**
     * The base URL becomes part of the format string, and email and display name are inserted as
     * given, without URL encoding.
     */
    public static String getLoginURL(String email, String displayerName) {
        return String.format(getBaseURL() + "api/emailogin.php?email=%s&displayname=%s", email, displayerName);
    }

    public static String getLoginURL(String email, String displayerName, String language) {
        return String.format(getBaseURL() + "api/emailogin.php?email=%s&displayname=%s&language=%s", email, displayerName, language);
    }


    /**
     * Takes the same three values as the three-argument login URL but targets the notification
     * script.
     */
    public static String getNotificationsURL(String email, String displayerName, String language) {
        return String.format(getBaseURL() + "api/notification.php?email=%s&displayname=%s&language=%s", email, displayerName, language);
    }

    /**
     * Returns null when there are no cookies for the base URL or no pair contains "orderid=".
     */
    public static String getCurrentOrderId() {
        CookieManager webCookieManager = CookieManager.getInstance();
        // Only cookies that the WebView CookieManager holds for the base URL are read, so the
        // order id must have been set by a page loaded from that host.
        String cookies = webCookieManager.getCookie(getBaseURL());
        // Session cookies are not written to the log, only whether any exist
        Log.i(TAG, "getCurrentOrderId: cookies present = " + (cookies != null));
        String orderId = null;
        if (cookies != null) {
            // Pairs keep their leading space, as in " orderid=42", which is harmless because only
            // the part after "=" is used.
            String[] cookiePairs = cookies.split(";");
            for (String cookiePair : cookiePairs) {
                // A substring test, so any cookie whose name ends in "orderid" also matches. The
                // loop does not stop, so the last matching pair wins.
                if (cookiePair.contains("orderid=")) {
                    // The -1 limit keeps trailing empty strings, so "orderid=" yields an empty
                    // value instead of a missing index. A value containing "=" is cut at its first
                    // "=".
                    String[] nameAndValue = cookiePair.split("=", -1);
                    try {
                        // Percent-decodes the value and turns "+" into a space: "12%2F3" becomes
                        // "12/3".
                        orderId = URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8.name());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.i(TAG, "getCurrentOrderId: orderId = " + orderId);
        return orderId;
    }

    /**
     * Writes the list as a JSON array to banners.json in the app files directory, replacing any
     * earlier file.
     */
    public static void saveBanners(Context context, List<Banner> banners) {
        File file = new File(context.getFilesDir(), "banners.json");
        Log.i(TAG, "saveBanners: file = " + file.getAbsolutePath());
        // The old file is removed before writing. If the write then fails, getBanners finds no
        // file and returns an empty list.
        if (file.exists()) {
            file.delete();
        }
        try {
            Gson gson = new Gson();
            // A null list is written as the JSON text null, which getBanners reads back as an
            // empty list.
            FileWriter fileWriter = new FileWriter(file.getAbsolutePath());
            fileWriter.write(gson.toJson(banners));
            fileWriter.close();
            Log.i(TAG, "saveBanners: success = " + file.exists());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads what saveBanners wrote and returns an empty list for a missing file, empty or
     * unparsable content, or any read error.
     */
    public static List<Banner> getBanners(Context context) {
        File file = new File(context.getFilesDir(), "banners.json");
        Log.i(TAG, "getBanners: file = " + file);
        Log.i(TAG, "getBanners: file.exists = " + file.exists());
        if (!file.exists()) {
            return new ArrayList<>();
        }

        try {
            Gson gson = new Gson();
            BufferedReader fileReader = new BufferedReader(new FileReader(file.getAbsolutePath()));
            // Gson returns null for an empty file, which the branch below turns into an empty
            // list.
            Banner[] banners = gson.fromJson(fileReader, Banner[].class);
            if (banners != null) {
                for (Banner banner : banners) {
                    Log.i(TAG, "getBanners: banner = " + banner);
                }
                // Arrays.asList gives a fixed-size list, so add or remove throw on this result,
                // while the empty results are ordinary ArrayLists.
                return Arrays.asList(banners);
            } else {
                return new ArrayList<>();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    /**
     * Stores the email under the uid as key so getCurrentUser can recover it when the Firebase
     * user has no email.
     */
    public static void cacheEmailAndUid(Context context, String email, String uid) {
        Log.i(TAG, "cacheEmailAndUid: uid = " + uid + " email = " + email);
        // apply() writes in the background, but the in-memory value is visible to a following
        // getCurrentUser at once.
        context.getSharedPreferences("open_cart_pref", Context.MODE_PRIVATE)
                .edit().putString(uid, email).apply();
    }

    /**
     * Returns null when no Firebase user is signed in; otherwise every field of the User is set,
     * with "" for a missing phone or email.
     */
    public static User getCurrentUser(Context context) {
        User user = null;
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            // Formats the account creation time as two-digit day, two-digit month and four-digit
            // year joined by hyphens, in the device's default time zone.
            Object result = DateFormat.format("dd-MM-yyyy", new Date(firebaseUser.getMetadata().getCreationTimestamp()));
            user = new User();
            user.setDisplayName(firebaseUser.getDisplayName());
            Log.i(TAG, "getCurrentUser: firebaseUser.getEmail = " + firebaseUser.getEmail());
            // Prefers the Firebase email. If it is null or empty, the email cached for this uid is
            // used, or "" when none was cached.
            if (firebaseUser.getEmail() != null && !firebaseUser.getEmail().isEmpty()) {
                user.setEmail(firebaseUser.getEmail());
            } else {
                String email = context.getSharedPreferences("open_cart_pref", Context.MODE_PRIVATE)
                        .getString(firebaseUser.getUid(), "");
                Log.i(TAG, "getCurrentUser: firebaseUser.getUid = " + firebaseUser.getUid() + " email = " + email);
                user.setEmail(email);
            }
            user.setRegistrationDate(result.toString());
            user.setUserID(firebaseUser.getUid());
            if (firebaseUser.getPhoneNumber() != null) {
                user.setPhone(firebaseUser.getPhoneNumber());
            } else {
                user.setPhone("");
            }

            Log.i(TAG, "getCurrentUser: user = " + user);
        }
        return user;
    }

    /**
     * Builds one CartItemRequest, wraps it and serializes it with Simple XML into cart.xml. It
     * then reads the file back and returns its text with an XML declaration in front, or null if
     * any step throws.
     */
    public static String generateXMLForCart(Context context, String fileName, String emailOrUserId, String orderId, String bookId, String environment, long totalPage, String sku) {
        Log.i(TAG, "generateXMLForCart+"+sku);
        CartItemRequest cartItem = new CartItemRequest();


        cartItem.setEmail(emailOrUserId);
        cartItem.setCover(fileName);

        Log.v("XMLcount",String.valueOf(totalPage));

        // A null sku is replaced by "default"; the seven-argument overload always uses "STANDARD".
        if(sku != null)
            cartItem.setSku(sku);
        else
            cartItem.setSku("default");

        cartItem.setOrderId(orderId);
        // The bookId argument is stored as the book name while the book id field is left empty.
        cartItem.setBookId("");
        cartItem.setBookName(bookId);
        cartItem.setEnvironment(environment);
        // The page count is stored as extra pages here, whereas the other two builders store it as
        // total pages.
        cartItem.setExtraPages(totalPage);

        Log.i("generateXMLForCart", DeviceUtils.getObjectInJson(cartItem));

        CartItemRequests cartItems = new CartItemRequests();
        cartItems.setCartItem(cartItem);

        Serializer serializer = new Persister();
        // Writes to files/DalriDex/XML/cart.xml. The seven-argument overload writes to the same
        // file, and each call overwrites it.
        File dir = new File(context.getFilesDir(), OpenCartManager.FOLDER);
        // mkdirs' result is ignored; if the folder cannot be created the write below throws and
        // the method returns null.
        dir = new File(dir, "XML");
        dir.mkdirs();
        File file = new File(dir, "cart.xml");
        try {
            serializer.write(cartItems, file);
            // Reads back what the serializer just wrote, so the returned text matches the file
            // apart from the prepended declaration.
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
            StringBuilder responseOutput = new StringBuilder();
            // The declaration exists only in the returned string, not in cart.xml on disk.
            responseOutput.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            String line = "";
            // Each line is re-terminated with "\n", so the result always ends with a newline.
            while ((line = reader.readLine()) != null) {
                responseOutput.append(line).append("\n");
            }
            reader.close();
            fileInputStream.close();

            return responseOutput.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, which has already been printed.
        return  null;
    }

    /**
     * Uses the CartItem and CartItems types and, unlike the sku overload, puts bookId into the
     * book id field with an empty book name. It writes the same cart.xml.
     */
    public static String generateXMLForCart(Context context, String fileName, String emailOrUserId, String orderId, String bookId, String environment, long totalPage) {
        Log.i(TAG, "generateXMLForCart+");
        CartItem cartItem = new CartItem();
        cartItem.setEmail(emailOrUserId);
        cartItem.setCover(fileName);
        // The sku is fixed here, regardless of caller input.
        cartItem.setSku("STANDARD");
        cartItem.setOrderId(orderId);
        cartItem.setBookId(bookId);
        cartItem.setBookName("");
        cartItem.setEnvironment(environment);
        cartItem.setTotalPage(totalPage);

        CartItems cartItems = new CartItems();
        cartItems.setCartItem(cartItem);

        Serializer serializer = new Persister();
        File dir = new File(context.getFilesDir(), OpenCartManager.FOLDER);
        dir = new File(dir, "XML");
        dir.mkdirs();
        File file = new File(dir, "cart.xml");
        try {
            serializer.write(cartItems, file);
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
            StringBuilder responseOutput = new StringBuilder();
            responseOutput.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            String line = "";
            while ((line = reader.readLine()) != null) {
                responseOutput.append(line).append("\n");
            }
            reader.close();
            fileInputStream.close();

            return responseOutput.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  null;
    }

    /**
     * Uses a separate cart-pp.xml, so it does not overwrite the ixritra cart file. The sku is
     * passed through unchanged, even if null. As in the sku overload, the bookId argument lands in
     * bookName.
     */
    public static String generateXMLForCartPhotoPrint(Context context, String fileName, String emailOrUserId, String orderId, String environment, long totalPage, String sku, String bookId) {
        Log.i(TAG, "generateXMLForCart+");
        CartItem cartItem = new CartItem();
        cartItem.setEmail(emailOrUserId);
        cartItem.setCover(fileName);
        cartItem.setSku(sku);
        cartItem.setOrderId(orderId);
        cartItem.setBookId("");
        cartItem.setBookName(bookId);
        cartItem.setEnvironment(environment);
        // Stored as the total page count, as in the seven-argument overload.
        cartItem.setTotalPage(totalPage);

        CartItems cartItems = new CartItems();
        cartItems.setCartItem(cartItem);

        Serializer serializer = new Persister();
        File dir = new File(context.getFilesDir(), OpenCartManager.FOLDER);
        dir = new File(dir, "XML");
        dir.mkdirs();
        File file = new File(dir, "cart-pp.xml");
        try {
            serializer.write(cartItems, file);
            FileInputStream fileInputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fileInputStream));
            StringBuilder responseOutput = new StringBuilder();
            responseOutput.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            String line = "";
            while ((line = reader.readLine()) != null) {
                responseOutput.append(line).append("\n");
            }
            reader.close();
            fileInputStream.close();

            return responseOutput.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  null;
    }


    /**
     * The system property puppibook.store.url points the store at another host, for example a
     * local one in runs and tests.
     */
    public static String getBaseURL() {
        // Read on every call, so setting the property at run time changes every URL built
        // afterwards. Its value should end in "/" because the builders append paths without one.
        return System.getProperty("puppibook.store.url", "https://store.example/");
    }


}

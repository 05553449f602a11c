/*
 * Keeps the process-wide state in one Application object: screens read and write the selected
 * product, markets, cart, order id and editing state through plain getters and setters, so a value
 * set on one screen is seen by the next. onCreate initialises Firebase before any screen runs,
 * which getDeviceTokenId relies on; the token then arrives later through a callback that stores it
 * and hands it to GpsClient. The notification database is opened on first request and reused after
 * that.
 */
package ai.dalridex.ixritra.story;

import ai.dalridex.ixritra.screen.EditPageAdapter;
import ai.dalridex.ixritra.utils.debug.view.CheckedMedia;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.notifications.local.NotificationDatabase;
import ai.ixritra.aibooks.products.item.Product;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.appcompat.widget.AppCompatEditText;

import com.dranoto.mvfacerecognizer.facedb.Face;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v3.gps.GpsClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the state that the screens hand on to each other (the selected product,
 * market, cart and order, the page being edited) and the messaging token of this device.
 */
public class StoryApplication extends Application {
    private static final String TAG = "StoryApplication";

    public enum BookCategory {BASIC, RECOMMENDED}

    /**
     * Static, so it belongs to the process rather than to this instance, and it stays RECOMMENDED
     * until setBookCategory changes it.
     */
    private static BookCategory bookCategory = BookCategory.RECOMMENDED;

    private Product selectedProduct;
    /**
     * Zero until setOrderId is called.
     */
    private int orderId;
    private Market market;
    /**
     * Starts as an empty list, but setMarkets stores whatever list it is given, including null,
     * and getMarkets hands out that same list, so changes made by a caller show here.
     */
    private List<Market> markets = new ArrayList<>();
    /**
     * Same rule as the markets: the cart list is shared by reference with every caller, and
     * setShoppingCartItems replaces it outright.
     */
    private List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();
    private CollectionMediaDescriptorDatabase.Page currentEditPage;
    /**
     * Final lists: they can never be replaced, only changed in place through the list their
     * getters return, so a screen that wants a fresh start must clear them.
     */
    private final List<AppCompatEditText> captionList = new ArrayList<>();
    private final List<String> swappedPhotoList = new ArrayList<>();
    private int currentPageIndex;
    private String currentSourceCollectionId;
    /**
     * Replaced outright by setPageDetailList; the getter returns the live list.
     */
    private List<EditPageAdapter.PageDetail> pageDetailList = new ArrayList<>();
    /**
     * Stays null until the token request started by getDeviceTokenId succeeds.
     */
    private String firebaseDeviceId;
    private NotificationDatabase notificationDatabase;
    private CheckedMedia selectedMediaDebug;
    private Face currentFace;

    /**
     * Initialises the default FirebaseApp from the google_app_id resource, as firebase-common's
     * start-up provider does, so that the messaging token can be asked for.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }

    public static void setBookCategory(BookCategory category) {
        bookCategory = category;
    }

    /**
     * Asks for this device's messaging token; it becomes the device id and is handed to GpsClient.
     */
    public void getDeviceTokenId(Context context) {
        // The token comes back asynchronously, so getFirebaseDeviceId called straight after this
        // can still return null; the listener runs only on success, so a failed request leaves the
        // id unset and GpsClient untouched.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            Log.i(TAG, "getDeviceTokenId: token received");
            firebaseDeviceId = token;
            GpsClient.setFirebaseTokenId(token);
        });
    }

    public String getFirebaseDeviceId() {
        return firebaseDeviceId;
    }

    /**
     * Synchronized so that two threads asking at the same time cannot both find the field null and
     * each open a database; later calls return the stored instance.
     */
    public synchronized NotificationDatabase getNotificationDatabase() {
        if (notificationDatabase == null) {
            notificationDatabase = NotificationDatabase.getInstance(this);
        }
        return notificationDatabase;
    }

    public Product getSelectedProduct() {
        return selectedProduct;
    }

    public void setSelectedProduct(Product selectedProduct) {
        this.selectedProduct = selectedProduct;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public Market getMarket() {
        return market;
    }

    public void setMarket(Market market) {
        this.market = market;
    }

    public List<Market> getMarkets() {
        return markets;
    }

    public void setMarkets(List<Market> markets) {
        this.markets = markets;
    }

    public List<ShoppingCartItem> getShoppingCartItems() {
        return shoppingCartItems;
    }

    public void setShoppingCartItems(List<ShoppingCartItem> shoppingCartItems) {
        this.shoppingCartItems = shoppingCartItems;
    }

    public CollectionMediaDescriptorDatabase.Page getCurrentEditPage() {
        return currentEditPage;
    }

    public void setCurrentEditPage(CollectionMediaDescriptorDatabase.Page currentEditPage) {
        this.currentEditPage = currentEditPage;
    }

    public List<AppCompatEditText> getCaptionList() {
        return captionList;
    }

    public List<String> getSwappedPhotoList() {
        return swappedPhotoList;
    }

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }

    public String getCurrentSourceCollectionId() {
        return currentSourceCollectionId;
    }

    public void setCurrentSourceCollectionId(String currentSourceCollectionId) {
        this.currentSourceCollectionId = currentSourceCollectionId;
    }

    public List<EditPageAdapter.PageDetail> getPageDetailList() {
        return pageDetailList;
    }

    public void setPageDetailList(List<EditPageAdapter.PageDetail> pageDetailList) {
        this.pageDetailList = pageDetailList;
    }

    public CheckedMedia getSelectedMediaDebug() {
        return selectedMediaDebug;
    }

    public void setSelectedMediaDebug(CheckedMedia selectedMediaDebug) {
        this.selectedMediaDebug = selectedMediaDebug;
    }

    public Face getCurrentFace() {
        return currentFace;
    }

    public void setCurrentFace(Face currentFace) {
        this.currentFace = currentFace;
    }
}

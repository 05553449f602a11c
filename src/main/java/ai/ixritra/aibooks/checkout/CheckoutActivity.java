/*
 * Runs the checkout flow and the upload of print files behind it. One Next button moves between
 * step fragments (cart, upgrades, upsells, addresses, pickup, shipping, summary, payment) by
 * finding the visible one by tag, and those fragments read and write the order's shared state
 * through this class's getters and setters. submitOrder finalises the order with the cart service
 * and posts the payment result. preparePhotos starts a background task for each unfinished item
 * that gathers its photos, text bitmaps and cover into an upload map and writes a layout JSON
 * fitting the product kind. Uploads then run as a chain: getFileList, registerUploads,
 * UploadFileTask, checkUploadProgress, registerLayout, UploadLayoutTask and assetsCompleted. A
 * network callback pauses unfinished items on loss and resumes them on return, and cart state is
 * kept in a per-user file and the instance bundle.
 */
package ai.ixritra.aibooks.checkout;

import ai.ixritra.aibooks.checkout.dialog.PayInStoreDialog;
import ai.ixritra.aibooks.checkout.dialog.PickupDeliveryDialog;
import ai.ixritra.aibooks.checkout.fragment.AddNewAddressFragment;
import ai.ixritra.aibooks.checkout.fragment.AddressListFragment;
import ai.ixritra.aibooks.checkout.fragment.DeliveryPickupFragment;
import ai.ixritra.aibooks.checkout.fragment.PaymentMethodFragment;
import ai.ixritra.aibooks.checkout.fragment.PickUpInformationFragment;
import ai.ixritra.aibooks.checkout.fragment.PickUpListFragment;
import ai.ixritra.aibooks.checkout.fragment.ShippingMethodsFragment;
import ai.ixritra.aibooks.checkout.fragment.ShoppingCartFragment;
import ai.ixritra.aibooks.checkout.fragment.ShoppingCartSummaryFragment;
import ai.ixritra.aibooks.checkout.fragment.UpgradesListFragment;
import ai.ixritra.aibooks.checkout.fragment.UpsellsListFragment;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.item.Address;
import ai.ixritra.aibooks.checkout.item.CreditCard;
import ai.ixritra.aibooks.checkout.item.Promotion;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.item.AddressMeta;
import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry;
import ai.ixritra.aibooks.checkout.opencart.item.ShippingMethod;
import ai.ixritra.aibooks.checkout.opencart.item.Store;
import ai.ixritra.aibooks.checkout.opencart.response.GetCustomerResponse;
import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.item.Upgrade;
import ai.ixritra.aibooks.products.item.Upgrades;
import ai.ixritra.aibooks.products.item.UpsellProduct;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.dalridex.ixritra.utils.SharedPrefManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.dranoto.v3.effect.MvEffects;
import com.dranoto.v3.gps.GpsClient;
import com.puppibook.app.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import okhttp3.OkHttpClient;
import ai.ixritra.aibooks.checkout.opencart.OpenCartRepository;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.response.ListProductsResponse;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.item.PrintCategory;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.gps.UploadInfo;
import ai.dalridex.ixritra.screen.WebActivity;
import ai.dalridex.ixritra.screen.LaunchActivity;
import ai.dalridex.ixritra.story.StoryApplication;
import android.content.Intent;
import android.net.NetworkInfo;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import ai.dalridex.ixritra.opencart.templates.TemplateManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import com.google.gson.GsonBuilder;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.gps.model.Element;
import com.dranoto.v3.gps.model.Rect;
import com.dranoto.v3.gps.utils.GpsLogger;
import java.io.File;
import java.io.FileOutputStream;
import ai.ixritra.aibooks.database.PrintItem;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import com.dranoto.v3.gps.model.Source;
import com.dranoto.v3.gps.model.Template;
import ai.ixritra.aibooks.calendar.Utils;
import ai.dalridex.ixritra.opencart.templates.item.Asset;
import ai.dalridex.ixritra.opencart.templates.item.Target;
import ai.dalridex.ixritra.opencart.templates.response.GetTemplateResponse;
import android.graphics.Color;
import android.text.Layout;
import androidx.appcompat.widget.ViewUtils;
import com.dranoto.v3.gps.model.ElementV2;
import com.dranoto.v3.gps.model.ProductV2;
import com.dranoto.v3.gps.model.SurfaceV2;
import ai.dalridex.ixritra.gps.FileInfo;
import ai.dalridex.ixritra.opencart.templates.item.Month;
import ai.dalridex.ixritra.opencart.templates.item.Year;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.LinkedList;
import ai.ixritra.aibooks.checkout.gps.RegisterCoverUploadRequest;
import ai.ixritra.aibooks.checkout.gps.RegisterLayoutUploadRequest;
import ai.ixritra.aibooks.products.item.Relative;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import com.dranoto.asset.ixritra.ui.screen.IxriTraPageAdapterV3;
import okhttp3.ResponseBody;
import org.json.JSONObject;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import ai.ixritra.aibooks.products.item.Spine;
import ai.dalridex.ixritra.gps.GpsPage;
import android.util.Size;
import com.dranoto.v3.text.TextRenderer;
import ai.ixritra.aibooks.checkout.fragment.OrderConfirmationFragmentV2;
import ai.ixritra.aibooks.checkout.fragment.UploadProgressFragment;
import ai.ixritra.aibooks.checkout.gps.RegisterUploadRequest;
import java.util.Iterator;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.request.GetShippingMethodsRequest;
import ai.ixritra.aibooks.checkout.opencart.request.PaymentPostBackRequest;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateCartProductRequest;
import ai.ixritra.aibooks.checkout.opencart.request.UpdateCartRequest;
import ai.ixritra.aibooks.checkout.opencart.response.AddCartProductResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetShippingMethodsResponse;
import ai.ixritra.aibooks.checkout.opencart.response.PaymentPostBackResponse;
import ai.ixritra.aibooks.checkout.opencart.response.UpdateCartResponse;
import ai.ixritra.aibooks.util.LocaleUtils;
import ai.ixritra.aibooks.util.ResourceUtils;
import ai.ixritra.aibooks.util.analytics.AppsFlyerUtilsV2;
import ai.ixritra.aibooks.util.analytics.FacebookEventsUtils;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;
import androidx.annotation.NonNull;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import java.io.IOException;
import org.json.JSONException;
import ai.ixritra.aibooks.checkout.gps.AssetsCompletedRequest;
import ai.dalridex.ixritra.gps.GetFilesRequest;
import ai.dalridex.ixritra.gps.GetFilesResponse;
import ai.dalridex.ixritra.opencart.item.GetReferralRequest;
import ai.dalridex.ixritra.opencart.item.ResponseGetReferral;
import android.util.Base64;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.json.JSONArray;
import ai.ixritra.aibooks.checkout.opencart.item.CartTotalAddOn;
import ai.ixritra.aibooks.checkout.opencart.item.CartTotalAddress;
import ai.ixritra.aibooks.checkout.opencart.item.CartTotalRequestItem;
import ai.ixritra.aibooks.dialog.AiBooksSimpleAlertDialog;
import ai.ixritra.aibooks.dialog.ChangedToDefaultCoverDialog;
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import com.google.gson.reflect.TypeToken;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import android.app.ActivityManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import java.util.Locale;

/**
 * Fragments reach this activity's state through the public getters and setters near the end. Most
 * fields have no other owner, so a fragment that changes a selection also changes what Next,
 * submitOrder and the layout builders read.
 */
public class CheckoutActivity extends AppCompatActivity {
    private static final String TAG = CheckoutActivity.class.getSimpleName();
    private static final boolean UPLOAD_TO_GPS = true;

    /**
     * Seconds for the OkHttpClient built in onCreate, which uploadFileToGPS and uploadLayoutFile
     * use for their PUTs to signed URLs. The write limit of 180 s gives the request body, a whole
     * image or layout file, three times the time allowed for connecting or reading.
     */
    private static final long CONNECT_TIMEOUT = 60L;
    private static final long READ_TIMEOUT = 60L;
    private static final long WRITE_TIMEOUT = 180L;

    /**
     * Intent actions; onCreate stores the intent's action through setAction. addFirstFragment
     * compares against the literal text of ACTION_ADD_ITEM, and every other non-null action goes
     * straight to the cart.
     */
    public static final String ACTION_SHOW_CART = "ACTION_SHOW_CART";
    public static final String ACTION_ADD_ITEM = "ACTION_ADD_ITEM";
    public static final String ACTION_REORDER_ITEM = "ACTION_REORDER_ITEM";

    /**
     * Created in onCreate. checkReferral reads the stored referral id from it, both for the
     * request and as the code it accepts.
     */
    private SharedPrefManager sharedPrefManager;

    // checkout progress
    public static final int PROGRESS_CART = 1;
    /**
     * Steps of the progress bar. updateProgress parses each step view's string tag as one of these
     * numbers and selects every view whose number is at most the current step. For example
     * PROGRESS_SUMMARY, 3, selects the views tagged 1, 2 and 3 and leaves those tagged 4
     * unselected.
     */
    public static final int PROGRESS_PICKUP_SEND = 2;
    public static final int PROGRESS_SUMMARY = 3;
    public static final int PROGRESS_PAYMENT = 4;

    // cart mode
    public static final int CART_MODE_DTH_ONLY = 0;
    /**
     * Delivery modes for the whole cart. updateCartMode sets only PIS_ONLY or DTH_ONLY. Next on
     * the cart routes PIS_ONLY to the pickup-or-deliver dialog, DTH_ONLY to the address list and
     * MIX to DeliveryPickupFragment, and MIX also makes the pickup list go on to the address list
     * instead of the summary.
     */
    public static final int CART_MODE_PIS_ONLY = 1;
    public static final int CART_MODE_MIX = 2;

    /**
     * Image effect engine. getEffectsInstance creates and initialises it on first use, and
     * unInitEffects releases it after each photo preparation and in onPause; the next call then
     * builds a fresh one.
     */
    private MvEffects mvEffects;
    /**
     * Built once in onCreate with the timeouts above and used with blocking calls by the two
     * upload methods, which run on pool threads.
     */
    private OkHttpClient okHttpClient;
    /**
     * Created lazily by showProgressDialog and reused for every later show; hideProgressDialog
     * only dismisses it.
     */
    public ProgressDialog mProgressDialog;

    private ImageView ivClose;
    private TextView txtTitle;
    private ImageView ivBack;
    private Button btnNext;
    private TextView txtPrice;
    private ConstraintLayout frmBottom;
    private ConstraintLayout frmNoConnection;
    private ConstraintLayout frmProgressBar;
    /**
     * Upload banner. checkUploadProgress shows it while any item is unfinished and
     * UploadProgressFragment is not visible, and hides it once all items are done.
     */
    private FrameLayout frmUploadProgress;
    private ProgressBar progressBarUpload;
    private TextView txtUploadProgress;

    private List<Address> addresses = new ArrayList<>();
    /**
     * Delivery address picked in the address list. getShippingMethodsForOrder, the home-delivery
     * branch of submitOrder and getCartTotalRequestItems all read its id.
     */
    private Address selectedAddress;
    private AutocompletePrediction addressPrediction;

    /**
     * Stores offered for pickup. Leaving PickUpListFragment with back clears this list and the
     * selected store, so the next visit starts empty.
     */
    private List<Store> pickUpLocations = new ArrayList<>();
    /**
     * Store picked for pickup. The pickup-list branch of Next logs its id and name, and
     * submitOrder sends its id, parsed as an int, as the address id.
     */
    private Store selectedPickUpLocation;
    private List<ShippingMethod> shippingMethods = new ArrayList<>();
    /**
     * getShippingMethodsForOrder sets this to the first returned method, and
     * ShippingMethodsFragment may change it; submitOrder sends its type for home delivery.
     */
    private ShippingMethod selectedShippingMethod;
    private List<Promotion> promotions = new ArrayList<>();
    private Promotion selectedPromotion;
    /**
     * The cart. loadData replaces this list with the application's own list object, so adding or
     * clearing here also changes what StoryApplication holds. restoreState replaces it with a
     * deserialised copy and hands that copy back to the application.
     */
    private List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();
    private List<CreditCard> creditCards = new ArrayList<>();
    private CreditCard selectedCreditCard;
    private List<UpsellProduct> upsells = new ArrayList<>();
    private UpsellProduct selectedUpsell;
    private Upgrades upgrades;
    private Upgrade selectedUpgrade;

    /**
     * Set once the order is paid. saveCartState then deletes the saved cart file instead of
     * writing it, and the flag survives recreation through the instance bundle.
     */
    private boolean paymentCompleted = false;
    /**
     * Order id captured in onPaymentCompleted just before the application's order id is reset to
     * 0, so it is still known after the reset.
     */
    private int paidOrderId;
    private String karnaClientToken;
    private String stripeKey = "";
    /**
     * Calendar month keys of the form year_MM_SS, filled and sorted by
     * prepareLayoutFileForCalendar from the template metadata. GRID assets pick their month from
     * this list by surface position.
     */
    private List<String> yearMonthList = new ArrayList<>();
    /**
     * Referral code the server accepted in checkReferral. submitOrder sends it and, when
     * refDiscount is above zero, also sends it as the voucher.
     */
    String validRefCode;

    private GetCustomerResponse getCustomerResponse;
    private List<DeliveryCountry> phoneCountries = new ArrayList<>();
    /**
     * Phone countries keyed by phone code. The map itself is not saved in the bundle; restoreState
     * rebuilds it from phoneCountries.
     */
    private Map<String, DeliveryCountry> phoneCountryMap = new HashMap<>();
    private AddressMeta addressMeta;

    /**
     * Starts as DTH_ONLY and is recomputed by updateCartMode; it is saved and restored with the
     * instance state.
     */
    private int cartMode = CART_MODE_DTH_ONLY;
    /**
     * True when the customer chose pay in store. With a PIS_ONLY cart, Next on the summary then
     * submits without a payment step, and submitOrder sends the shipping code cop instead of pis.
     */
    private boolean cashOnPickup = false;
    /**
     * True when the customer chose pickup over delivery. It decides whether submitOrder sends
     * store or address data, and whether getCartTotalRequestItems sends plain quantities or
     * per-address lines.
     */
    private boolean pickUpInStore = false;
    /**
     * Order amounts set by the fragments through setters; this class does not compute them.
     * grandTotal decides whether Next on the summary needs a payment step, and all of them are
     * logged after payment and passed to the purchase events.
     */
    private double cartSubTotal = 0;
    private double shippingCost = 0;
    private double discount = 0;
    private double refDiscount = 0;
    private double grandTotal = 0;
    private double tax = 0;
    /**
     * Voucher code sent with the order. It starts empty, and submitOrder swaps in the referral
     * code when a referral discount applies.
     */
    private String voucher = "";
    private String orderTime = "";
    /**
     * Flag for the fragments that price the cart; going back from the summary sets it to true
     * again.
     */
    private boolean needToFetchPrices = true;

    /**
     * Shared pool of three threads for PreparePhotosTask, UploadFileTask and UploadLayoutTask. At
     * most three of these run at once and the rest wait in the pool's queue, so one item's
     * preparation can hold up another item's uploads.
     */
    private ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(3);
    /**
     * Registered in onCreate on the default network and removed in onDestroy. It pauses unfinished
     * uploads when the network is lost and resumes them when one becomes available.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Log.i(TAG, "onAvailable: cartItemsVerified = " + cartItemsVerified);
            // Uploads resume only after something has called setCartItemsVerified(true);
            // availability events before that are ignored.
            if (cartItemsVerified) {
                resumeUploads();
            }
        }

        @Override
        public void onLost(Network network) {
            Log.i(TAG, "onLost: shoppingCartItems.size = " + shoppingCartItems.size());
            for (ShoppingCartItem cartItem : shoppingCartItems) {
                Log.i(TAG, "onLost: cartItem state = " + cartItem.getState());
                // Items already completed or carried over from a reorder are left alone. Every
                // other item is paused and its layout flag cleared, so resumeUploads re-queries
                // its files and registerLayout will run again for it.
                if (cartItem.getState() != ShoppingCartItem.State.UPLOADING_COMPLETED &&
                        cartItem.getState() != ShoppingCartItem.State.REORDER_ITEM) {
                    cartItem.setState(ShoppingCartItem.State.UPLOAD_PAUSED);
                    cartItem.setLayOutUploaded(false);
                }
            }
        }
    };
    /**
     * Set through setCartItemsVerified and kept in the instance bundle; the network callback
     * resumes uploads only while it is true.
     */
    private boolean cartItemsVerified = false;

    /**
     * Starts as the cart action. onCreate overwrites it with the intent's action, which may be
     * null, and restoreState then overwrites that with the saved action.
     */
    private String action = ACTION_SHOW_CART;

    /**
     * Time of the last accepted Next tap; the check below ignores taps within one second of it.
     */
    private long lastClickTime = 0;
    /**
     * Next has one listener for every step. It looks up each step fragment by the tag
     * replaceFragment gave it and acts on the one that is visible, so the branch taken depends on
     * which single fragment is on screen.
     */
    private View.OnClickListener nextButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "onClick: Next");
            long now = System.currentTimeMillis();
            // ignore repeated taps within one second
            if (now - lastClickTime > 1000) {
                AddressListFragment addressListFragment = (AddressListFragment) getSupportFragmentManager()
                        .findFragmentByTag("AddressListFragment");
                ShoppingCartFragment shoppingCartFragment = (ShoppingCartFragment) getSupportFragmentManager()
                        .findFragmentByTag("ShoppingCartFragment");
                ShippingMethodsFragment shippingMethodsFragment = (ShippingMethodsFragment) getSupportFragmentManager()
                        .findFragmentByTag("ShippingMethodsFragment");
                ShoppingCartSummaryFragment summaryFragment = (ShoppingCartSummaryFragment) getSupportFragmentManager()
                        .findFragmentByTag("ShoppingCartSummaryFragment");
                AddNewAddressFragment addNewAddressFragment = (AddNewAddressFragment) getSupportFragmentManager()
                        .findFragmentByTag("AddNewAddressFragment");
                PickUpListFragment pickUpListFragment = (PickUpListFragment) getSupportFragmentManager()
                        .findFragmentByTag("PickUpListFragment");
                PickUpInformationFragment pickUpInformationFragment = (PickUpInformationFragment) getSupportFragmentManager()
                        .findFragmentByTag("PickUpInformationFragment");
                UpsellsListFragment upsellsListFragment = (UpsellsListFragment) getSupportFragmentManager()
                        .findFragmentByTag("UpsellsListFragment");
                UpgradesListFragment upgradesListFragment = (UpgradesListFragment) getSupportFragmentManager()
                        .findFragmentByTag("UpgradesListFragment");

                // Offline taps stop here, before lastClickTime is updated. The dialog's OK replays
                // the tap with performClick, so the retry is not swallowed by the one-second
                // throttle.
                boolean connected = NetworkUtils.isConnected(CheckoutActivity.this);
                Log.i(TAG, "onClick: Next isConnected = " + connected);
                if (!connected) {
                    new NoInternetDialog(CheckoutActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onOkClicked() {
                            btnNext.performClick();
                        }
                    }).show();
                    return;
                }
                // Only a tap that passed the connection check counts for the throttle.
                lastClickTime = now;

                // From the address list, only the shipping-method request starts here; its
                // callback opens the shipping or summary screen once methods arrive. The address
                // is also appended to the order log and pushed under order-<id>.
                if (addressListFragment != null && addressListFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + addressListFragment.getTag());
                    getShippingMethodsForOrder();
                    GPSManager gpsManager = GPSManager.getInstance();
                    gpsManager.appendLogLine("addressSelected", "address", selectedAddress.toString());
                    gpsManager.pushLog(String.format("order-%d", getStoryApplication().getOrderId()),
                            gpsManager.getLog());
                } else if (upgradesListFragment != null && upgradesListFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + upgradesListFragment.getTag());
                    // With an upgrade chosen, upgradeProduct clones the project and opens the cart
                    // once the new cover is saved; without one, the cart opens at once.
                    if (selectedUpgrade != null) {
                        upgradeProduct();
                    } else {
                        ShoppingCartFragment fragment = new ShoppingCartFragment();
                        replaceFragment(fragment);
                    }
                } else if (upsellsListFragment != null && upsellsListFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + upsellsListFragment.getTag());
                    // Leaving the upsell list always goes to the cart; the upsell choice itself is
                    // held in selectedUpsell.
                    ShoppingCartFragment fragment = new ShoppingCartFragment();
                    replaceFragment(fragment);
                } else if (addNewAddressFragment != null && addNewAddressFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + addNewAddressFragment.getTag());
                    // The address form saves the address itself; this activity does not navigate
                    // from here.
                    addNewAddressFragment.addNewAddress();
                } else if (shippingMethodsFragment != null && shippingMethodsFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + shippingMethodsFragment.getTag());
                    // From the shipping chooser the summary opens; selectedShippingMethod already
                    // holds the choice.
                    ShoppingCartSummaryFragment fragment = new ShoppingCartSummaryFragment();
                    replaceFragment(fragment);
                } else if (shoppingCartFragment != null && shoppingCartFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + shoppingCartFragment.getTag());
                    // Pushes the current quantity and amount of every item to the server before
                    // leaving the cart. The requests are asynchronous, so the navigation below
                    // does not wait for them.
                    updateCartProducts();
                    if (cartMode == CART_MODE_PIS_ONLY) {
                        // For an all-pickup cart the customer still chooses between pickup and
                        // delivery. The dialog sets pickUpInStore and opens the pickup form or the
                        // address list, and a help spotlight is shown over it.
                        PickupDeliveryDialog dialog = new PickupDeliveryDialog(CheckoutActivity.this,
                                new PickupDeliveryDialog.DialogListener() {
                            @Override
                            public void onPickupInStoreClicked() {
                                Log.i(TAG, "onPickupInStoreClicked: ");
                                setPickUpInStore(true);
                                PickUpInformationFragment fragment = new PickUpInformationFragment();
                                replaceFragment(fragment);
                            }

                            @Override
                            public void onDeliverClicked() {
                                Log.i(TAG, "onDeliverClicked: ");
                                setPickUpInStore(false);
                                AddressListFragment fragment = new AddressListFragment();
                                replaceFragment(fragment);
                            }
                        });
                        dialog.show();
                        startHelpPickupDelivery(dialog);
                    } else if (cartMode == CART_MODE_DTH_ONLY) {
                        // A delivery-only cart skips the choice and opens the address list.
                        AddressListFragment fragment = new AddressListFragment();
                        replaceFragment(fragment);
                    } else {
                        // A mixed cart opens the screen that splits pickup and delivery.
                        DeliveryPickupFragment fragment = new DeliveryPickupFragment();
                        replaceFragment(fragment);
                    }
                } else if (pickUpInformationFragment != null && pickUpInformationFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + pickUpInformationFragment.getTag());
                    // The pickup form's data is kept, so submitOrder can send it as address meta
                    // with the store id.
                    addressMeta = pickUpInformationFragment.getAddressMeta();
                    PickUpListFragment fragment = new PickUpListFragment();
                    replaceFragment(fragment);
                } else if (pickUpListFragment != null && pickUpListFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + pickUpListFragment.getTag());
                    // When pay in store is offered, a dialog lets the customer choose it or pay
                    // online; otherwise online payment is assumed. Each path logs the store and
                    // payment choice, sets cashOnPickup, and goes to the address list for a mixed
                    // cart or to the summary otherwise.
                    if (ProductUtils.isPayInStore()) {
                        Log.i(TAG, "onClick: COP available");
                        PayInStoreDialog dialog = new PayInStoreDialog(CheckoutActivity.this,
                                new PayInStoreDialog.DialogListener() {
                            @Override
                            public void onPayInStoreClicked() {
                                Log.i(TAG, "onPayInStoreClicked+");
                                GPSManager gpsManager = GPSManager.getInstance();
                                gpsManager.appendLogLine("pickupLocationSelected", "store id",
                                        selectedPickUpLocation.getStoreId());
                                gpsManager.appendLogLine("pickupLocationSelected", "store name",
                                        selectedPickUpLocation.getName());
                                gpsManager.appendLogLine("pickupLocationSelected", "payment", "Pay In Store");
                                gpsManager.pushLog(String.format("order-%d", getStoryApplication().getOrderId()),
                                        gpsManager.getLog());
                                // Paying in store is remembered for the summary step and for
                                // submitOrder's shipping code.
                                cashOnPickup = true;
                                if (cartMode == CART_MODE_MIX) {
                                    AddressListFragment fragment = new AddressListFragment();
                                    replaceFragment(fragment);
                                } else {
                                    ShoppingCartSummaryFragment fragment = new ShoppingCartSummaryFragment();
                                    replaceFragment(fragment);
                                }
                            }

                            @Override
                            public void onPayOnlineClicked() {
                                Log.i(TAG, "onPayOnlineClicked+");
                                GPSManager gpsManager = GPSManager.getInstance();
                                gpsManager.appendLogLine("pickupLocationSelected", "store id",
                                        selectedPickUpLocation.getStoreId());
                                gpsManager.appendLogLine("pickupLocationSelected", "store name",
                                        selectedPickUpLocation.getName());
                                gpsManager.appendLogLine("pickupLocationSelected", "payment", "Pay Online");
                                gpsManager.pushLog(String.format("order-%d", getStoryApplication().getOrderId()),
                                        gpsManager.getLog());
                                cashOnPickup = false;
                                if (cartMode == CART_MODE_MIX) {
                                    AddressListFragment fragment = new AddressListFragment();
                                    replaceFragment(fragment);
                                } else {
                                    ShoppingCartSummaryFragment fragment = new ShoppingCartSummaryFragment();
                                    replaceFragment(fragment);
                                }
                            }
                        });
                        dialog.show();
                        startHelpPayInStore(dialog);
                    } else {
                        // Without pay in store, the store choice is logged with online payment and
                        // cashOnPickup is cleared.
                        Log.i(TAG, "onClick: COP not available");
                        GPSManager gpsManager = GPSManager.getInstance();
                        gpsManager.appendLogLine("pickupLocationSelected", "store id",
                                selectedPickUpLocation.getStoreId());
                        gpsManager.appendLogLine("pickupLocationSelected", "store name",
                                selectedPickUpLocation.getName());
                        gpsManager.appendLogLine("pickupLocationSelected", "payment", "Pay Online");
                        gpsManager.pushLog(String.format("order-%d", getStoryApplication().getOrderId()),
                                gpsManager.getLog());
                        cashOnPickup = false;
                        if (cartMode == CART_MODE_MIX) {
                            AddressListFragment fragment = new AddressListFragment();
                            replaceFragment(fragment);
                        } else {
                            ShoppingCartSummaryFragment fragment = new ShoppingCartSummaryFragment();
                            replaceFragment(fragment);
                        }
                    }
                } else if (summaryFragment != null && summaryFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + summaryFragment.getTag());
                    // Only a positive total needs a payment screen, and a pickup-only cart paid in
                    // store skips it too. For example a total of 0 after a full voucher, or a
                    // pickup-only order with cashOnPickup set, goes straight to submitOrder.
                    if (grandTotal > 0) {
                        if (cartMode == CART_MODE_PIS_ONLY && cashOnPickup) {
                            submitOrder();
                        } else {
                            PaymentMethodFragment fragment = new PaymentMethodFragment();
                            replaceFragment(fragment);
                        }
                    } else {
                        submitOrder();
                    }
                }
            }
        }
    };

    /**
     * Order matters in onCreate: the intent action is set before restoreState so a saved action
     * wins, createUI runs before the first fragment shows its loading bar, and the network
     * callback is registered last, after the upload client exists, because registering can report
     * an available network at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        this.sharedPrefManager = new SharedPrefManager(this);

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Colours the status bar; the flag added above is needed for setStatusBarColor to take
        // effect.
        window.setStatusBarColor(this.getColor(R.color.colorBaseTopBarBG));

        setAction(getIntent().getAction());
        if (savedInstanceState != null)
            restoreState(savedInstanceState);

        // Asks again for the device token when the upload client has none. Any error here is
        // printed and checkout continues.
        try {
            if (GpsClient.getFirebaseTokenId() == null) {
                Log.i(TAG, "onCreate: GpsClient.getFirebaseTokenId() is null! getDeviceTokenId again!");
                this.getStoryApplication().getDeviceTokenId(this);
            }
        }
        catch (Throwable ex) {
            ex.printStackTrace();
        }

        createUI();
        loadData();
        // A null bundle means a fresh start. With a saved bundle the fragment manager restores the
        // visible step, and addFirstFragment adds nothing.
        checkAndAddFirstFragment(savedInstanceState);

        // The progress bar always starts at the cart step.
        updateProgress(PROGRESS_CART);

        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS) // write timeout
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS) // read timeout
                .build();

        // registering a callback on the default network:
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // On API 24 and above the callback follows the default network; older versions use a
        // request for any network with internet capability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cm.registerDefaultNetworkCallback(networkCallback);
        } else {
            NetworkRequest request =
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build();
            cm.registerNetworkCallback(request, networkCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterNetworkCallback throws when the callback is not registered, so the call is
        // wrapped and any error is only printed.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Restarts the upload chain for paused items through getFileList, then reattaches the progress
     * callback to every upload entry. The inner loop runs after getFileList has rebuilt the item's
     * entries, so the callbacks land on the fresh entries.
     */
    public void resumeUploads() {
        Log.i(TAG, "resumeUploads: shoppingCartItems.size = " + shoppingCartItems.size());
        for (ShoppingCartItem cartItem : shoppingCartItems) {
            Log.i(TAG, "resumeUploads: cartItem state = " + cartItem.getState());
            // Items in any other state are not re-queried, but their existing entries still get
            // the callback below.
            if (cartItem.getState() == ShoppingCartItem.State.UPLOAD_PAUSED) {
                getFileList(cartItem);
            }
            // Re-attach the progress callback to every pending upload
            for (String key : cartItem.getUploadInfoMap().keySet()) {
                UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(key);
                if (uploadInfo != null) {
                    uploadInfo.setCallback(new UploadInfo.Callback() {
                        @Override
                        public void onCompleted() {
                            checkUploadProgress();
                        }
                    });
                }
            }
        }
    }

    /**
     * Binds the views and their click handlers; the getters near the end expose several of them to
     * the fragments.
     */
    private void createUI() {

        frmProgressBar = findViewById(R.id.progress_bar);
        progressBarUpload = findViewById(R.id.progress_bar_upload);
        txtUploadProgress = findViewById(R.id.txt_upload_progress);
        frmUploadProgress = findViewById(R.id.frm_upload_progress);
        frmBottom = findViewById(R.id.frm_bottom);
        frmNoConnection = findViewById(R.id.frm_no_connection);

        ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ivClose = findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing empties the shared cart list and resets the order id to 0 before opening
                // the feedback page; onActivityResult then returns to LaunchPhotocardActivity.
                shoppingCartItems.clear();
                getStoryApplication().setOrderId(0);
                Intent intent = new Intent(CheckoutActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.txt_let_us_know_your_feedback));
                // The same survey code is passed both as an extra and as the request code, so the
                // page and the result carry one value.
                intent.putExtra("requestCode", LaunchActivity.REQUEST_CODE_SURVEY);
                startActivityForResult(intent, LaunchActivity.REQUEST_CODE_SURVEY);
            }
        });

        txtTitle = findViewById(R.id.txt_title);
        txtPrice = findViewById(R.id.txt_price);

        btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(nextButtonClickListener);
    }

    public StoryApplication getStoryApplication() {
        return ((StoryApplication) getApplication());
    }

    /**
     * Loads the market's products before any step is shown, so the fragments find prices and
     * products in place. Offline, a dialog retries the whole check; with no market set, nothing is
     * added and the loading bar stays hidden.
     */
    private void checkAndAddFirstFragment( Bundle state) {
        Log.i(TAG, "checkAndAddFirstFragment+");
        if (NetworkUtils.isConnected(this)) {
            Market market = getStoryApplication().getMarket();
            if (market != null) {
                showProgressBar();
                // The observer is bound to this activity's lifecycle; each emission hides the
                // loading bar and calls addFirstFragment with the original bundle.
                OpenCartRepository.getInstance(this).getProductsFromOC(market.getMarketId()).observe(CheckoutActivity.this, new Observer<ListProductsResponse>() {
                    @Override
                    public void onChanged(ListProductsResponse listProductsResponse) {
                        hideProgressBar();
                        addFirstFragment(state);
                    }
                });
            }
        } else {
            new NoInternetDialog(this, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    // The retry keeps the same bundle, so a recreated activity still skips adding
                    // a fragment.
                    checkAndAddFirstFragment(state);
                }
            }).show();
        }
    }

    /**
     * The loading bar is looked up on every call; showProgressBar and hideProgressBar only change
     * its visibility.
     */
    public void showProgressBar() {
        ProgressBar progressBarLoading = (ProgressBar) findViewById(R.id.progress_bar_loading);
        progressBarLoading.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        ProgressBar progressBarLoading = (ProgressBar) findViewById(R.id.progress_bar_loading);
        progressBarLoading.setVisibility(View.GONE);
    }

    /**
     * Picks the first step, for a fresh start only. With a connected active network and no saved
     * state, an added project goes to upgrades, then to upsells that fit its quantity, else to the
     * cart; any other action opens the cart. A null action or an unknown project adds nothing.
     */
    private void addFirstFragment(@Nullable Bundle state) {
        Log.i(TAG, "addFirstFragment state = " + state);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {
            Log.i(TAG, "addFirstFragment: getType = " + activeNetworkInfo.getTypeName() + " isConnected = " + activeNetworkInfo.isConnected());
            if (activeNetworkInfo.isConnected()) {
                // Hides the no-connection panel once a connected network is seen.
                frmNoConnection.setVisibility(View.GONE);
                if (state == null) {
                    Log.i(TAG, "addFirstFragment: action = " + action);
                    if (action != null) {
                        if (action.equals("ACTION_ADD_ITEM")) {
                            // A missing extra gives -1, which finds no project, so no fragment is
                            // added.
                            long projectId = getIntent().getLongExtra("project.id", -1L);
                            Log.i(TAG, "addFirstFragment: projectId = " + projectId);
                            PrintProject printProject = PrintProjectDatabaseHelper.getProjectById(this, projectId);
                            if (printProject != null) {
                                Product product = printProject.getProduct();
                                Log.i(TAG, "addFirstFragment: product = " + product);
                                // Upgrades are offered before upsells, so a product with both
                                // shows the upgrade list first.
                                if (product.getUpgrades() != null && product.getUpgrades().getUpgrades().size() > 0) {
                                    addFragment(new UpgradesListFragment());
                                } else if (product.getUpsells() != null && product.getUpsells().getItems().size() > 0) {
                                    // Upsells are filtered by the project's amount, both limits
                                    // inclusive. For example with an amount of 10, an upsell for 5
                                    // to 20 is kept and one for 12 to 20 is dropped; if none
                                    // remain, the cart opens instead of the upsell list.
                                    int parentQuantity = printProject.getAmount();
                                    Log.i(TAG, "addFirstFragment: parentQuantity = " + parentQuantity);
                                    List<UpsellProduct> products = product.getUpsells().getProducts();
                                    // Keep only upsells whose quantity range covers the parent quantity
                                    List<UpsellProduct> filteredUpsellProducts = new ArrayList<>();
                                    for (UpsellProduct upsellProduct : products) {
                                        int lowerLimit = upsellProduct.getLowerLimit();
                                        Log.i(TAG, "addFirstFragment: upsell id = " + upsellProduct.getId() + " lowerLimit = " + lowerLimit + " upperLimit = " + upsellProduct.getUpperLimit());
                                        if (parentQuantity >= upsellProduct.getLowerLimit() && parentQuantity <= upsellProduct.getUpperLimit()) {
                                            filteredUpsellProducts.add(upsellProduct);
                                        }
                                    }
                                    Log.i(TAG, "addFirstFragment: filteredUpsellProducts size = " + filteredUpsellProducts.size());
                                    if (filteredUpsellProducts.isEmpty()) {
                                        addFragment(new ShoppingCartFragment());
                                    } else {
                                        addFragment(new UpsellsListFragment());
                                    }
                                } else {
                                    addFragment(new ShoppingCartFragment());
                                }
                            }

                        } else {
                            // Every other action, including show cart and reorder, starts at the
                            // cart.
                            addFragment(new ShoppingCartFragment());
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills promotions and credit cards with fixed entries built here and points shoppingCartItems
     * at the application's cart list.
     */
    private void loadData() {
        Promotion p1 = new Promotion();
        p1.setCategory(PrintCategory.PHOTO_PRINT);
        p1.setPromoTag("Great value");
        p1.setName("Square prints");
        p1.setOriginalPrice("$12.00");
        p1.setDiscountedPrice("$5.99");
        p1.setDescription("Get a pack of 12 prints at 50% off!");

        Promotion p2 = new Promotion();
        p2.setCategory(PrintCategory.PHOTO_BOOK);
        p2.setName("Magnets");
        p2.setOriginalPrice("$6.00");
        p2.setDiscountedPrice("$3.00");
        p2.setDescription("Get your square magnets at 50% off");

        promotions.add(p1);
        promotions.add(p2);

        // Shares the application's list object rather than copying it, so the cart fragment and
        // this activity see the same items.
        shoppingCartItems = getStoryApplication().getShoppingCartItems();

        CreditCard creditCard = new CreditCard();
        creditCard.setName("Bank Of China");
        creditCard.setScheme("visa");
        creditCard.setCardNumber("**** **** **** 1111");

        CreditCard creditCard2 = new CreditCard();
        creditCard2.setName("DBS Singapore");
        creditCard2.setScheme("mastercard");
        creditCard2.setCardNumber("**** **** **** 2222");

        creditCards.add(creditCard);
        creditCards.add(creditCard2);
    }

    /**
     * Recomputes the cart mode from the items' pickup flags: every item pickable gives PIS_ONLY,
     * anything else gives DTH_ONLY. An empty cart counts zero of zero and so becomes PIS_ONLY, but
     * Next is disabled for it below.
     */
    public void updateCartMode() {
        Log.i(TAG, "updateCartMode: ");
        int pisCount = 0;
        for (ShoppingCartItem item : shoppingCartItems) {
            if (item.isPickupInStoreAvailable()) {
                pisCount++;
            }
        }
        Log.i(TAG, "updateCartMode: pisCount = " + pisCount);
        if (pisCount == shoppingCartItems.size()) {
            cartMode = CART_MODE_PIS_ONLY;
            Log.i(TAG, "updateCartMode: All PIS");
        } else {
            cartMode = CART_MODE_DTH_ONLY;
            Log.i(TAG, "updateCartMode: All DTH");
        }
        // Next stays disabled while the cart is empty.
        btnNext.setEnabled(shoppingCartItems.size() > 0);
    }

    /**
     * Starts background preparation for each printable item that is new or paused. Items already
     * completed, carried from a reorder, or not printable get no task.
     */
    public void preparePhotos() {
        Log.i(TAG, "preparePhotos+");
            for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
                // Only the first part of the book id, before any semicolon, is logged.
                String bookId[] = shoppingCartItem.getOcCartItem().getBookId().split(";");
                Log.i(TAG, "preparePhotos bookId = " + bookId[0] + " state = " + shoppingCartItem.getState());
                if (shoppingCartItem.getState() != ShoppingCartItem.State.UPLOADING_COMPLETED && shoppingCartItem.getState() != ShoppingCartItem.State.REORDER_ITEM) {
                    // Non-printable items are marked completed at once, so they never hold back
                    // allUploadsCompleted.
                    if (!shoppingCartItem.isPrintable()) {
                        shoppingCartItem.setState(ShoppingCartItem.State.UPLOADING_COMPLETED);
                    } else {
                        shoppingCartItem.appendLogLine("preparePhotos", "cartItem state", shoppingCartItem.getState().toString());
                        logDeviceState("preparePhotos", shoppingCartItem);
                        // An item in another state, such as one already uploading, gets no second
                        // task.
                        if (shoppingCartItem.getState() == ShoppingCartItem.State.INIT || shoppingCartItem.getState() == ShoppingCartItem.State.UPLOAD_PAUSED) {
                            PreparePhotosTask preparePhotosTask = new PreparePhotosTask(this, shoppingCartItem);
                            // The task runs on the shared three-thread pool, not on AsyncTask's
                            // default serial executor.
                            preparePhotosTask.executeOnExecutor(threadPoolExecutor);
                        }
                    }
                }
            }
    }


    /**
     * Builds the photo book layout: it converts the product's millimetre sizes to pixels, feeds
     * cover sizes, target rects and cover settings to the shared IxriTraUiEngine, asks it for the
     * product model, and writes that as product_<bookId>.json. It runs on a pool thread inside
     * PreparePhotosTask, after the cover and photos of the book were prepared.
     */
    private void prepareLayoutFileForBooks(final ShoppingCartItem bookItem) {
        Log.i(TAG, "prepareLayoutFileForBooks: ");
        final PrintProject printProject = bookItem.getPrintProject();
        CollectionMediaDescriptorDatabase.IxriTra book = CollectionMediaDescriptorDatabase.PhotoBooks.query(CheckoutActivity.this, printProject.getIxritraId());
        bookItem.appendLogLine("prepareLayoutFileForBooks", "status", "started");

        // set logger for GPS logs collector
        GpsLogger gpsLogger = new GpsLogger();
        // The engine is a shared singleton, so this logger collects the cover log of the current
        // book; it is pushed as <bookId>_createCoverSurface at the end.
        IxriTraUiEngine.getInstance().setGpsLogger(gpsLogger);
        // With no stored book for the project nothing is written, the layout path stays unset, and
        // registerLayout will later return without uploading.
        if (book != null) {

            CoverLayoutEngine.setCoverType(CoverLayoutEngine.getCoverType(book.getCoverTemplate()));
            Log.i(TAG, "prepareLayoutFileForBooks: CoverTemplate = " + book.getCoverTemplate());
            String json = null;
            try {
                // Every size below is millimetres times dpi over 25.4, rounded. For example a 210
                // mm cover width at 300 dpi gives 210 × 300 / 25.4 = 2480.3, so 2480 px.
                int dpi = printProject.getProduct().getSpecifications().getBase().getDpi();
                float coverWidth = Math.round((double) printProject.getProduct().getSpecifications().getDimensions().getCover().getWidth() * dpi / (double) 25.4f);
                float coverHeight = Math.round((double) printProject.getProduct().getSpecifications().getDimensions().getCover().getHeight() * dpi / (double) 25.4f);
                float coverSpine = 0;
                int spinesCount = 0;
                try {
                    spinesCount = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().size();
                    if (spinesCount > 0) {
                        // The page count leaves out the cover. A count below the first spine range
                        // takes the first width, above the last range the last width, and
                        // otherwise the range that holds it. For example with ranges 24–40 at 5 mm
                        // and 41–80 at 8 mm, 30 pages take 5 mm, which is 59.06 px at 300 dpi,
                        // kept unrounded.
                        int totalPageCount = (int) (book.getNumberOfPages() - 1);
                        double spineWidth;
                        if (totalPageCount < printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(0).getLowerLimit()) {
                            spineWidth = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(0).getWidth();
                            coverSpine = (float) (spineWidth * dpi / (double) 25.4f);
                        } else if (totalPageCount > printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(spinesCount - 1).getUpperLimit()) {
                            spineWidth = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(spinesCount - 1).getWidth();
                            coverSpine = (float) (spineWidth * dpi / (double) 25.4f);
                        } else {
                            // A count that falls in a gap between two ranges matches none, and the
                            // spine stays 0.
                            for (int i = 0; i < spinesCount; i++) {
                                int lower = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getLowerLimit();
                                int upper = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getUpperLimit();
                                if (totalPageCount >= lower && totalPageCount <= upper) {
                                    spineWidth = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getWidth();
                                    coverSpine = (float) (spineWidth * dpi / (double) 25.4f);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    // A spine failure is logged to the item and the cover is built with a zero
                    // spine.
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                // The spine height passed to the engine is always 0 here.
                float coverSpineHeight = 0;
                Rect coverBleed = new Rect(
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getCover().getBleed().getLeft() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getCover().getBleed().getTop() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getCover().getBleed().getRight() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getCover().getBleed().getBottom() * dpi / 25.4f)
                );
                // The product width is a spread, so a page is half its rounded pixel width. For
                // example 420 mm at 300 dpi rounds to 4961 px and gives a page width of 2480.5;
                // createJson later receives it cast to int, 2480.
                double pageWidth = Math.round(ProductUtils.getWidthMMForProduct(printProject.getProduct()) * dpi / 25.4f) / 2d;
                double pageHeight = Math.round(ProductUtils.getHeightMMForProduct(printProject.getProduct()) * dpi / 25.4f);
                Rect pageBleed = new Rect(
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getLeft() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getTop() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getRight() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getBottom() * dpi / 25.4f)
                );

                // a spread is two pages wide and one page high
                double spreadWidth = pageWidth * 2d;
                // The spread uses the same bleed as a single page, taken from the first surface of
                // the product.
                Rect spreadBleed = new Rect(
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getLeft() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getTop() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getRight() * dpi / 25.4f),
                        Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getBottom() * dpi / 25.4f)
                );

                // The sizes go only to logcat; a failure while building the line does not stop the
                // layout.
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("prepareLayoutFileForBooks: ");
                    sb.append("dpi: ");
                    sb.append(dpi);

                    sb.append(", coverWidth: ");
                    sb.append(coverWidth);

                    sb.append(", coverHeight: ");
                    sb.append(coverHeight);

                    sb.append(", coverSpine: ");
                    sb.append(coverSpine);

                    sb.append(", coverBleed: (");
                    sb.append(coverBleed.getLeft());
                    sb.append(", ");
                    sb.append(coverBleed.getTop());
                    sb.append(", ");
                    sb.append(coverBleed.getRight());
                    sb.append(", ");
                    sb.append(coverBleed.getBottom());
                    sb.append(")");

                    sb.append(", pageWidth: ");
                    sb.append(pageWidth);

                    sb.append(", pageHeight: ");
                    sb.append(pageHeight);

                    sb.append(", pageBleed: (");
                    sb.append(pageBleed.getLeft());
                    sb.append(", ");
                    sb.append(pageBleed.getTop());
                    sb.append(", ");
                    sb.append(pageBleed.getRight());
                    sb.append(", ");
                    sb.append(pageBleed.getBottom());
                    sb.append(")");

                    sb.append(", spreadWidth: ");
                    sb.append(spreadWidth);

                    sb.append(", spreadHeight: ");
                    sb.append(pageHeight);

                    sb.append(", spreadBleed: (");
                    sb.append(spreadBleed.getLeft());
                    sb.append(", ");
                    sb.append(spreadBleed.getTop());
                    sb.append(", ");
                    sb.append(spreadBleed.getRight());
                    sb.append(", ");
                    sb.append(spreadBleed.getBottom());
                    sb.append(")");
                    Log.i(TAG, sb.toString());
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                // Each engine setting has its own try block, so one failure is logged to the item
                // and the remaining settings still apply before createJson.
                try {
                    // update size of cover
                    IxriTraUiEngine.getInstance().updateGpsCoverSize(
                            5532.000000f,
                            2676.000000f,
                            coverWidth,
                            coverHeight,
                            coverSpine,
                            0,
                            coverSpineHeight,
                            0,
                            0,
                            0,
                            coverBleed);
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }
                try {
                    // Name of the asset the engine downloads for the cover element; it matches the
                    // coverElement1 target below.
                    IxriTraUiEngine.getInstance().updateDownloadAssetName("coverElement1.png");
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                try {
                    // set json source
                    IxriTraUiEngine.getInstance().setLocalTargetFromJSON(true);
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                try {
                    //set cover background color
                    IxriTraUiEngine.getInstance().setCoverBackgroundColor(TemplateUtil.getCoverBackgroundColor(CheckoutActivity.this, book.getCoverTemplate()));
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                try {
                    //set cover folder key
                    IxriTraUiEngine.getInstance().setCoverFolderKey(TemplateManager.getTemplateFromCache(CheckoutActivity.this, book.getCoverTemplate()).getFolderKey());
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                try {
                    // set the element type of the cover, unsafe or image
                    if (TemplateUtil.isNotTextPrintableCover(CheckoutActivity.this, book.getCoverTemplate())) {
                        IxriTraUiEngine.getInstance().setCoverElementType(Element.Type.UNSAFE);
                    } else
                        IxriTraUiEngine.getInstance().setCoverElementType(Element.Type.IMAGE);
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }


                // Defaults to left to right when the product's direction cannot be read.
                boolean isRtl = false;
                try {
                    isRtl = ProductUtils.isRTLBook(printProject.getProduct());
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                try {
                    // Target rects for the cover slots, mirrored for right-to-left books except
                    // coverElement1, which always uses the unmirrored rect.
                    Map<String, Rect> targetRectMap = new HashMap<>();
                    targetRectMap.put("title1", TemplateUtil.getTargetRectById(CheckoutActivity.this, book, "title1", isRtl));
                    targetRectMap.put("subtitle1", TemplateUtil.getTargetRectById(CheckoutActivity.this, book, "subtitle1", isRtl));
                    targetRectMap.put("spine1", TemplateUtil.getTargetRectById(CheckoutActivity.this, book, "spine1", isRtl));
                    targetRectMap.put("photo1", TemplateUtil.getTargetRectById(CheckoutActivity.this, book, "photo1", isRtl));
                    targetRectMap.put("coverElement1", TemplateUtil.getTargetRectById(CheckoutActivity.this, book, "coverElement1", false));
                    IxriTraUiEngine.getInstance().updateMapCoverTargetRect(targetRectMap);
                } catch (Throwable throwable) {
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                    throwable.printStackTrace();
                }

                // The engine builds the product model from page and spread sizes truncated to int,
                // the bleeds above and the template's page background elements. A failure here
                // leaves json null.
                com.dranoto.v3.gps.model.Product productFromUIEngine = IxriTraUiEngine.getInstance().createJson(getApplicationContext(),
                        book, bookItem.getBookId(), String.valueOf(getStoryApplication().getOrderId()),
                        (int) pageWidth, (int) pageHeight, pageBleed,
                        (int) spreadWidth, (int) pageHeight, spreadBleed, 2.1f,isRtl,
                        TemplateUtil.getMapPageBgElementList(getApplicationContext(), book), false);

                // Pretty-printed, and special floating values such as NaN are written rather than
                // rejected by Gson.
                json = new GsonBuilder()
                        .setPrettyPrinting()
                        .serializeSpecialFloatingPointValues().create().toJson(productFromUIEngine);

            } catch (Throwable throwable) {
                bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
                throwable.printStackTrace();
            }
            // The file name is shared by every layout builder, one per book id. A null json leaves
            // layoutFilePath unset and only logs an error.
            try {
                // write json into the file
                if (json != null) {
                    File dir = getFilesDir();
                    File layoutFile = new File(dir, "product_" + bookItem.getBookId() + ".json");
                    Log.i(TAG, "prepareLayoutFileForBooks: layout file path = " + layoutFile.getAbsolutePath());
                    FileOutputStream outputStream = new FileOutputStream(layoutFile);
                    outputStream.write(json.getBytes());
                    outputStream.close();
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "layoutFile", layoutFile.getName());
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "status", "completed");

                    // registerLayout reads this path; it is set only after the write and close
                    // succeeded.
                    bookItem.setLayoutFilePath(layoutFile.getAbsolutePath());

                } else {
                    Log.i(TAG, "prepareLayoutFileForBooks: something wrong! json is null! ");
                    bookItem.appendLogLine("prepareLayoutFileForBooks", "error", "JSON is null!");
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
                bookItem.appendLogLine("prepareLayoutFileForBooks", "error", throwable.getMessage());
            }

            // Both logs are pushed under separate keys, and each push is guarded so a logging
            // failure cannot affect the item.
            GPSManager gpsManager = GPSManager.getInstance();
            // push the item log
            try {
                gpsManager.pushLog(bookItem.getBookId()+"_prepareLayoutFileForBooks", bookItem.getLog());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // push the GPS logger's log
            try {
                gpsManager.pushLog(bookItem.getBookId()+"_createCoverSurface", gpsLogger.getLog());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            Log.i(TAG, "prepareLayoutFileForBooks-");
        }
    }

    /**
     * Builds the layout for single photo prints: one PAGE surface per printed copy, each holding
     * one image element that fills the surface's relative target, with crop and rotation from the
     * print item. The model is written as product_<bookId>.json and the item's log is pushed.
     */
    private void prepareLayoutFileForPrints(ShoppingCartItem cartItem) {

        Log.i(TAG, "prepareLayoutFileForPrints+");

        int dpi;
        double productWidth;
        double productHeight;
        Rect productBleed;
        PrintProject printProject = cartItem.getPrintProject();
        List<PrintItem> printItems = printProject.getPrintItems();

        cartItem.appendLogLine("prepareLayoutFileForPrints", "status", "started");
        com.dranoto.v3.gps.model.Product layoutProduct = new com.dranoto.v3.gps.model.Product(2.1f);
        layoutProduct.setBookId(cartItem.getBookId());
        layoutProduct.setOrderId(String.valueOf(getStoryApplication().getOrderId()));

        layoutProduct.setCoverId("no");
        layoutProduct.setType(com.dranoto.v3.gps.model.Product.Type.PHOTO_PRINT);
        dpi = printProject.getProduct().getSpecifications().getBase().getDpi();

        // Pixel size of one print from the product's millimetre size; for example 152 mm at 300
        // dpi rounds 1795.3 to 1795.
        productWidth = Math.round(ProductUtils.getWidthMMForProduct(printProject.getProduct()) * dpi / 25.4f);
        productHeight = Math.round(ProductUtils.getHeightMMForProduct(printProject.getProduct()) * dpi / 25.4f);

        productBleed = new Rect(
                Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getLeft() * dpi / 25.4f),
                Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getTop() * dpi / 25.4f),
                Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getRight() * dpi / 25.4f),
                Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getBottom() * dpi / 25.4f)
        );

        // A product without an overlay asset or surface here keeps the sizes computed above; the
        // error goes to the item log.
        try {
            if (!printProject.getProduct().getSpecifications().isRotatable()) {
                // Non-rotatable products take the width from the first overlay asset and the height from the first surface
                productWidth = Math.round(printProject.getProduct().getOverlays().get(0).getAssets().get(0).getTarget().getWidth() * dpi / 25.4f);
                productHeight = Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getHeight() * dpi / 25.4f);
            }
        } catch (Throwable e) {
            cartItem.appendLogLine("prepareLayoutFileForPrints", "error", e.getMessage());
            e.printStackTrace();
        }


        try {
            Log.i(TAG, "prepareLayoutFileForPrints: ProductUtils.getWidthMMForProduct: " + ProductUtils.getWidthMMForProduct(printProject.getProduct()));
            Log.i(TAG, "prepareLayoutFileForPrints: ProductUtils.getHeightMMForProduct: " + ProductUtils.getHeightMMForProduct(printProject.getProduct()));
            Log.i(TAG, "prepareLayoutFileForPrints: dpi: " + dpi + ", productWidth: " + productWidth + ", productHeight: " + productHeight + ", productBleed: (" + productBleed.getLeft() + ", " + productBleed.getTop() + ", " + productBleed.getRight() + ", " + productBleed.getBottom() + ")");
        } catch (Throwable e) {
            cartItem.appendLogLine("prepareLayoutFileForPrints", "error", e.getMessage());
            e.printStackTrace();
        }


        List<com.dranoto.v3.gps.model.Surface> layoutSurfaces = new ArrayList<>();
        // The template map is cleared so the page template below is the only one.
        layoutProduct.getTargetTemplate().clear();

        // Every surface refers to the single page template registered under the key page.
        layoutProduct.getTargetTemplate().put("page", new Template((int) productWidth, (int) productHeight, productBleed));

        // Surfaces are numbered from 1 across all items and copies. For example two items with
        // quantities 3 and 1 give surfaces 1 to 4, and the product records 4 pages.
        int counter = 0;
        for (int i = 0; i < printItems.size(); i++) {
            PrintItem printItem = printItems.get(i);
            for (int j = 0; j < printItem.getQuantity(); j++) {
                counter += 1;
                // The upload path was set by preparePhotosForPrints earlier in the same task, so
                // it names the filtered copy when a filter was applied.
                File sourceFile = new File(printItem.getUploadPath());
                RectF clipRect = printItem.getCropRect();
                Log.i(TAG, "prepareLayoutFileForPrints: cropRect: " + clipRect);
                com.dranoto.v3.gps.model.Surface layoutSurface = new com.dranoto.v3.gps.model.Surface();
                layoutSurface.setType(com.dranoto.v3.gps.model.Surface.Type.PAGE);
                layoutSurface.setSurfaceIndex(String.valueOf(counter));

                Element element = new Element();
                // The target is the first surface's relative rect, turned into left, top, right
                // and bottom by adding width and height to x and y.
                Rect rect = new Rect(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getX(),
                        printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getY(),
                        printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getX() + printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getWidth(),
                        printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getY() + printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getTarget().getRelative().getHeight());
                element.setTarget(rect);

                Source.AwsS3Source source = new Source.AwsS3Source();
                source.setFileName(sourceFile.getName());
                source.setOriginalFile(printItem.getUploadPath());
                // Flip and rotation start from the user's edits; the rotatable check below may add
                // a quarter turn.
                source.setFlipHorizontal(printItem.isFlip());
                source.setRotate((int) printItem.getRotation());

                try {
                    Log.i(TAG, "prepareLayoutFileForPrints: element.getTarget(): (" + element.getTarget().getLeft() + ", " + element.getTarget().getTop() + ", " + element.getTarget().getRight() + ", " + element.getTarget().getBottom() + ")");
                } catch (Throwable e) {
                    cartItem.appendLogLine("prepareLayoutFileForPrints", "error", e.getMessage());
                    e.printStackTrace();
                }

                try {
                    Log.i(TAG, "prepareLayoutFileForPrints: printProject.getProduct().getSpecifications().isRotatable(): " + printProject.getProduct().getSpecifications().isRotatable());
                    // For example a 1800 × 1200 px product is landscape, ratio 1.5, so a portrait
                    // item already rotated 90 becomes 180, and the surface is marked as rotated
                    // 90. Rotation 270 wraps to 0.
                    if (printProject.getProduct().getSpecifications().isRotatable()) {
                        // If product is rotatable, and the layout mismatches the portrait/landscape, we need to rotate the source.
                        boolean isProductPortrait = false;
                        if (productWidth / productHeight < 1) {
                            isProductPortrait = true;
                        }
                        Log.i(TAG, "prepareLayoutFileForPrints: printItem.isPortrait(): " + printItem.isPortrait() + ", isProductPortrait: " + isProductPortrait);
                        if ((isProductPortrait && !printItem.isPortrait()) || (!isProductPortrait && printItem.isPortrait())) {
                            if (source.getRotate() == 0) {
                                source.setRotate(90);
                            } else if (source.getRotate() == 90) {
                                source.setRotate(180);
                            } else if (source.getRotate() == 180) {
                                source.setRotate(270);
                            } else if (source.getRotate() == 270) {
                                source.setRotate(0);
                            }
                            layoutSurface.setOriented(ExifInterface.ORIENTATION_ROTATE_90);
                        }
                    }
                } catch (Throwable e) {
                    cartItem.appendLogLine("prepareLayoutFileForPrints", "error", e.getMessage());
                    e.printStackTrace();
                }

                // The crop is in unit coordinates of the unrotated photo. Rotating about the
                // centre (0.5, 0.5) and then mirroring moves it into the oriented image. For
                // example the left half (0, 0, 0.5, 1) rotated 90 becomes the top half (0, 0, 1,
                // 0.5).
                RectF rotateRect = new RectF(clipRect.left, clipRect.top, clipRect.right, clipRect.bottom);
                Matrix matrix = new Matrix();
                matrix.setRotate(source.getRotate(), 0.5f, 0.5f);
                if (source.isFlipHorizontal()) {
                    matrix.postScale(-1, 1, 0.5f, 0.5f);
                }
                matrix.mapRect(rotateRect);
                source.setCrop(new Rect(rotateRect.left, rotateRect.top, rotateRect.right, rotateRect.bottom));

                element.setSource(source);

                layoutSurface.getElements().add(element);

                layoutSurfaces.add(layoutSurface);
            }
        }
        // The page count equals the number of copies, not the number of print items.
        layoutProduct.setPages(counter);
        layoutProduct.setSurfaces(layoutSurfaces);

        // Turns each source's rotation and flip into an EXIF orientation. Sources with neither
        // stay NORMAL. Rotation 180 with a horizontal flip is the same picture as a vertical flip,
        // so it is rewritten as flipVertical with rotation 0. A rotation outside 0, 90, 180 and
        // 270 keeps NORMAL.
        for (com.dranoto.v3.gps.model.Surface surface : layoutProduct.getSurfaces()) {
            for (Element element : surface.getElements()) {
                Source source = element.getSource();
                if (source != null) {
                    source.setOrientation(ExifInterface.ORIENTATION_NORMAL);

                    if (source.getRotate() != 0 || source.isFlipHorizontal() || source.isFlipVertical()) {
                        switch (source.getRotate()) {
                            case 0:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
                                }
                                break;
                            case 90:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(ExifInterface.ORIENTATION_TRANSPOSE);
                                } else {
                                    source.setOrientation(ExifInterface.ORIENTATION_ROTATE_90);
                                }
                                break;
                            case 180:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(ExifInterface.ORIENTATION_FLIP_VERTICAL);
                                    source.setFlipHorizontal(false);
                                    source.setRotate(0);
                                    source.setFlipVertical(true);
                                } else {
                                    source.setOrientation(ExifInterface.ORIENTATION_ROTATE_180);
                                }
                                break;
                            case 270:
                                if (source.isFlipHorizontal()) {
                                    source.setOrientation(ExifInterface.ORIENTATION_TRANSVERSE);
                                } else {
                                    source.setOrientation(ExifInterface.ORIENTATION_ROTATE_270);
                                }
                                break;
                        }
                    }
                }
            }
        }

        // Meta info is optional; when GpsClient cannot provide it, the layout is still written.
        try {
            layoutProduct.setMetaInfo(GpsClient.getMetaInfo(this));
        } catch (Throwable e) {
            cartItem.appendLogLine("prepareLayoutFileForPrints", "error", e.getMessage());
            e.printStackTrace();
        }


        String layoutJsonString = new GsonBuilder()
                .setPrettyPrinting()
                .serializeSpecialFloatingPointValues()
                .create()
                .toJson(layoutProduct);

        try {
            File filesDir = getFilesDir();
            // Same name and folder as the other builders, product_<bookId>.json under the app's
            // files dir.
            File layoutFile = new File(filesDir, "product_" + cartItem.getBookId() + ".json");
            Log.i(TAG, "prepareLayoutFileForPrints: layout file path = " + layoutFile.getAbsolutePath());
            FileOutputStream fos = new FileOutputStream(layoutFile);
            fos.write(layoutJsonString.getBytes());
            fos.close();

            cartItem.appendLogLine("prepareLayoutFileForPrints", "layoutFile", layoutFile.getName());
            cartItem.appendLogLine("prepareLayoutFileForPrints", "status", "completed");
            cartItem.setLayoutFilePath(layoutFile.getAbsolutePath());
        } catch (Throwable e) {
            cartItem.appendLogLine("prepareLayoutFileForPrints", "error", e.getMessage());
            e.printStackTrace();
        }



        // The item's log goes up under the plain book id.
        GPSManager.getInstance().pushLog(cartItem.getBookId(), cartItem.getLog());

        Log.i(TAG, "prepareLayoutFileForPrints-");
    }

    //  Preparing layout
    private void prepareLayoutFileForProductWithTemplate(final ShoppingCartItem shoppingCartItem)
    {
        // Builds the layout for template products that place several photos per page. For each
        // page up to the product's maximum it walks the template's page assets in zIndex order,
        // keeps those whose strategy or cycle covers the page, and turns photos, template images
        // and text into elements. Pages get a background colour, sources get EXIF orientations,
        // and the model is written as product_<bookId>.json.
        Log.i(TAG, "prepareLayoutFileForProductWithTemplate+");

        final PrintProject printProject = shoppingCartItem.getPrintProject();
        final List<PrintItem> printItems = printProject.getPrintItems();

        shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "status", "started");

        com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());

        if (ixriTra != null)
        {
            // Photos are taken from the print items by position. A position past the end throws
            // inside the per-asset try, so that photo is only logged as an error.
            int numOfPages = ProductUtils.getMPSSNumOfMaxPages(printProject.getProduct());
            int numOfPhotosPerPage = ProductUtils.getMPSSNumOfPhotosPerPage(printProject.getProduct());

            Log.i(TAG, "prepareLayoutFileForProductWithTemplate: numOfPages: " + numOfPages + ", numOfPhotosPerPage: " + numOfPhotosPerPage);

            final ProductV2 productV2 = new ProductV2(2.1F);
            productV2.setBookId(shoppingCartItem.getBookId());
            productV2.setOrderId(String.valueOf(getStoryApplication().getOrderId()));
            productV2.setTemplateId(ixriTra.getCoverTemplate());
            productV2.setType(printProject.getProduct().getPrintType());

            List<SurfaceV2> surfaceV2List = new ArrayList<>();

            for (int i = 0; i < numOfPages; i++)
            {
                // The template is read from the cache on every page. A missing template, or one
                // without page assets, adds no surface for that page, so surface numbers can have
                // gaps.
                GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());

                //  There are templates, continue
                if (templateResponse != null && templateResponse.getPages() != null && templateResponse.getPages().getAssets() != null &&
                        templateResponse.getPages().getAssets().size() > 0)
                {
                    SurfaceV2 surfaceV2 = new SurfaceV2();
                    surfaceV2.setType(SurfaceV2.Type.PAGE);
                    surfaceV2.setSurfaceIndex(String.valueOf(i + 1));

                    // Sorting by zIndex fixes the element order and also the order in which PHOTO
                    // and TEXT assets take their counters.
                    List<Asset> assetList = Utils.sortAssetsByzIndex(this, templateResponse.getPages().getAssets());

                    //  Set image counter
                    int imageCounter = -1;
                    // Both counters restart on every page, so the first photo of each page takes
                    // index 0 within that page.
                    int textCounter = -1;

                    for (Asset asset : assetList)
                    {
                        //  Logging strategy
                        if (asset.getStrategy() != null)
                        {
                            for (int strategy : asset.getStrategy())
                            {
                                Log.i(TAG, "prepareLayoutFileForProductWithTemplate: asset.getId(): " + asset.getId() + ", targetStrategy: " + (i + 1)+ ", strategy: " + strategy);
                            }
                        }

                        //  Check cyclable or not, if yes check cycles
                        //  Find the matching cycles

                        int currentCycle = 0;

                        if (asset.getCycle() != null)
                        {
                            currentCycle = asset.getCycle();
                        }

                        // An asset is placed when its strategy lists this page, numbered from 1,
                        // or when a cyclable asset repeats onto it.
                        boolean isMatchingCycle = false;

                        if (asset.getStrategy() != null && asset.getStrategy().contains(i + 1))
                        {
                            Log.i(TAG, "prepareLayoutFileForProductWithTemplate: asset.getId(): " + asset.getId() + ", strategy contains targetStrategy: " + (i + 1));

                            isMatchingCycle = true;
                        }
                        else if (asset.getCyclable() != null && asset.getCyclable() &&
                                asset.getStrategy() != null && asset.getCycle() != null && asset.getCycle() > 0)
                        {
                            for (int strategy : asset.getStrategy())
                            {
                                currentCycle = asset.getCycle();
                                try
                                {
                                    // Walks the cycle forward from strategy + cycle, in steps of
                                    // cycle, until it reaches or passes page i + 1. For example,
                                    // with strategy 2, cycle 3 and page 8, 2 + 3 = 5 falls short,
                                    // then 2 + 6 = 8 matches. The loop ends because the condition
                                    // above requires cycle to be above zero. The break leaves only
                                    // this while, not the strategy loop, and currentCycle starts
                                    // again for each strategy entry.
                                    while ((i + 1) >= strategy + currentCycle)
                                    {
                                        if ((i + 1) == (strategy + currentCycle))
                                        {
                                            Log.i(TAG, "prepareLayoutFileForProductWithTemplate: asset.getId(): " + asset.getId() + ", cycle contains targetStrategy: " + (i + 1) + ", cycle: " + currentCycle);
                                            isMatchingCycle = true;
                                            break;
                                        }

                                        currentCycle += asset.getCycle();
                                    }
                                }

                                catch (Throwable e)
                                {
                                    shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }

                        try
                        {
                            Log.i(TAG, "prepareLayoutFileForProductWithTemplate: asset.getId(): " + asset.getId() + ", asset.getType(): " + asset.getType() + ", asset.getzIndex(): "+ asset.getzIndex());

                            // Every asset gets an element with its id, type, zIndex and relative
                            // target, but only matching PHOTO, IMAGE and TEXT elements are added
                            // to the surface.
                            ElementV2 elementV2 = new ElementV2();
                            elementV2.setId(asset.getId());
                            elementV2.setType(asset.getType());
                            elementV2.setzIndex(asset.getzIndex());

                            double left = asset.getTarget().getRelative().getLeft().floatValue();
                            double top = asset.getTarget().getRelative().getTop().floatValue();
                            double right = asset.getTarget().getRelative().getRight().floatValue();
                            double bottom = asset.getTarget().getRelative().getBottom().floatValue();

                            Rect target = new Rect(left, top, right, bottom);
                            elementV2.setTarget(target);

                            //  Photo page preparing
                            if (isMatchingCycle && asset.getType().equalsIgnoreCase("PHOTO"))
                            {
                                elementV2.setType("IMAGE");
                                imageCounter++;

                                // Photos are taken in order across pages. For example with 4
                                // photos per page, the third photo asset on page index 2 takes
                                // print item 2 × 4 + 2 = 10.
                                int pos = i * numOfPhotosPerPage + imageCounter;

                                PrintItem printItem = printItems.get(pos);

                                Source.AwsS3Source source = new Source.AwsS3Source();
                                source.setFileName(new File(printItem.getUploadPath()).getName());
                                source.setOriginalFile(printItem.getUploadPath());

                                source.setFlipHorizontal(printItem.isFlip());

                                // The item's rotation is used as it is; this builder makes no
                                // portrait or landscape correction.
                                int rotation = (int)printItem.getRotation();
                                source.setRotate(rotation);

                                Rect crop = null;

                                {
                                    // Same crop mapping as for single prints: rotate the
                                    // unit-square crop about its centre, then mirror.
                                    RectF rectF = new RectF(printItem.getCropRect().left, printItem.getCropRect().top, printItem.getCropRect().right, printItem.getCropRect().bottom);
                                    Matrix matrix = new Matrix();
                                    matrix.setRotate(source.getRotate(), 0.5F, 0.5F);

                                    if (source.isFlipHorizontal())
                                    {
                                        matrix.postScale(-1.0F, 1.0F, 0.5F, 0.5F);
                                    }

                                    matrix.mapRect(rectF);

                                    crop = new Rect(rectF.left, rectF.top, rectF.right, rectF.bottom);
                                }

                                source.setCrop(crop);

                                elementV2.setSource(source);
                                surfaceV2.getElements().add(elementV2);
                            }

                            //  Map the asset source directly, regardless its orientation, flipHorizontal or flipVertical
                            else if (isMatchingCycle && asset.getType().equalsIgnoreCase("IMAGE"))
                            {
                                // Template artwork keeps the template's own flip, orientation,
                                // rotation and crop, and its folder key says where the asset
                                // lives.
                                Source.AssetSource source = new Source.AssetSource(asset.getSource().getAssetName());
                                source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                source.setFlipVertical(asset.getSource().getFlipVertical());
                                source.setOrientation(asset.getSource().getOrientation());
                                source.setRotate(asset.getSource().getRotate());
                                source.setCrop(new Rect(asset.getSource().getCrop().getLeft().intValue(),
                                        asset.getSource().getCrop().getTop().intValue(),
                                        asset.getSource().getCrop().getRight().intValue(),
                                        asset.getSource().getCrop().getBottom()));

                                source.setFolderKey(asset.getSource().getFolderKey());

                                elementV2.setSource(source);
                                surfaceV2.getElements().add(elementV2);
                            }

                            //  Text
                            else if (isMatchingCycle && asset.getType().equalsIgnoreCase("TEXT"))
                            {
                                elementV2.setType("IMAGE");

                                try
                                {
                                    Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                }

                                catch (Throwable e)
                                {
                                    shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                                    e.printStackTrace();
                                }

                                // Prepares text elements
                                elementV2.setType("IMAGE");
                                textCounter++;

                                // Text slots are numbered per page as 100 × (page + 1) plus the
                                // text counter. For example the first text on page index 1 uses
                                // 200 and the second 201. Stored captions under that number are
                                // looked up first.
                                int pos = i * 100 + 100 + textCounter;

                                //  Query text elements
                                List<com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page> textElementList = com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Pages.queryAll(this, printProject.getIxritraId(), new int[]{pos});

                                //  No text element in the album, add the one(s) from template
                                if (textElementList.size() <= 0 && asset.getSource() != null && asset.getSource().getText() != null)
                                {
                                    // With no stored caption, one is made from the template text,
                                    // white or in the template cover's font colour. It is added to
                                    // the list only when the asset has a target.
                                    com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page textElement = new com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page();
                                    textElement.setIxriTraId(ixriTra.getIxriTraId());
                                    textElement.setId(0L);
                                    textElement.setPageIndex((long) pos);
                                    textElement.setPageType(CollectionMediaDescriptorDatabase.PageType.CAPTION);

                                    if (asset.getSource() != null && asset.getSource().getText() != null)
                                    {
                                        textElement.setText(asset.getSource().getText());
                                    }

                                    else
                                    {
                                        textElement.setText("");
                                    }

                                    Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT finalTextIndex: " + pos + ", text: " + textElement.getText());

                                    textElement.setTextColor(Color.WHITE);

                                    try
                                    {
                                        if (templateResponse.getCover().getFont() != null &&
                                                templateResponse.getCover().getFont().getColor() != null)
                                        {
                                            textElement.setTextColor(Color.parseColor(templateResponse.getCover().getFont().getColor()));
                                        }
                                    }

                                    catch (Throwable e)
                                    {
                                        shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                                        e.printStackTrace();
                                    }

                                    //  Check rotation
                                    if (asset.getSource() != null && asset.getSource().getOrientation() != null)
                                    {
                                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT asset.getSource().getOrientation(): " + asset.getSource().getOrientation());

                                        // Only ROTATE_180 turns the text; any other non-null
                                        // orientation leaves the rotation unset, and a null
                                        // orientation sets 0.
                                        if (asset.getSource().getOrientation() == ExifInterface.ORIENTATION_ROTATE_180)
                                        {
                                            textElement.setRotate("180");
                                        }
                                    }

                                    else
                                    {
                                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT asset.getSource().getOrientation() is null!");

                                        textElement.setRotate("0");
                                    }

                                    //  Enable
                                    textElement.setEnable(true);

                                    //  Spread
                                    textElement.setSpread(1L);

                                    //  Set source rect
                                    com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page.Rect sourceRect = new com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page.Rect();
                                    // The whole rendered bitmap is used as the source.
                                    sourceRect.setLeft(0.0).setTop(0.0).setRight(1.0).setBottom(1.0);
                                    textElement.setSourceRect(sourceRect);

                                    //  Set layout rect
                                    Target assetTarget = asset.getTarget();

                                    Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT textElement asset.getTarget(): " + asset.getTarget());

                                    if (assetTarget != null)
                                    {
                                        //  Set layout rect
                                        com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page.Rect layoutRect = new com.dranoto.v2.collection.CollectionMediaDescriptorDatabase.Page.Rect();
                                        layoutRect.setLeft(assetTarget.getRelative().getLeft().floatValue()).setTop(assetTarget.getRelative().getTop().floatValue()).setRight(assetTarget.getRelative().getRight().floatValue()).setBottom(assetTarget.getRelative().getBottom().floatValue());
                                        textElement.setLayoutRect(layoutRect);

                                        textElementList.add(textElement);

                                        Log.i(TAG, "prepareLayoutFileForProductWithTemplate: TYPE_TEXT page.getId(): " + textElement.getId() + ", text: " + textElement.getText());
                                    }
                                }

                                // With no caption at all, stored or from the template, the text
                                // element is left out.
                                if (textElementList.size() > 0)
                                {
                                    //  Text alignment
                                    Layout.Alignment textAlignment = Layout.Alignment.ALIGN_CENTER;

                                    try
                                    {
                                        if (asset.getAlign() != null)
                                        {
                                            if (asset.getAlign().equalsIgnoreCase("left"))
                                            {
                                                // Layout direction comes from ivBack, so left and
                                                // right follow the UI's direction: left maps to
                                                // ALIGN_OPPOSITE in a right-to-left layout and to
                                                // ALIGN_NORMAL otherwise. Missing or unknown values
                                                // keep centre.
                                                textAlignment = ViewUtils.isLayoutRtl(ivBack) ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
                                            }

                                            else if (asset.getAlign().equalsIgnoreCase("right"))
                                            {
                                                textAlignment = ViewUtils.isLayoutRtl(ivBack) ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE;
                                            }

                                            else if (asset.getAlign().equalsIgnoreCase("natural"))
                                            {
                                                textAlignment = Layout.Alignment.ALIGN_NORMAL;
                                            }
                                        }
                                    }

                                    catch (Throwable e)
                                    {
                                        e.printStackTrace();
                                    }

                                    // Only the first caption is rendered, to text_<page>_<n>.png
                                    // with n the 1-based text number, and it is registered for
                                    // upload there.
                                    prepareTextElements(textElementList.get(0), shoppingCartItem, i, textCounter + 1, false, textAlignment);

                                    Source.AwsS3Source source = new Source.AwsS3Source();
                                    source.setFileName(new File(textElementList.get(0).getFilePath()).getName());
                                    source.setOriginalFile(textElementList.get(0).getFilePath());
                                    source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                    source.setFlipVertical(asset.getSource().getFlipVertical());
                                    source.setOrientation(asset.getSource().getOrientation());
                                    source.setRotate(asset.getSource().getRotate());
                                    // The element uses the full bitmap, with the template's flip,
                                    // orientation and rotation on the rendered file.
                                    source.setCrop(new Rect(0.0, 0.0, 1.0, 1.0));

                                    elementV2.setSource(source);
                                    surfaceV2.getElements().add(elementV2);
                                }
                            }
                        }

                        catch (Throwable e)
                        {
                            shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                            e.printStackTrace();
                        }
                    }

                    //  Set background color to corresponding surface
                    if (ixriTra != null)
                    {
                        try
                        {
                            // The engine is pointed at this book before reading page colours. Its
                            // colour is used first; when the page has neither an auto nor a colour
                            // background, the template's page colour replaces it.
                            IxriTraUiEngine.getInstance().setIxriTra(ixriTra);

                            String backgroundColor = GpsClient.intToColor(IxriTraUiEngine.getInstance().getBackgroundColor(this, i, false));

                            surfaceV2.setBackgroundColor(backgroundColor);

                            try
                            {
                                boolean isNonColorNonAutoBackground = !IxriTraUiEngine.getInstance().isAutoPageBackground(this, i, false)
                                        && !IxriTraUiEngine.getInstance().isColorPageBackground(this, i, false);

                                if (isNonColorNonAutoBackground && templateResponse != null && templateResponse.getPages() != null &&
                                        templateResponse.getPages().getBackgroundColor() != null)
                                {
                                    String backgroundColorStr = templateResponse.getPages().getBackgroundColor();

                                    if (backgroundColorStr != null)
                                    {
                                        surfaceV2.setBackgroundColor(GpsClient.intToColor(Color.parseColor(backgroundColorStr)));
                                    }
                                }
                            }

                            catch (Throwable e)
                            {
                                e.printStackTrace();
                            }
                        }

                        catch (Throwable e)
                        {
                            shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());

                            e.printStackTrace();
                        }
                    }

                    // The surface is added even if some of its assets failed; errors only go to
                    // the item log.
                    surfaceV2List.add(surfaceV2);
                }

                else
                {
                    Log.i(TAG, "prepareLayoutFileForProductWithTemplate: templateResponse is null!");
                }
            }

            // Only pages that had a usable template produced a surface.
            productV2.setSurfaces(surfaceV2List);

            //  Finally, set the orientation
            for (SurfaceV2 surfaceV2 : productV2.getSurfaces())
            {
                // Same EXIF mapping as for single prints, including the rewrite of 180 with a
                // horizontal flip into a vertical flip.
                for (ElementV2 elementV2 : surfaceV2.getElements())
                {
                    Source source = elementV2.getSource();

                    if (source != null)
                    {
                        source.setOrientation(ExifInterface.ORIENTATION_NORMAL);

                        if (source.getRotate() != 0 || source.isFlipHorizontal() || source.isFlipVertical())
                        {
                            switch (source.getRotate())
                            {
                                case 0:
                                    if (source.isFlipHorizontal())
                                    {
                                        source.setOrientation(ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
                                    }

                                    break;
                                case 90:
                                    if (source.isFlipHorizontal())
                                    {
                                        source.setOrientation(ExifInterface.ORIENTATION_TRANSPOSE);
                                    }

                                    else
                                    {
                                        source.setOrientation(ExifInterface.ORIENTATION_ROTATE_90);
                                    }

                                    break;
                                case 180:
                                    if (source.isFlipHorizontal())
                                    {
                                        source.setOrientation(ExifInterface.ORIENTATION_FLIP_VERTICAL);
                                        source.setFlipHorizontal(false);
                                        source.setRotate(0);
                                        source.setFlipVertical(true);
                                    }

                                    else
                                    {
                                        source.setOrientation(ExifInterface.ORIENTATION_ROTATE_180);
                                    }

                                    break;
                                case 270:
                                    if (source.isFlipHorizontal())
                                    {
                                        source.setOrientation(ExifInterface.ORIENTATION_TRANSVERSE);
                                    }
                                    else
                                    {
                                        source.setOrientation(ExifInterface.ORIENTATION_ROTATE_270);
                                    }

                                    break;
                            }
                        }
                    }
                }
            }

            //  Meta info
            try
            {
                productV2.setMetaInfo(GpsClient.getMetaInfo(this));
            }

            catch (Throwable e)
            {
                shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());
                e.printStackTrace();
            }

            //  Serialize to JSON
            final String productJSONStr = (new GsonBuilder()).setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(productV2);

            //  Write file
            try
            {
                // Written as product_<bookId>.json like the other builders; layoutFilePath is set
                // only after a complete write.
                File file = new File(getFilesDir(), "product_" + shoppingCartItem.getBookId() + ".json");

                Log.i(TAG, "prepareLayoutFileForProductWithTemplate: layout file path = " + file.getAbsolutePath());

                FileOutputStream stream = new FileOutputStream(file);

                stream.write(productJSONStr.getBytes());
                stream.close();

                shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "layoutFile", file.getName());

                shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "status", "completed");

                shoppingCartItem.setLayoutFilePath(file.getAbsolutePath());
            }

            catch (Throwable e)
            {
                shoppingCartItem.appendLogLine("prepareLayoutFileForProductWithTemplate", "error", e.getMessage());

                e.printStackTrace();
            }

            //  Send log
            GPSManager.getInstance().pushLog(shoppingCartItem.getBookId(), shoppingCartItem.getLog());

            Log.i(TAG, "prepareLayoutFileForProductWithTemplate-");
        }

        else
        {
            // With no book record the method writes nothing and leaves layoutFilePath unset.
            Log.i(TAG, "prepareLayoutFileForProductWithTemplate: ixriTra is null!");
        }
    }

    /**
     * Builds the layout description of a calendar print project and writes it as JSON into the app's files directory.
     */
    private void prepareLayoutFileForCalendar(ShoppingCartItem cartItem) {
        // Surfaces are spreads, or left pages for an SPSS product, one per two pages plus one for
        // a template cover. Each surface places the page assets whose strategy or cycle covers it,
        // with PHOTO, IMAGE, TEXT, QR and GRID handled separately, and GRID expands into one
        // element per stored day caption.
        Log.i(TAG, "prepareLayoutFileForCalendar+");

        PrintProject printProject = cartItem.getPrintProject();
        List<PrintItem> printItemList = printProject.getPrintItems();

        cartItem.appendLogLine("prepareLayoutFileForCalendar", "status", "started");
        boolean isSPSSCalendar;
        // Any error reading the print type counts as not SPSS, which keeps spread surfaces.
        try {
            isSPSSCalendar = printProject.getProduct().getPrintType().equalsIgnoreCase("SPSS");
        } catch (Throwable t) {
            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
            t.printStackTrace();
            isSPSSCalendar = false;
        }
        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());
        if (ixriTra != null) {
            GetTemplateResponse templateResponse = TemplateManager.getTemplateFromCache(this, ixriTra.getCoverTemplate());
            // Check if the product include cover.
            int numOfSurface = Math.round(1.0f * ProductUtils.getMaxPages(printProject.getProduct()) / 2.0f);
            // Half the page count, rounded, plus one when the template has a cover. For example 25
            // pages give round(12.5) = 13 surfaces, and 14 with a cover.
            boolean isCover = false;
            if (templateResponse != null && templateResponse.getCover() != null) {
                isCover = true;
                numOfSurface++;
            }
            try {
                // Each month becomes a key year_MM_SS with month and surface padded to two digits;
                // for example month 7 on surface 3 gives year_07_03. The list is cleared first and
                // then sorted, and GRID assets later index it by surface.
                yearMonthList.clear();
                if (templateResponse != null) {
                    if (templateResponse.getMetadata() != null) {
                        if (templateResponse.getMetadata().getYears() != null) {
                            for (Year year : templateResponse.getMetadata().getYears()) {
                                Log.i(TAG, "prepareLayoutFileForCalendar: year.getMonths().size(): " + year.getMonths().size());
                                for (Month month : year.getMonths()) {
                                    String monthStr;
                                    if (month.getMonth() >= 10) {
                                        monthStr = month.getMonth() + "";
                                    } else {
                                        monthStr = "0" + month.getMonth();
                                    }
                                    String surfaceStr = "";
                                    if (month.getSurface() < 10) {
                                        surfaceStr = "0" + month.getSurface();
                                    } else {
                                        surfaceStr = month.getSurface() + "";
                                    }
                                    yearMonthList.add(year.getYear() + "_" + monthStr + "_" + surfaceStr);
                                    Log.i(TAG, "prepareLayoutFileForCalendar: ADD month to list: " + year.getYear() + "_" + monthStr + "_" + surfaceStr);
                                }
                            }
                            yearMonthList = Utils.sortYearMonthList(this, yearMonthList);
                        }
                    }
                }
            } catch (Throwable t) {
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                t.printStackTrace();
            }

            // Kept for the instanceOf lookups of photo assets; it stays empty when the template
            // has no page assets.
            List sortedPageAssetList = new ArrayList<>();
            if (templateResponse != null && templateResponse.getPages() != null) {
                if (templateResponse.getPages().getAssets() != null) {
                    sortedPageAssetList = Utils.sortAssetsByzIndex(this, templateResponse.getPages().getAssets());
                }
            }
            Log.i(TAG, "prepareLayoutFileForCalendar: isCover: " + isCover + ", numOfSurface: " + numOfSurface + ", isSPSSCalendar: " + isSPSSCalendar + ", sortedPageAssetList.size(): " + sortedPageAssetList.size());

            // Product element
            ProductV2 product = new ProductV2(2.1f);
            product.setBookId(cartItem.getBookId());
            product.setOrderId(String.valueOf(getStoryApplication().getOrderId()));
            product.setTemplateId(ixriTra.getCoverTemplate());
            product.setType(printProject.getProduct().getPrintType());

            List<SurfaceV2> surfaceList = new ArrayList<>();

            // For each surface in product
            for (int nPage = 0; nPage < numOfSurface; nPage++) {
                try {
                    if (templateResponse != null && templateResponse.getPages() != null
                            && templateResponse.getPages().getAssets() != null
                            && templateResponse.getPages().getAssets().size() > 0) {
                        SurfaceV2 surface = new SurfaceV2();
                        // SPSS calendars use single left pages, others spreads. The first surface
                        // becomes COVER below when the template has a cover.
                        surface.setType(SurfaceV2.Type.SPREAD);
                        if (isSPSSCalendar) {
                            surface.setType(SurfaceV2.Type.PAGE);
                            surface.setPageSide(SurfaceV2.PageSide.LEFT);
                        }
                        int surfaceIndex = nPage + 1;
                        surface.setSurfaceIndex(String.valueOf(surfaceIndex));
                        // bgRGB starts white, follows the chosen background, and later decides
                        // whether caption text turns white.
                        int bgRGB = Color.WHITE;
                        if (ixriTra != null) {
                            try {
                                IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                                // Engine backgrounds, whether auto, colour or graphic, take the
                                // engine's colour; otherwise the template's page colour is used
                                // when present.
                                if (IxriTraUiEngine.getInstance().isAutoPageBackground(this, nPage, false) || IxriTraUiEngine.getInstance().isColorPageBackground(this, nPage, false) || IxriTraUiEngine.getInstance().isGraphicPageBackground(this, nPage, false)) {
                                    bgRGB = IxriTraUiEngine.getInstance().getBackgroundColor(this, nPage, false);
                                    surface.setBackgroundColor(GpsClient.intToColor(bgRGB));
                                } else {
                                    if (templateResponse.getPages().getBackgroundColor() != null) {
                                        bgRGB = Color.parseColor(templateResponse.getPages().getBackgroundColor());
                                        surface.setBackgroundColor(GpsClient.intToColor(bgRGB));
                                    }
                                }
                            } catch (Throwable t) {
                                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                t.printStackTrace();
                            }
                        }

                        List<ai.dalridex.ixritra.opencart.templates.item.Asset> sortedAssetList;
                        // The cover surface uses the template's cover assets and cover colour
                        // instead of the page assets.
                        if (isCover && nPage == 0 && templateResponse.getCover() != null
                                && templateResponse.getCover().getAssets() != null
                                && templateResponse.getCover().getAssets().size() > 0) {
                            sortedAssetList = Utils.sortAssetsByzIndex(this, templateResponse.getCover().getAssets());
                            surface.setType(SurfaceV2.Type.COVER);
                            for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : sortedAssetList) {
                                try {
                                    if (asset.getType().equalsIgnoreCase("PHOTO")) {
                                        asset.getInstanceOf();
                                    }
                                } catch (Throwable t) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                    t.printStackTrace();
                                }
                            }
                            if (ixriTra != null) {
                                try {
                                    IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                                    if (IxriTraUiEngine.getInstance().isAutoPageBackground(this, nPage, false) || IxriTraUiEngine.getInstance().isColorPageBackground(this, nPage, false) || IxriTraUiEngine.getInstance().isGraphicPageBackground(this, nPage, false)) {
                                        bgRGB = IxriTraUiEngine.getInstance().getBackgroundColor(this, nPage, false);
                                        surface.setBackgroundColor(GpsClient.intToColor(bgRGB));
                                    } else {
                                        if (templateResponse.getCover().getBackgroundColor() != null) {
                                            bgRGB = Color.parseColor(templateResponse.getCover().getBackgroundColor());
                                            surface.setBackgroundColor(GpsClient.intToColor(bgRGB));
                                        }
                                    }
                                } catch (Throwable t) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                    t.printStackTrace();
                                }
                            }
                        } else {
                            sortedAssetList = Utils.sortAssetsByzIndex(this, templateResponse.getPages().getAssets());
                        }

                        // Both counters restart on every surface.
                        int textIndex = -1;
                        int photoIndex = -1;
                        for (ai.dalridex.ixritra.opencart.templates.item.Asset asset : sortedAssetList) {
                            // With a cover, surface 0 is the cover and month surfaces use nPage
                            // itself; without one, they use nPage + 1. Either way the first month
                            // surface targets strategy 1.
                            int targetStrategy = isCover ? nPage : surfaceIndex;
                            if (asset.getStrategy() != null && asset.getStrategy().size() > 0) {
                                for (int strategy : asset.getStrategy()) {
                                    Log.i(TAG, "prepareLayoutFileForCalendar: asset.getId(): " + asset.getId() + ", targetStrategy: " + targetStrategy + ", strategy: " + strategy);
                                }
                            }
                            int cycle = asset.getCycle() != null ? asset.getCycle() : 0;
                            boolean needToDraw = false;
                            if (asset.getStrategy() != null && asset.getStrategy().contains(targetStrategy)) {
                                Log.i(TAG, "prepareLayoutFileForCalendar: asset.getId(): " + asset.getId() + ", strategy contains targetStrategy: " + targetStrategy);
                                needToDraw = true;
                            } else if (asset.getCyclable() != null && asset.getCyclable() && asset.getStrategy() != null
                                    && asset.getCycle() != null && asset.getCycle() > 0) {
                                // The cycle offset starts again for each strategy of the asset.
                                for (int strategy : asset.getStrategy()) {
                                    cycle = asset.getCycle();
                                    // Walks strategy + cycle, strategy + 2 × cycle and so on until
                                    // it passes the target. For example strategy 1 with cycle 2
                                    // and target 5 tries 3, then matches 5.
                                    while (true) {
                                        int cycledStrategy = strategy + cycle;
                                        if (targetStrategy < cycledStrategy) {
                                            break;
                                        }
                                        try {
                                            if (targetStrategy == cycledStrategy) {
                                                Log.i(TAG, "prepareLayoutFileForCalendar: asset.getId(): " + asset.getId() + ", cycle contains targetStrategy: " + targetStrategy + ", cycle: " + cycle);
                                                needToDraw = true;
                                                break;
                                            }
                                            cycle += asset.getCycle();
                                        } catch (Throwable t) {
                                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                            t.printStackTrace();
                                            break;
                                        }
                                    }
                                }
                            }
                            // Every cover asset is drawn, whatever its strategy.
                            if (isCover && nPage == 0) {
                                needToDraw = true;
                            }

                            try {
                                try {
                                    Log.i(TAG, "prepareLayoutFileForCalendar: asset.getId(): " + asset.getId() + ", asset.getType(): " + asset.getType() + ", asset.getzIndex(): " + asset.getzIndex() + ", needToDraw: " + needToDraw);
                                } catch (Throwable t) {
                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                    t.printStackTrace();
                                }
                                // The element is built before the draw check and dropped by
                                // continue when the asset does not cover this surface.
                                ElementV2 element = new ElementV2();
                                element.setId(asset.getId());
                                element.setType(asset.getType());
                                element.setzIndex(asset.getzIndex());
                                element.setTarget(new Rect(asset.getTarget().getRelative().getLeft().floatValue(),
                                        asset.getTarget().getRelative().getTop().floatValue(),
                                        asset.getTarget().getRelative().getRight().floatValue(),
                                        asset.getTarget().getRelative().getBottom().floatValue()));
                                if (!needToDraw) {
                                    continue;
                                }

                                if (asset.getType().equalsIgnoreCase("PHOTO")) {
                                    try {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_PHOTO asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                    } catch (Throwable t) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                        t.printStackTrace();
                                    }
                                    element.setType("IMAGE");
                                    photoIndex++;
                                    // The photo position comes from the surface number through
                                    // Utils, never below 0. On the cover, photos are taken in
                                    // cover asset order instead, 0 then 1.
                                    int printItemIndex = Math.max(0, Utils.getPhotoIndexForSurface(this, nPage + (isCover ? 0 : 1)));
                                    if (isCover && nPage == 0) {
                                        printItemIndex = photoIndex;
                                    }
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_PHOTO surfaceIndex: " + nPage + ", printItemIndex: " + printItemIndex);
                                    try {
                                        // An asset that is an instance of another takes the photo
                                        // of the surface where that other page asset is placed.
                                        if (asset.getInstanceOf() != null) {
                                            Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_PHOTO getInstanceOf asset.getInstanceOf(): " + asset.getInstanceOf());
                                            printItemIndex = Utils.getPhotoIndexForSurface(this, Utils.getStrategyFromId(this, sortedPageAssetList, asset.getInstanceOf()) + (isCover ? 0 : 1));
                                            Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_PHOTO getInstanceOf printItemIndex: " + printItemIndex);
                                        }
                                    } catch (Throwable t) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                        t.printStackTrace();
                                    }
                                    // The crop mapping uses the template asset's rotation and flip
                                    // rather than the print item's.
                                    PrintItem printItem = printItemList.get(printItemIndex);
                                    Source.AwsS3Source source = new Source.AwsS3Source();
                                    source.setFileName(new File(printItem.getUploadPath()).getName());
                                    source.setOriginalFile(printItem.getUploadPath());
                                    source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                    source.setFlipVertical(asset.getSource().getFlipVertical());
                                    source.setOrientation(asset.getSource().getOrientation());
                                    source.setRotate(asset.getSource().getRotate());
                                    RectF cropRect = new RectF(printItem.getCropRect().left, printItem.getCropRect().top,
                                            printItem.getCropRect().right, printItem.getCropRect().bottom);
                                    // Map the crop rectangle into the rotated / mirrored image space.
                                    Matrix matrix = new Matrix();
                                    matrix.setRotate(source.getRotate(), 0.5f, 0.5f);
                                    if (source.isFlipHorizontal()) {
                                        matrix.postScale(-1.0f, 1.0f, 0.5f, 0.5f);
                                    }
                                    matrix.mapRect(cropRect);
                                    source.setCrop(new Rect(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom));
                                    element.setSource(source);
                                    surface.getElements().add(element);
                                } else if (asset.getType().equalsIgnoreCase("IMAGE")) {
                                    try {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_IMAGE asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                    } catch (Throwable t) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                        t.printStackTrace();
                                    }
                                    // Template background images are skipped when the engine
                                    // paints an auto or colour background, judged by background in
                                    // the asset id or asset name.
                                    if ((IxriTraUiEngine.getInstance().isAutoPageBackground(this, nPage, false) || IxriTraUiEngine.getInstance().isColorPageBackground(this, nPage, false))
                                            && (asset.getId().contains("background")
                                            || (asset.getSource() != null && asset.getSource().getAssetName() != null
                                            && asset.getSource().getAssetName().contains("background")))) {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_IMAGE pageIndex: " + nPage + ", asset.getId(): " + asset.getId() + " - SKIP this asset!");
                                        continue;
                                    }
                                    // Unsafe template images are not placed on the printed
                                    // surface.
                                    if (asset.getUnsafe() != null && asset.getUnsafe()) {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: unsafe asset.getId(): " + asset.getId());
                                        continue;
                                    }
                                    Source.AssetSource source = new Source.AssetSource(asset.getSource().getAssetName());
                                    source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                    source.setFlipVertical(asset.getSource().getFlipVertical());
                                    source.setOrientation(asset.getSource().getOrientation());
                                    source.setRotate(asset.getSource().getRotate());
                                    source.setCrop(new Rect(asset.getSource().getCrop().getLeft().intValue(),
                                            asset.getSource().getCrop().getTop().intValue(),
                                            asset.getSource().getCrop().getRight().intValue(),
                                            asset.getSource().getCrop().getBottom().intValue()));
                                    source.setFolderKey(asset.getSource().getFolderKey());
                                    element.setSource(source);
                                    surface.getElements().add(element);
                                } else if (asset.getType().equalsIgnoreCase("TEXT")) {
                                    try {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                    } catch (Throwable t) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                        t.printStackTrace();
                                    }
                                    element.setType("IMAGE");
                                    textIndex++;
                                    // Same numbering as other templates, 100 × (surface + 1) plus
                                    // the text counter, so surface 0's first text is 100.
                                    int finalTextIndex = nPage * 100 + 100 + textIndex;
                                    List<CollectionMediaDescriptorDatabase.Page> pages = CollectionMediaDescriptorDatabase.Pages.queryAll(this, printProject.getIxritraId(), new int[]{finalTextIndex});
                                    List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<>();
                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT finalTextIndex: " + finalTextIndex + ", pages.size(): " + pages.size());
                                    try {
                                        Utils.sortPageById(pages);
                                    } catch (Throwable t) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                        t.printStackTrace();
                                    }
                                    // Only captions are kept, sorted by id, and each turns white
                                    // when the engine marks bgRGB for white text.
                                    for (CollectionMediaDescriptorDatabase.Page page : pages) {
                                        if (page == null) {
                                            continue;
                                        }
                                        try {
                                            if (page.getPageType() != CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                continue;
                                            }
                                            Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                            try {
                                                if (IxriTraUiEngine.getInstance().isWhiteText(bgRGB)) {
                                                    page.setTextColor(Color.WHITE);
                                                }
                                            } catch (Throwable t) {
                                                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                                t.printStackTrace();
                                            }
                                            textElementList.add(page);
                                        } catch (Throwable t) {
                                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                            t.printStackTrace();
                                        }
                                    }
                                    // No stored caption: build one from the template text.
                                    if (textElementList.size() <= 0 && asset.getSource() != null && asset.getSource().getText() != null) {
                                        CollectionMediaDescriptorDatabase.Page page = new CollectionMediaDescriptorDatabase.Page();
                                        page.setIxriTraId(ixriTra.getIxriTraId());
                                        page.setId(0L);
                                        page.setPageIndex((long) finalTextIndex);
                                        page.setPageType(CollectionMediaDescriptorDatabase.PageType.CAPTION);
                                        if (asset.getSource() != null && asset.getSource().getText() != null) {
                                            page.setText(asset.getSource().getText());
                                        } else {
                                            page.setText("");
                                        }
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT finalTextIndex: " + finalTextIndex + ", text: " + page.getText());
                                        // Template captions start black. Surface 0 takes the cover
                                        // font colour when set, otherwise the page font colour is
                                        // used if set, and white text wins over both on a
                                        // background the engine marks for it.
                                        page.setTextColor(Color.BLACK);
                                        try {
                                            if (nPage == 0 && templateResponse.getCover() != null
                                                    && templateResponse.getCover().getFont() != null
                                                    && templateResponse.getCover().getFont().getColor() != null) {
                                                page.setTextColor(Color.parseColor(templateResponse.getCover().getFont().getColor()));
                                            } else if (templateResponse.getPages() != null
                                                    && templateResponse.getPages().getFont() != null
                                                    && templateResponse.getPages().getFont().getColor() != null) {
                                                page.setTextColor(Color.parseColor(templateResponse.getPages().getFont().getColor()));
                                            }
                                        } catch (Throwable t) {
                                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                            t.printStackTrace();
                                        }
                                        try {
                                            if (IxriTraUiEngine.getInstance().isWhiteText(bgRGB)) {
                                                page.setTextColor(Color.WHITE);
                                            }
                                        } catch (Throwable t) {
                                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                            t.printStackTrace();
                                        }
                                        if (asset.getSource() != null && asset.getSource().getOrientation() != null) {
                                            Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT asset.getSource().getOrientation(): " + asset.getSource().getOrientation());
                                            // Orientation 3 is EXIF rotate 180, which turns the
                                            // caption upside down; other values leave the rotation
                                            // unset.
                                            if (asset.getSource().getOrientation().intValue() == 3) {
                                                page.setRotate("180");
                                            }
                                        } else {
                                            Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT asset.getSource().getOrientation() is null!");
                                            page.setRotate("0");
                                        }
                                        page.setEnable(true);
                                        page.setSpread(1L);
                                        page.setSourceRect(new CollectionMediaDescriptorDatabase.Page.Rect()
                                                .setLeft(0.0).setTop(0.0).setRight(1.0).setBottom(1.0));
                                        Target target = asset.getTarget();
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT textElement asset.getTarget(): " + asset.getTarget());
                                        if (target != null) {
                                            page.setLayoutRect(new CollectionMediaDescriptorDatabase.Page.Rect()
                                                    .setLeft(target.getRelative().getLeft().floatValue())
                                                    .setTop(target.getRelative().getTop().floatValue())
                                                    .setRight(target.getRelative().getRight().floatValue())
                                                    .setBottom(target.getRelative().getBottom().floatValue()));
                                            textElementList.add(page);
                                            Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_TEXT page.getId(): " + page.getId() + ", text: " + page.getText());
                                        }
                                    }
                                    if (textElementList.size() > 0) {
                                        Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
                                        try {
                                            if (asset.getAlign() != null) {
                                                if (asset.getAlign().equalsIgnoreCase("left")) {
                                                    alignment = ViewUtils.isLayoutRtl(ivBack) ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
                                                } else if (asset.getAlign().equalsIgnoreCase("right")) {
                                                    alignment = ViewUtils.isLayoutRtl(ivBack) ? Layout.Alignment.ALIGN_NORMAL : Layout.Alignment.ALIGN_OPPOSITE;
                                                } else if (asset.getAlign().equalsIgnoreCase("natural")) {
                                                    alignment = Layout.Alignment.ALIGN_NORMAL;
                                                }
                                            }
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                        // The isCover flag lets prepareTextElements size cover
                                        // text against the cover, doubled for a two-faced cover.
                                        prepareTextElements(textElementList.get(0), cartItem, nPage, textIndex + 1, isCover, alignment);
                                        Source.AwsS3Source source = new Source.AwsS3Source();
                                        source.setFileName(new File(textElementList.get(0).getFilePath()).getName());
                                        source.setOriginalFile(textElementList.get(0).getFilePath());
                                        source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                        source.setFlipVertical(asset.getSource().getFlipVertical());
                                        source.setOrientation(asset.getSource().getOrientation());
                                        source.setRotate(asset.getSource().getRotate());
                                        source.setCrop(new Rect(0.0, 0.0, 1.0, 1.0));
                                        element.setSource(source);
                                        surface.getElements().add(element);
                                    }
                                } else if (asset.getType().equalsIgnoreCase("QR")) {
                                    try {
                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_QR asset.getId(): " + asset.getId() + ", orientation: " + asset.getSource().getOrientation());
                                    } catch (Throwable t) {
                                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                        t.printStackTrace();
                                    }
                                    // One QR image per project and asset, generated once at the
                                    // pixel size of the asset's target and kept for later
                                    // rebuilds. It joins the item's uploads only if its name is
                                    // not in the upload map yet.
                                    File qrFile = new File(printProject.getQRFilePath(this, asset.getId()));
                                    if (!qrFile.exists()) {
                                        int qrWidth = (int) (asset.getTarget().getPx().getRight() - asset.getTarget().getPx().getLeft());
                                        int qrHeight = (int) (asset.getTarget().getPx().getBottom() - asset.getTarget().getPx().getTop());
                                        Log.i(TAG, "drawCoverSurfaceWithTemplate: TYPE_QR asset.getQr(): " + asset.getQr());
                                        Utils.createQRCodeFile(this, qrWidth, qrHeight,
                                                asset.getQr().getBase() + "?projectId=" + printProject.getId(),
                                                printProject.getQRFilePath(this, asset.getId()), -1);
                                    }
                                    // If generation failed and no file exists, the QR element is
                                    // left out.
                                    if (qrFile.exists()) {
                                        element.setType("IMAGE");
                                        Source.AwsS3Source source = new Source.AwsS3Source();
                                        source.setFileName(qrFile.getName());
                                        source.setOriginalFile(qrFile.getAbsolutePath());
                                        if (cartItem.getUploadInfoMap().get(qrFile.getName()) == null) {
                                            UploadInfo uploadInfo = new UploadInfo();
                                            uploadInfo.setFile(qrFile);
                                            FileInfo fileInfo = new FileInfo();
                                            fileInfo.setName(qrFile.getName());
                                            fileInfo.setMd5(fileToMD5(qrFile.getAbsolutePath()));
                                            cartItem.getFileInfos().add(fileInfo);
                                            cartItem.getFiles().add(qrFile.getAbsolutePath());
                                            cartItem.getUploadInfoMap().put(qrFile.getName(), uploadInfo);
                                        }
                                        source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                        source.setFlipVertical(asset.getSource().getFlipVertical());
                                        source.setOrientation(asset.getSource().getOrientation());
                                        source.setRotate(asset.getSource().getRotate());
                                        source.setCrop(new Rect(0.0, 0.0, 1.0, 1.0));
                                        element.setSource(source);
                                        surface.getElements().add(element);
                                    }
                                } else if (asset.getType().equalsIgnoreCase("GRID")) {
                                    // GRID picks its month by surface: with a cover, surface 1
                                    // uses the first key, without one, surface 0 does. The key's
                                    // month is 1-based and Calendar's is 0-based, hence the minus
                                    // one.
                                    int yearMonthIndex = isCover ? nPage - 1 : nPage;
                                    String[] yearMonth = yearMonthList.get(yearMonthIndex).split("_");
                                    int calendarYear = Integer.valueOf(yearMonth[0]);
                                    int calendarMonth = Integer.valueOf(yearMonth[1]) - 1;
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(calendarYear, calendarMonth, 1);
                                    // Day count from Calendar, so February gets 28 or 29 days by
                                    // year.
                                    int daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                                    for (int day = 1; day <= daysInMonth; day++) {
                                        try {
                                            // The day index is the year as four digits and month
                                            // and day as two each, read as an int; month 3, day 9
                                            // ends in 0309. Captions stored under that number are
                                            // the day's events.
                                            String dateIndex = new DecimalFormat("0000").format(calendarYear)
                                                    + new DecimalFormat("00").format((long) (calendarMonth + 1))
                                                    + new DecimalFormat("00").format(day);
                                            List<CollectionMediaDescriptorDatabase.Page> pageList = CollectionMediaDescriptorDatabase.Pages.queryAll(this, printProject.getIxritraId(), new int[]{Integer.valueOf(dateIndex)});
                                            List<CollectionMediaDescriptorDatabase.Page> textElementList = new LinkedList<>();
                                            Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_GRID dateIndex: " + dateIndex + ", pageList.size(): " + pageList.size());
                                            try {
                                                Utils.sortPageById(pageList);
                                            } catch (Throwable t) {
                                                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                                t.printStackTrace();
                                            }
                                            for (CollectionMediaDescriptorDatabase.Page page : pageList) {
                                                if (page == null) {
                                                    continue;
                                                }
                                                try {
                                                    if (page.getPageType() == CollectionMediaDescriptorDatabase.PageType.CAPTION) {
                                                        Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_GRID page.getId(): " + page.getId() + ", page.getText(): " + page.getText());
                                                        textElementList.add(page);
                                                    }
                                                } catch (Throwable t) {
                                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                                    t.printStackTrace();
                                                }
                                            }
                                            for (int i = 0; i < textElementList.size(); i++) {
                                                try {
                                                    ElementV2 dayElement = new ElementV2();
                                                    // Each caption becomes its own element, with id
                                                    // <assetId>_<dateIndex>_<n> and n from 1, placed at
                                                    // the caption's layout rect and rendered by
                                                    // prepareEvents.
                                                    dayElement.setId(asset.getId() + "_" + dateIndex + "_" + (i + 1));
                                                    dayElement.setType("IMAGE");
                                                    dayElement.setzIndex(asset.getzIndex());
                                                    CollectionMediaDescriptorDatabase.Page.Rect layoutRect = textElementList.get(i).getLayoutRect();
                                                    dayElement.setTarget(new Rect(layoutRect.left, layoutRect.top, layoutRect.right, layoutRect.bottom));
                                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_GRID textElementList.get(" + i + "): " + textElementList.get(i).getText() + ", dateIndex: " + dateIndex + ", (i+1): " + (i + 1));
                                                    prepareEvents(templateResponse, textElementList.get(i), cartItem, dateIndex, i + 1);
                                                    Source.AwsS3Source source = new Source.AwsS3Source();
                                                    source.setFileName(new File(textElementList.get(i).getFilePath()).getName());
                                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_GRID source.getFileName(): " + source.getFileName());
                                                    source.setOriginalFile(textElementList.get(i).getFilePath());
                                                    Log.i(TAG, "prepareLayoutFileForCalendar: TYPE_GRID source.getOriginalFile(): " + source.getOriginalFile());
                                                    source.setFlipHorizontal(asset.getSource().getFlipHorizontal());
                                                    source.setFlipVertical(asset.getSource().getFlipVertical());
                                                    source.setOrientation(asset.getSource().getOrientation());
                                                    source.setRotate(asset.getSource().getRotate());
                                                    source.setCrop(new Rect(0.0, 0.0, 1.0, 1.0));
                                                    dayElement.setSource(source);
                                                    surface.getElements().add(dayElement);
                                                } catch (Throwable t) {
                                                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                                    t.printStackTrace();
                                                }
                                            }
                                        } catch (Throwable t) {
                                            cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                            t.printStackTrace();
                                        }
                                    }
                                }
                            } catch (Throwable t) {
                                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                                t.printStackTrace();
                            }
                        }
                        surfaceList.add(surface);
                    } else {
                        // A template without page assets adds no surface for this position; the
                        // error is logged per surface.
                        cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", "templateResponse is null!");
                        Log.i(TAG, "prepareLayoutFileForCalendar: templateResponse is null!");
                    }
                } catch (Throwable t) {
                    cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                    t.printStackTrace();
                }
            }
            product.setSurfaces(surfaceList);

            // Express rotation and mirroring of each source as an EXIF orientation.
            for (SurfaceV2 surface : product.getSurfaces()) {
                for (ElementV2 element : surface.getElements()) {
                    Source source = element.getSource();
                    // Unlike the other builders, a source with no rotation or flip keeps the
                    // orientation the template gave it; only transformed sources are reset to
                    // NORMAL first.
                    if (source != null && (source.getRotate() != 0 || source.isFlipHorizontal() || source.isFlipVertical())) {
                        source.setOrientation(ExifInterface.ORIENTATION_NORMAL);
                        int rotate = source.getRotate();
                        if (rotate == 0) {
                            if (source.isFlipHorizontal()) {
                                source.setOrientation(ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
                            }
                        } else if (rotate == 90) {
                            if (source.isFlipHorizontal()) {
                                source.setOrientation(ExifInterface.ORIENTATION_TRANSPOSE);
                            } else {
                                source.setOrientation(ExifInterface.ORIENTATION_ROTATE_90);
                            }
                        } else if (rotate == 180) {
                            if (source.isFlipHorizontal()) {
                                source.setOrientation(ExifInterface.ORIENTATION_FLIP_VERTICAL);
                                source.setFlipHorizontal(false);
                                source.setRotate(0);
                                source.setFlipVertical(true);
                            } else {
                                source.setOrientation(ExifInterface.ORIENTATION_ROTATE_180);
                            }
                        } else if (rotate == 270) {
                            if (source.isFlipHorizontal()) {
                                source.setOrientation(ExifInterface.ORIENTATION_TRANSVERSE);
                            } else {
                                source.setOrientation(ExifInterface.ORIENTATION_ROTATE_270);
                            }
                        }
                    }
                }
            }
            try {
                product.setMetaInfo(GpsClient.getMetaInfo(this));
            } catch (Throwable t) {
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                t.printStackTrace();
            }
            String json = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(product);
            try {
                File layoutFile = new File(getFilesDir(), "product_" + cartItem.getBookId() + ".json");
                Log.i(TAG, "prepareLayoutFileForCalendar: layout file path = " + layoutFile.getAbsolutePath());
                FileOutputStream stream = new FileOutputStream(layoutFile);
                stream.write(json.getBytes());
                stream.close();
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "layoutFile", layoutFile.getName());
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "status", "completed");
                cartItem.setLayoutFilePath(layoutFile.getAbsolutePath());
            } catch (Throwable t) {
                cartItem.appendLogLine("prepareLayoutFileForCalendar", "error", t.getMessage());
                t.printStackTrace();
            }
            // The item's log goes up under the plain book id.
            GPSManager.getInstance().pushLog(cartItem.getBookId(), cartItem.getLog());
            Log.i(TAG, "prepareLayoutFileForCalendar-");
        } else {
            Log.i(TAG, "prepareLayoutFileForCalendar: ixriTra is null!");
        }
    }

    /* For GPS *********************************************************************************************************/

    private void prepareLayoutFileForMPSS(ShoppingCartItem cartItem) {

        // Builds the layout for multi-photo single-sheet prints: each page is a PAGE surface
        // holding perPage photos in the product's fixed photo slots, coloured with the book's page
        // background. Print items are consumed in order, perPage for each page.
        Log.i(TAG, "prepareLayoutFileForMPSS+");

        // first, create a product json object from the print project of the cart item
        final PrintProject printProject = cartItem.getPrintProject();
        final List<PrintItem> printItemList = printProject.getPrintItems();

        cartItem.appendLogLine("prepareLayoutFileForMPSS", "status", "started");

        com.dranoto.v3.gps.model.Product product = new com.dranoto.v3.gps.model.Product(2.1f);
        product.setBookId(cartItem.getBookId());
        product.setOrderId(String.valueOf(getStoryApplication().getOrderId()));
        product.setCoverId("no");
        product.setType(com.dranoto.v3.gps.model.Product.Type.PHOTO_PRINT);

        int res = printProject.getProduct().getSpecifications().getBase().getDpi();

        double productWidth = Math.round(ProductUtils.getWidthMMForProduct(printProject.getProduct()) * res / 25.4f);
        double productHeight = Math.round(ProductUtils.getHeightMMForProduct(printProject.getProduct()) * res / 25.4f);
        Rect productBleed = new Rect(
                Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getLeft() * res / 25.4f),
                Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getTop() * res / 25.4f),
                Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getRight() * res / 25.4f),
                Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getBleed().getBottom() * res / 25.4f)
            );

        try {

            // Non-rotatable products take the width from the first overlay asset and the height
            // from the first surface, as single prints do.
            if (!printProject.getProduct().getSpecifications().isRotatable()) {
                productWidth = Math.round(printProject.getProduct().getOverlays().get(0).getAssets().get(0).getTarget().getWidth() * res / 25.4f);
                productHeight = Math.round(printProject.getProduct().getSpecifications().getDimensions().getSurfaces().get(0).getHeight() * res / 25.4f);
            }

        } catch (Throwable t) {
            cartItem.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
            t.printStackTrace();
        }

        try {
            Log.i(TAG, "prepareLayoutFileForMPSS: ProductUtils.getWidthMMForProduct: " + ProductUtils.getWidthMMForProduct(printProject.getProduct()));
            Log.i(TAG, "prepareLayoutFileForMPSS: ProductUtils.getHeightMMForProduct: " + ProductUtils.getHeightMMForProduct(printProject.getProduct()));
            Log.i(TAG, "prepareLayoutFileForMPSS: dpi: " + res  + ", productWidth: " + productWidth + ", productHeight: " + productHeight + ", productBleed: " +
                    "(" + productBleed.getLeft() + ", " + productBleed.getTop() + ", " + productBleed.getRight() + ", " + productBleed.getBottom() + ")");
        } catch (Throwable t) {
            cartItem.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
            t.printStackTrace();
        }

        List<com.dranoto.v3.gps.model.Surface> layoutSurfaces = new ArrayList<>();

        product.getTargetTemplate().clear();
        // One page template shared by all surfaces.
        product.getTargetTemplate().put("page", new Template((int) productWidth, (int) productHeight, productBleed));

        // prepare the pages and the photo elements
        int totalPages = ProductUtils.getMaxPages(printProject.getProduct());

        for (int pageIndex = 0 ; pageIndex < totalPages ; pageIndex++) {

            com.dranoto.v3.gps.model.Surface surface = new com.dranoto.v3.gps.model.Surface();
            surface.setType(com.dranoto.v3.gps.model.Surface.Type.PAGE);
            surface.setSurfaceIndex(String.valueOf(pageIndex + 1));

            final int perPage = ProductUtils.getMPSSNumOfPhotosPerPage(printProject.getProduct());
            // Page p takes items from p × perPage up to the next page's start. For example with 4
            // photos per page, page index 2 uses items 8 to 11, each placed in slot i % perPage,
            // here 0 to 3.
            final int offset = pageIndex * perPage;
            for (int i = offset ; i < offset + perPage ; i++) {

                PrintItem printItem = printItemList.get(i);

                final File file = new File(printItem.getUploadPath());
                final RectF cropRect = printItem.getCropRect();

                Log.i(TAG, "prepareLayoutFileForMPSS: cropRect: " + cropRect);

                Relative photoKey = ProductUtils.getMPSSPhotoRelative(printProject.getProduct(), i % perPage);

                Element el = new Element();
                // The slot's relative x, y, width and height become left, top, right and bottom.
                double left = photoKey.getX();
                double top = photoKey.getY();
                double right = left + photoKey.getWidth();
                double bottom = top + photoKey.getHeight();
                Rect rect = new Rect(left, top, right, bottom);
                el.setTarget(rect);

                Source.AwsS3Source source = new Source.AwsS3Source();

                source.setFileName(file.getName());
                source.setOriginalFile(printItem.getUploadPath());

                source.setFlipHorizontal(printItem.isFlip());
                source.setRotate((int) printItem.getRotation());

                try {
                    Log.i(TAG, "prepareLayoutFileForMPSS: element.getTarget(): (" + el.getTarget().getLeft() + ", " + el.getTarget().getTop() + ", " + el.getTarget().getRight() + ", " + el.getTarget().getBottom() + ")");
                } catch (Throwable t) {
                    cartItem.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
                    t.printStackTrace();
                }

                // Crop mapping as for single prints, without any portrait or landscape correction.
                RectF _cropRect = new RectF(cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
                Matrix m = new Matrix();
                m.setRotate(source.getRotate(), 0.5F, 0.5F);
                if (source.isFlipHorizontal()) {
                    m.postScale(-1, 1, 0.5F, 0.5F);
                }
                m.mapRect(_cropRect);
                source.setCrop(new Rect(_cropRect.left, _cropRect.top, _cropRect.right, _cropRect.bottom));

                el.setSource(source);

                surface.getElements().add(el);
            }

            try {
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());
                if (ixriTra != null) {
                    IxriTraUiEngine engine = IxriTraUiEngine.getInstance();
                    engine.setIxriTra(ixriTra);
                    // The shared engine is pointed at this ixritra before the page colour is
                    // read. If this fails, the surface gets no background colour set here.
                    int pageBackgroundColor = engine.getBackgroundColor(this, pageIndex, false);
                    surface.setBackgroundColor(GpsClient.intToColor(pageBackgroundColor));
                }
            } catch (Throwable t) {
                cartItem.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
                t.printStackTrace();
            }

            layoutSurfaces.add(surface);
        }

        // The page count is maxPages, the same number of surfaces built above.
        product.setPages(totalPages);
        product.setSurfaces(layoutSurfaces);

        // Same EXIF mapping as the other builders.
        for (com.dranoto.v3.gps.model.Surface surface : product.getSurfaces()) {

            for (Element el : surface.getElements()) {

                Source s = el.getSource();

                // this is to properly specify the EXIF orientation from all possible transformation values
                if (s != null) {

                    s.setOrientation(ExifInterface.ORIENTATION_NORMAL);

                    if (s.getRotate() != 0 || s.isFlipHorizontal() || s.isFlipVertical()) {

                        switch(s.getRotate()) {

                            case 0:
                                if (s.isFlipHorizontal()) s.setOrientation(ExifInterface.ORIENTATION_FLIP_HORIZONTAL);
                                break;

                            case 90:
                                if (s.isFlipHorizontal()) s.setOrientation(ExifInterface.ORIENTATION_TRANSPOSE);
                                else s.setOrientation(ExifInterface.ORIENTATION_ROTATE_90);
                                break;

                            case 180:
                                if (s.isFlipHorizontal()) {
                                    s.setOrientation(ExifInterface.ORIENTATION_FLIP_VERTICAL);
                                    s.setFlipHorizontal(false);
                                    s.setRotate(0);
                                    s.setFlipVertical(true);
                                }
                                else s.setOrientation(ExifInterface.ORIENTATION_ROTATE_180);
                                break;

                            case 270:
                                if (s.isFlipHorizontal()) s.setOrientation(ExifInterface.ORIENTATION_TRANSVERSE);
                                else s.setOrientation(ExifInterface.ORIENTATION_ROTATE_270);
                                break;
                        }
                    }
                }
            }
        }

        try {
            product.setMetaInfo(GpsClient.getMetaInfo(this));
        } catch (Throwable t) {
            cartItem.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
            t.printStackTrace();
        }

        String productStr = new GsonBuilder().setPrettyPrinting().serializeSpecialFloatingPointValues().create().toJson(product);

        // save to a file
        try {

            File cacheDir = getFilesDir();
            // Stored in the files dir as product_<bookId>.json.
            File productFile = new File(cacheDir, "product_" + cartItem.getBookId() + ".json");
            Log.i(TAG, "prepareLayoutFileForMPSS: layout file path = " + productFile.getAbsolutePath());
            FileOutputStream fos = new FileOutputStream(productFile);
            fos.write(productStr.getBytes());
            fos.close();

            cartItem.appendLogLine("prepareLayoutFileForMPSS", "layoutFile", productFile.getName());
            cartItem.appendLogLine("prepareLayoutFileForMPSS", "status", "completed");

            cartItem.setLayoutFilePath(productFile.getAbsolutePath());

        } catch (Throwable t) {
            cartItem.appendLogLine("prepareLayoutFileForMPSS", "error", t.getMessage());
            t.printStackTrace();
        }

        GPSManager.getInstance().pushLog(cartItem.getBookId(), cartItem.getLog());

        Log.i(TAG, "prepareLayoutFileForMPSS-");
    }

    /**
     * Registers the item's layout file to get a signed URL, then hands the upload to
     * UploadLayoutTask. checkUploadProgress calls it whenever all of an item's files are done, and
     * assetsCompleted calls it to retry, so the guards below make repeated calls return quietly.
     */
    private void registerLayout(final ShoppingCartItem aCartItem) {

        // Non-printable items have no layout, and an item whose flag is already set has a
        // registration in flight or done.
        if (!aCartItem.isPrintable() ||
                aCartItem.isLayOutUploaded()) {
            return;
        }

        // No layout path means no layout file was written; nothing is registered and the flag
        // stays clear.
        if (aCartItem.getLayoutFilePath() == null) {
            return;
        }

        Log.i(TAG, "registerLayout+");

        // The flag is set before the request is sent, so a repeat call returns early even while
        // this one is in flight. A failed request clears it and pauses the item, as a failed
        // layout upload does, so that the layout is registered again on resume.
        aCartItem.setLayOutUploaded(true);

        final File file = new File(aCartItem.getLayoutFilePath());

        Log.i(TAG, "registerLayout: file = " + file.getAbsolutePath());

        aCartItem.appendLogLine("registerLayout", "layoutFile", file.getName());

        final GPSManager gpsManager = GPSManager.getInstance();

        final RegisterLayoutUploadRequest request = new RegisterLayoutUploadRequest();

        request.setRegion(gpsManager.getRegion());

        // The file's MD5 is sent with the registration, and uploadLayoutFile sends the same digest
        // as Content-MD5.
        FileInfo fileInfo = new FileInfo();
        fileInfo.setName(file.getName());
        fileInfo.setMd5(fileToMD5(file.getAbsolutePath()));

        request.setFileInfo(fileInfo);

        gpsManager.pushLog(aCartItem.getBookId(), aCartItem.getLog());

        Call<ResponseBody> registerLayoutCall = gpsManager.getGpsInterface().registerLayout(gpsManager.getGpsAuth(), aCartItem.getBookId(), request);
        registerLayoutCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                Log.i(TAG, "registerLayout:onResponse: response = " + response);

                aCartItem.appendLogLine("registerLayout", "onResponse code", response.code());

                if (response.isSuccessful()) {

                    try {

                        // The body is a JSON object keyed by the registered file name, holding
                        // signedUrl and url. A missing key or body throws into the catch below,
                        // which pauses the item.
                        String response_string = response.body().string();

                        JSONObject json = new JSONObject(response_string);
                        JSONObject file_specs = (JSONObject) json.get(request.getFileInfo().getName());
                        String signedUrl = (String) file_specs.get("signedUrl");
                        String url = (String) file_specs.get("url");

                        Log.i(TAG, "registerLayout:onResponse: signedUrl received");
                        Log.i(TAG, "registerLayout:onResponse: url = " + url);

                        UploadLayoutTask task = new UploadLayoutTask();
                        task.setFile(file);
                        task.setSignedUrl(signedUrl);
                        task.setCartItem(aCartItem);

                        // The upload runs on the shared pool; the assets-completed report follows
                        // only from there.
                        task.executeOnExecutor(threadPoolExecutor);

                    } catch (Throwable t) {
                        aCartItem.appendLogLine("registerLayout", "error", t.getMessage());
                        gpsManager.pushLog(aCartItem.getBookId(), aCartItem.getLog());
                        t.printStackTrace();
                        aCartItem.setState(ShoppingCartItem.State.UPLOAD_PAUSED);
                        aCartItem.setLayOutUploaded(false);
                    }

                } else {
                    aCartItem.appendLogLine("registerLayout", "error", "response.isSuccessful() is false!");
                    gpsManager.pushLog(aCartItem.getBookId(), aCartItem.getLog());
                    aCartItem.setState(ShoppingCartItem.State.UPLOAD_PAUSED);
                    aCartItem.setLayOutUploaded(false);
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i(TAG, "registerLayout:onFailure: error = " + t.getMessage());
                aCartItem.appendLogLine("registerLayout", "onFailure", t.getMessage());
                gpsManager.pushLog(aCartItem.getBookId(), aCartItem.getLog());
                aCartItem.setState(ShoppingCartItem.State.UPLOAD_PAUSED);
                aCartItem.setLayOutUploaded(false);
            }
        });
    }

    /**
     * Print products upload a cover only when the project has a custom cover file; otherwise
     * nothing is registered and the item has no cover upload.
     */
    private void prepareCoverForPrints(final ShoppingCartItem shoppingCartItem) {

        Log.i(TAG, "prepareCoverForPrints+");

        final PrintProject printProject = shoppingCartItem.getPrintProject();

        // use the custom cover if it exists
        final String coverFilePath = printProject.getCoverFilePath(this);
        shoppingCartItem.appendLogLine("prepareCoverForPrints", "coverFilePath", coverFilePath);
        File coverFile = new File(coverFilePath);

        if (coverFile.exists()) {
            registerAndUploadCover(shoppingCartItem, coverFile);
        }

        Log.i(TAG, "prepareCoverForPrints-");
    }

    /**
     * Draws the ixritra cover into a PNG under a per-book folder, then registers and uploads it.
     */
    private void prepareCoverForBooks(final CollectionMediaDescriptorDatabase.IxriTra ixriTra,
                                final ShoppingCartItem shoppingCartItem) {

        Log.i(TAG, "prepareCoverForBooks+");

        // Create .nomedia folder under app files folder
        File cacheDir = getFilesDir();
        // Files go under <filesDir>/<bookId>/.nomedia. mkdirs returns false when the folder
        // already exists, which is not treated as an error.
        File subFolder = new File(cacheDir, shoppingCartItem.getBookId());
        subFolder = new File(subFolder, ".nomedia");
        Log.i(TAG, "prepareCoverForBooks: subFolder.mkdirs = " + subFolder.mkdirs());

        String filenamePrefix = subFolder.getAbsolutePath() + "/aibooks_" + shoppingCartItem.getBookId();

        Log.i(TAG, "prepareCoverForBooks: filenamePrefix = " + filenamePrefix);

        File coverImageFile = new File(filenamePrefix + "_cover.jpg");

        Log.i(TAG, "prepareCoverForBooks: coverImageFile = " + coverImageFile.getAbsolutePath());

        shoppingCartItem.appendLogLine("prepareCoverForBooks", "coverFilePath", coverImageFile.getAbsolutePath());

        try {

            // The cover is drawn 580 px high and as wide as its aspect ratio gives; for example a
            // ratio of 2.0 gives 1160 × 580.
            int coverHeight = 580;
            int coverWidth = (int) (ixriTra.getIxriTraParameters().getCoverAspectRatio() * coverHeight);

            // RGB_565 stores no alpha channel and uses two bytes per pixel.
            Bitmap outputBmp = Bitmap.createBitmap(coverWidth, coverHeight, Bitmap.Config.RGB_565);
            Canvas outputImg = new Canvas(outputBmp);

            int backgroundColor = TemplateUtil.getCoverBackgroundColor(CheckoutActivity.this, ixriTra.getCoverTemplate());

            IxriTraPageAdapterV3.drawCover(getApplicationContext(), ixriTra, outputImg, 0, outputImg.getHeight(), 0, backgroundColor);

            FileOutputStream fos = new FileOutputStream(coverImageFile);
            outputBmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();

            // The bitmap is recycled only after it has been written.
            outputBmp.recycle();

            // Registration and upload start only when drawing and writing succeeded.
            registerAndUploadCover(shoppingCartItem, coverImageFile);

        } catch (Throwable t) {
            shoppingCartItem.appendLogLine("prepareCoverForBooks", "error", t.getMessage());
            t.printStackTrace();
        }

        try {
            GPSManager.getInstance().pushLog(shoppingCartItem.getBookId() + "_prepareCoverForBooks", shoppingCartItem.getLog());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        Log.i(TAG, "prepareCoverForBooks-");
    }

    /**
     * Registers one cover image to get a signed URL and queues it on the pool as an UploadFileTask
     * marked as cover 0. The cover is not added to the item's upload map, so it does not count in
     * checkUploadProgress, and failures are only logged.
     */
    private void registerAndUploadCover(final ShoppingCartItem shoppingCartItem,
                                        final File coverImageFile) {

        Log.i(TAG, "registerAndUploadCover: ");

        shoppingCartItem.appendLogLine("registerAndUploadCover", "coverImageFile", coverImageFile.getName());

        // request GPS to register the cover image file
        // GPS returns a signed url that is then used to upload the file

        final GPSManager gpsManager = GPSManager.getInstance();

        final RegisterCoverUploadRequest request = new RegisterCoverUploadRequest();

        request.setRegion(gpsManager.getRegion());

        FileInfo fileInfo = new FileInfo();
        fileInfo.setName(coverImageFile.getName());
        fileInfo.setMd5(fileToMD5(coverImageFile.getAbsolutePath()));

        request.setFileInfo(fileInfo);

        Call<ResponseBody> call = gpsManager.getGpsInterface().registerCoverUpload(gpsManager.getGpsAuth(), shoppingCartItem.getBookId(), request);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                Log.i(TAG, "registerAndUploadCover:onResponse: response = " + response);

                shoppingCartItem.appendLogLine("registerAndUploadCover", "onResponse code", response.code());

                if (response.isSuccessful()) {

                    try {

                        String response_string = response.body().string();

                        JSONObject json = new JSONObject(response_string);
                        JSONObject file_specs = (JSONObject) json.get(request.getFileInfo().getName());
                        String signedUrl = (String) file_specs.get("signedUrl");
                        String url = (String) file_specs.get("url");

                        // The public url is stored as the item's cover preview.
                        shoppingCartItem.setCoverPreviewURL(url);

                        Log.i(TAG, "registerAndUploadCover:onResponse: signedUrl received");
                        Log.i(TAG, "registerAndUploadCover:onResponse: url = " + url);

                        UploadInfo uploadInfo = new UploadInfo();
                        uploadInfo.setFile(coverImageFile);
                        uploadInfo.setSignedUrl(signedUrl);
                        uploadInfo.setCover(true, 0);

                        UploadFileTask task = new UploadFileTask(uploadInfo);
                        task.setCartItem(shoppingCartItem);

                        task.executeOnExecutor(threadPoolExecutor);

                    } catch (Throwable t) {
                        shoppingCartItem.appendLogLine("registerAndUploadCover", "error", t.getMessage());
                        gpsManager.pushLog(shoppingCartItem.getBookId(), shoppingCartItem.getLog());
                        t.printStackTrace();
                    }

                } else {
                    shoppingCartItem.appendLogLine("registerAndUploadCover", "error", "response.isSuccessful() is false!");
                    gpsManager.pushLog(shoppingCartItem.getBookId(), shoppingCartItem.getLog());
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i(TAG, "registerAndUploadCover:onFailure: error = " + t.getMessage());
                shoppingCartItem.appendLogLine("registerAndUploadCover", "onFailure", t.getMessage());
                gpsManager.pushLog(shoppingCartItem.getBookId(), shoppingCartItem.getLog());
            }
        });
    }

    /**
     * Picks the file to upload for each print: the original, or a copy with the item's filter
     * applied at the photo's larger side. The chosen path becomes the item's upload path, and each
     * new file name gets an MD5, a file entry and an upload entry.
     */
    private void preparePhotosForPrints(PrintProject printProject, ShoppingCartItem shoppingCartItem) {
        Log.i(TAG, "preparePhotosForPrints+");
        List<PrintItem> printItems = printProject.getPrintItems();
        Log.i(TAG, "preparePhotosForPrints printItems.size = " + printItems.size());
        shoppingCartItem.appendLogLine("preparePhotosForPrints", "printItems size", printItems.size());
        for (PrintItem printItem : printItems) {
            String filePath = printItem.getPath();
            try {
                if (printItem.getFilterName() != null && !printItem.getFilterName().equals(MvEffects.Type.NONE.getName())) {
                    // For example a 4000 × 3000 photo is filtered at 4000.
                    int effectSize = Math.max(printItem.getWidth(), printItem.getHeight());
                    filePath = GpsPage.generateFileWithEffect(this, printItem.getPath(), getEffectsInstance(), printItem.getFilterName(), effectSize);
                    Log.i(TAG, "preparePhotosForPrints: uploadPath = " + filePath);
                }
            } catch (Throwable e) {
                shoppingCartItem.appendLogLine("preparePhotosForPrints", "error", e.getMessage());
                e.printStackTrace();
            }

            // A filter that returns no file falls back to the original path.
            if (filePath == null)
                filePath = printItem.getPath();

            File file = new File(filePath);
            printItem.setUploadPath(filePath);

            // Upload entries are keyed by file name, so two prints of the same file are registered
            // once.
            UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(file.getName());
            if (uploadInfo == null) {
                uploadInfo = new UploadInfo();
                uploadInfo.setFile(file);

                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(file.getName());
                fileInfo.setMd5(fileToMD5(file.getAbsolutePath()));
                shoppingCartItem.getFileInfos().add(fileInfo);
                shoppingCartItem.getFiles().add(file.getAbsolutePath());
                shoppingCartItem.getUploadInfoMap().put(file.getName(), uploadInfo);
                shoppingCartItem.appendLogLine("preparePhotosForPrints", "file", file.getName());
            }
        }
        // Releases the effect engine used for the filters; getEffectsInstance creates a new one on
        // the next use.
        unInitEffects();

        Log.i(TAG, "preparePhotosForPrints: uploadInfoMap.keySet = " + shoppingCartItem.getUploadInfoMap().keySet().size());
        shoppingCartItem.appendLogLine("preparePhotosForPrints", "upload file count", shoppingCartItem.getUploadInfoMap().keySet().size());
        shoppingCartItem.appendLogLine("preparePhotosForPrints", "status", "completed");
        GPSManager.getInstance().pushLog(shoppingCartItem.getBookId(), shoppingCartItem.getLog());
    }

    /**
     * Collects the page photos, caption text bitmaps and cover photos of a book
     * and records them for upload.
     */
    private void preparePhotosForBooks(final CollectionMediaDescriptorDatabase.IxriTra ixriTra, final ShoppingCartItem shoppingCartItem) {
        // Walks the book's spreads through the engine to collect photo pages and captions, renders
        // cover and caption text to bitmaps, and registers page photos, captions and the two cover
        // photos for upload, pushing each source name back to the engine for the layout.
        Log.i(TAG, "preparePhotosForBooks+");
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "status", "started");
        // Both counts start from the page count, which includes the cover. Without a single first
        // page the walk starts at page 1, and each missing single page at either end removes one
        // page. For example 22 pages with no single start or end give 20 layout pages, with
        // spreads starting at 1, 3 and so on up to 19.
        long bookPageCount = ixriTra.getNumberOfPages() - 1; // minus cover page
        long bookPageCountForLayout = ixriTra.getNumberOfPages();

        long selectedPhotoCount = ixriTra.getSelectedPhotoCount();

        int leftPageId = -1;


        if (!ixriTra.isStartWithSinglePage()) {
            bookPageCountForLayout -= 1;
            bookPageCount -= 1;
            leftPageId = 1;
        }

        if (!ixriTra.isEndWithSinglePage()) {
            bookPageCountForLayout -= 1;
            bookPageCount -= 1;
        }

        // The loop steps two pages at a time, one spread per call; with a single first page it
        // starts at -1.
        for (int startPage = leftPageId; startPage < leftPageId + bookPageCountForLayout; startPage = startPage + 2) {
            Log.d(TAG, "preparePhotosForBooks: pageList.startPage = " + startPage);
            final int finalStartPage = startPage;

            IxriTraUiEngine.getInstance().createPageRectSync(getApplicationContext(), ixriTra.getIxriTraId(), startPage, new boolean[]{false, false}, new IxriTraUiEngine.OnPageRectCreateCallback() {
                @Override
                public void onRectCreated(List<CollectionMediaDescriptorDatabase.Page> pageList) {
                    Log.d(TAG, "preparePhotosForBooks: pageList.size = " + pageList.size());
                    for (CollectionMediaDescriptorDatabase.Page pageDescriptor : pageList) {
                        Log.d(TAG, "preparePhotosForBooks: getPageType = " + pageDescriptor.getPageType());

                        // Negative page indexes are skipped. BOOK pages with a file are uploaded,
                        // page numbers only when the book shows them, and captions only when they
                        // have text and a layout rect of non-zero height.
                        if (pageDescriptor.getPageIndex() >= 0) {
                            if (pageDescriptor.getPageType() != null) {
                                switch (pageDescriptor.getPageType()) {
                                    case BOOK:
                                        if (pageDescriptor.getFilePath() != null && !pageDescriptor.getFilePath().isEmpty()) {
                                            shoppingCartItem.getUploadPageList().add(new GpsPage(pageDescriptor));
                                        }
                                        break;
                                    case PAGE_NUMBER:
                                        if (ixriTra.showPageNumber()) {
                                            shoppingCartItem.getCaptionList().add(pageDescriptor);
                                        }
                                        break;
                                    case CAPTION:
                                        if (pageDescriptor.getText() != null && !pageDescriptor.getText().isEmpty())
                                            if (pageDescriptor != null && pageDescriptor.getLayoutRect() != null && pageDescriptor.getLayoutRect().top != pageDescriptor.getLayoutRect().bottom)
                                                shoppingCartItem.getCaptionList().add(pageDescriptor);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (pageDescriptor.getFilePath() != null && !pageDescriptor.getFilePath().isEmpty()) {
                                // pages without a type are treated as book pages
                                shoppingCartItem.getUploadPageList().add(new GpsPage(pageDescriptor));
                            }
                        }

                        try {
                            if (pageDescriptor.getFilePath() != null) {
                                String info = " FROM LayoutBuilder: filePath: " + pageDescriptor.getFilePath() + ", layoutRect: " + pageDescriptor.getLayoutRect() + ", sourceRect: " + pageDescriptor.getSourceRect() + ", preferRect: " + pageDescriptor.getPreferRect() + ", pageIndex: ";
                                shoppingCartItem.appendLogLine("preparePhotosForBooks", info, pageDescriptor.getPageIndex().intValue());
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }

                    // Each spread's log goes up under its own key with the start page.
                    try {
                        // push log
                        GPSManager.getInstance().pushLog(shoppingCartItem.getBookId() + "_layout_start_page_" + finalStartPage, shoppingCartItem.getLog());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        Log.i(TAG, "preparePhotosForBooks: bookPageCount = " + bookPageCount);
        Log.i(TAG, "preparePhotosForBooks: selectedPhotoCount = " + selectedPhotoCount);
        Log.i(TAG, "preparePhotosForBooks: uploadPageList.size = " + shoppingCartItem.getUploadPageList().size());
        Log.i(TAG, "preparePhotosForBooks: captionList.size = " + shoppingCartItem.getCaptionList().size());

        shoppingCartItem.appendLogLine("preparePhotosForBooks", "bookPageCount", (int) bookPageCount);
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "selectedPhotoCount", (int) selectedPhotoCount);
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "uploadPageList.size", shoppingCartItem.getUploadPageList().size());
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "captionList.size", shoppingCartItem.getCaptionList().size());

        // Rendered text bitmaps go under <filesDir>/<bookId>/.nomedia with the prefix text_.
        File destPath = new File(getFilesDir(), String.valueOf(shoppingCartItem.getBookId()));
        File renderTextPath = new File(destPath, ".nomedia");
        renderTextPath.mkdirs();

        // Text rendering uses the engine's current fonts and page text colour.
        TextRenderer.setBookFontsMap(IxriTraUiEngine.getInstance().getBookFontsMap());
        TextRenderer.setPageTextColor(IxriTraUiEngine.getInstance().getPageTextColor());

        // Spine width follows the same range rule as in prepareLayoutFileForBooks and stays 0 on
        // any error.
        float spineWidth = 0;
        try {
            PrintProject printProject = shoppingCartItem.getPrintProject();

            float dpi = printProject.getProduct().getSpecifications().getBase().getDpi();
            float coverWidth = Math.round(printProject.getProduct().getSpecifications().getDimensions().getCover().getWidth() * dpi / 25.4f);
            float coverHeight = Math.round(printProject.getProduct().getSpecifications().getDimensions().getCover().getHeight() * dpi / 25.4f);

            // calculate spine width
            int spineCount = 0;
            try {
                spineCount = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().size();
                if (spineCount > 0) {
                    double spineMMWidth = 0;

                    int totalPage = ixriTra.getNumberOfPages().intValue() - 1;
                    if (totalPage < printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(0).getLowerLimit()) {
                        spineMMWidth = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(0).getWidth();
                    } else if (totalPage > printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(spineCount - 1).getUpperLimit()) {
                        spineMMWidth = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(spineCount - 1).getWidth();
                    } else {
                        for (int i = 0; i < spineCount; i++) {
                            int lowerLimit = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getLowerLimit();
                            int upperLimit = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getUpperLimit();

                            if (totalPage >= lowerLimit && totalPage <= upperLimit) {
                                spineMMWidth = printProject.getProduct().getSpecifications().getDimensions().getCover().getSpines().get(i).getWidth();
                                break;
                            }

                        }
                    }

                    spineWidth = (float) (spineMMWidth * dpi / 25.4f);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }


            // Cover text sizes are measured against the full cover, both faces plus the spine; for
            // example 2480 px faces and a 59 px spine give a width of 5019.
            Map<String, Size> assetSizeMap = new HashMap<>();
            Size sizeTitle1 = TemplateUtil.getCoverAssetSizeById(this, ixriTra, "title1", (int) (coverWidth * 2 + spineWidth), (int) coverHeight);
            assetSizeMap.put("title1", sizeTitle1);
            Size sizeSubTitle1 = TemplateUtil.getCoverAssetSizeById(this, ixriTra, "subtitle1", (int) (coverWidth * 2 + spineWidth), (int) coverHeight);
            assetSizeMap.put("subtitle1", sizeSubTitle1);
            Size sizeSpine1 = TemplateUtil.getCoverAssetSizeById(this, ixriTra, "spine1", (int) (coverWidth * 2 + spineWidth), (int) coverHeight);
            assetSizeMap.put("spine1", sizeSpine1);

            IxriTraUiEngine.getInstance().updateMapCoverAssetsSize(assetSizeMap);
        } catch (Throwable e) {
            e.printStackTrace();
        }


        // A fresh product model is used only for its default page template, whose size minus bleed
        // bounds the rendered text.
        com.dranoto.v3.gps.model.Product product = new com.dranoto.v3.gps.model.Product(2.1f);
        Template pageTemplate = product.getTargetTemplate().get("page");


        IxriTraUiEngine.getInstance().renderText(
                this,
                ixriTra.getIxriTraId(),
                renderTextPath.getAbsolutePath() + "/text_",
                new TextRenderer.RenderStrategy().setGpsTitle(true)
                        .setPageWidth((int) (pageTemplate.getWidth() - pageTemplate.getBleed().getLeft() - pageTemplate.getBleed().getRight()))
                        .setPageHeight((int) (pageTemplate.getHeight() - pageTemplate.getBleed().getBottom() - pageTemplate.getBleed().getTop())),
                new TextRenderer.CallBack() {
                    @Override
                    public void onTextBitmapSaved(CollectionMediaDescriptorDatabase.Page pageDescriptor, String filePath) {
                        Log.i(TAG, "onTextBitmapSaved: type = " + pageDescriptor.getPageType() + " filePath = " + filePath);
                        // A saved caption bitmap is matched to the collected caption by id, which
                        // gives that caption the file path used below.
                        for (CollectionMediaDescriptorDatabase.Page pd : shoppingCartItem.getCaptionList()) {
                            Log.d(TAG, "onTextBitmapSaved: ++ " + pd.getId() + " " + pageDescriptor.getId());
                            if (pd.getId().equals(pageDescriptor.getId())) {
                                Log.d(TAG, "onTextBitmapSaved: +++ " + filePath);
                                pd.setFilePath(filePath);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onCoverTextBitmapSaved(String ixriTraID, String type, String filePath) {
                        Log.i(TAG, "onCoverTextBitmapSaved: type = " + type + " filePath = " + filePath);

                        // Each cover text bitmap becomes an upload entry and a file entry, marked
                        // as the title, subtitle or spine source; any other type is uploaded
                        // without a cover role.
                        UploadInfo uploadInfo = new UploadInfo();
                        File file = new File(filePath);
                        uploadInfo.setFile(file);

                        Source.AwsS3Source source = new Source.AwsS3Source();
                        String filename = file.getName();
                        source.setFileName(filename);

                        switch (type) {
                            case "front.cover.title":
                                uploadInfo.setCoverSource(true, "title");
                                IxriTraUiEngine.getInstance().pushCoverSource(getApplicationContext(), ixriTra, "title", source);
                                break;
                            case "front.cover.sub.title":
                                uploadInfo.setCoverSource(true, "sub.title");
                                IxriTraUiEngine.getInstance().pushCoverSource(getApplicationContext(), ixriTra, "sub.title", source);
                                break;
                            case "spine.title":
                                uploadInfo.setCoverSource(true, "spine");
                                IxriTraUiEngine.getInstance().pushCoverSource(getApplicationContext(), ixriTra, "spine", source);
                                break;
                            default:
                                break;
                        }

                        FileInfo fileInfo = new FileInfo();
                        fileInfo.setName(filename);
                        fileInfo.setMd5(fileToMD5(file.getAbsolutePath()));
                        shoppingCartItem.getFileInfos().add(fileInfo);
                        shoppingCartItem.getFiles().add(file.getAbsolutePath());

                        shoppingCartItem.getUploadInfoMap().put(filename, uploadInfo);
                    }
                });


        // Photo pages: the upload path may be a filtered copy made by getUploadFilePath. Unlike
        // the print path, the file entry is added even when the name is already in the upload map.
        for (GpsPage gpsPage : shoppingCartItem.getUploadPageList()) {
            File file = new File(gpsPage.getUploadFilePath(this, getEffectsInstance()));

            Source.AwsS3Source ignoreResource = new Source.AwsS3Source();
            String fileName = file.getName();
            ignoreResource.setFileName(fileName);
            IxriTraUiEngine.getInstance().pushSource(getApplicationContext(), gpsPage.getPage(), ignoreResource);
            FileInfo fileInfo = new FileInfo();
            fileInfo.setName(fileName);
            fileInfo.setMd5(fileToMD5(file.getAbsolutePath())
            );
            shoppingCartItem.getFileInfos().add(fileInfo);
            shoppingCartItem.getFiles().add(file.getAbsolutePath());

            UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(file.getName());
            if (uploadInfo == null) {
                uploadInfo = new UploadInfo();
                uploadInfo.setFile(file);
                uploadInfo.setImageSource(true);
                shoppingCartItem.getUploadInfoMap().put(fileName, uploadInfo);
            }
        }

        Log.i(TAG, "preparePhotosForBooks: captionList.size = " + shoppingCartItem.getCaptionList().size());
        // Captions use the path set in onTextBitmapSaved, with the same height check as above.
        for (CollectionMediaDescriptorDatabase.Page pageDescriptor : shoppingCartItem.getCaptionList()) {
            if (pageDescriptor != null && pageDescriptor.getLayoutRect() != null && pageDescriptor.getLayoutRect().top != pageDescriptor.getLayoutRect().bottom) {
                File file = new File(pageDescriptor.getFilePath());
                Source.AwsS3Source ignoreResource = new Source.AwsS3Source();
                String fileName = file.getName();
                ignoreResource.setFileName(fileName);
                IxriTraUiEngine.getInstance().pushSource(getApplicationContext(), pageDescriptor, ignoreResource);
                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(fileName);
                fileInfo.setMd5(fileToMD5(file.getAbsolutePath()));
                shoppingCartItem.getFileInfos().add(fileInfo);
                shoppingCartItem.getFiles().add(file.getAbsolutePath());

                UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(file.getName());
                if (uploadInfo == null) {
                    uploadInfo = new UploadInfo();
                    uploadInfo.setFile(file);
                    shoppingCartItem.getUploadInfoMap().put(fileName, uploadInfo);
                }
            }
        }

        // Both cover photos, index 0 and 1. An existing entry of the same name is updated to carry
        // the cover role instead of being replaced.
        for (int i = 0; i < 2; i++) {
            GpsPage gpsPage = new GpsPage(IxriTraUiEngine.getInstance().getCoverPage(this, ixriTra, i));

            String coverPhotoPath = gpsPage.getUploadFilePath(this, getEffectsInstance());
            if (coverPhotoPath != null) {
                File coverPhotoFile = new File(coverPhotoPath);
                Log.i(TAG, "preparePhotosForBooks: coverPhoto = " + coverPhotoFile.getName());

                Source.AwsS3Source coverPhotoAwsS3Source = new Source.AwsS3Source();
                String fileName = coverPhotoFile.getName();
                coverPhotoAwsS3Source.setFileName(fileName);
                IxriTraUiEngine.getInstance().pushSource(getApplicationContext(), IxriTraUiEngine.getInstance().getCoverPage(getApplicationContext(), i), coverPhotoAwsS3Source);

                FileInfo fileInfo = new FileInfo();
                fileInfo.setName(fileName);
                fileInfo.setMd5(fileToMD5(coverPhotoFile.getAbsolutePath()));
                shoppingCartItem.getFileInfos().add(fileInfo);
                shoppingCartItem.getFiles().add(coverPhotoFile.getAbsolutePath());

                UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(fileName);
                if (uploadInfo == null) {
                    uploadInfo = new UploadInfo();
                    uploadInfo.setFile(coverPhotoFile);
                    uploadInfo.setCoverSource(true, i);
                    shoppingCartItem.getUploadInfoMap().put(fileName, uploadInfo);
                } else {
                    uploadInfo.setFile(coverPhotoFile);
                    uploadInfo.setCoverSource(true, i);
                }
            }
        }
        // The effect engine used for photo pages and covers is released at the end.
        unInitEffects();

        Log.i(TAG, "preparePhotosForBooks: uploadInfoMap.keySet = " + shoppingCartItem.getUploadInfoMap().keySet().size());
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "upload file count", shoppingCartItem.getUploadInfoMap().keySet().size());
        shoppingCartItem.appendLogLine("preparePhotosForBooks", "status", "completed");
        try {
            // push log
            GPSManager.getInstance().pushLog(shoppingCartItem.getBookId() + "_preparePhotosForBooks", shoppingCartItem.getLog());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the item's files that have an upload entry but no file key yet, and registers them
     * in chunks of 20. The state is set to UPLOADING_FILES first, which keeps preparePhotos from
     * starting another task for the item.
     */
    private void registerUploads(final ShoppingCartItem shoppingCartItem) {
        Log.i(TAG, "registerUploads+");
        shoppingCartItem.setState(ShoppingCartItem.State.UPLOADING_FILES);
        List<FileInfo> fileInfos = new ArrayList<>();
        for (FileInfo fileInfo : shoppingCartItem.getFileInfos()) {
            UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(fileInfo.getName());
            if (uploadInfo != null && uploadInfo.getFileKey() == null) {
                fileInfos.add(fileInfo);
            }
        }

        Log.i(TAG, "registerUploads cartItem fileInfos.size = " + shoppingCartItem.getFileInfos().size());
        Log.i(TAG, "registerUploads register fileInfos.size = " + fileInfos.size());
        // register in chunks of 20 files
        int chunkNum = 20;
        // The loop runs size / 20 + 1 times. For example 45 files give chunks 0–20, 20–40 and
        // 40–45; 40 files give two full chunks and an empty third that is skipped.
        for (int i = 0; i < fileInfos.size() / chunkNum + 1; i++) {
            int indexFrom = i * chunkNum;
            int indexTo = Math.min(fileInfos.size(), (i + 1) * chunkNum);

            List<FileInfo> uploadFileInfos = fileInfos.subList(indexFrom, indexTo);
            if (uploadFileInfos.size() != 0) {
                registerUploadChunk(shoppingCartItem, i + 1, uploadFileInfos);
            }
        }
    }

    private void registerUploadChunk(final ShoppingCartItem cartItem, int chunk, List<FileInfo> fileInfos) {
        Log.i(TAG, "registerUploadChunk+");
        Log.i(TAG, "registerUploadChunk chunk = " + chunk);
        Log.i(TAG, "registerUploadChunk fileInfos.size = " + fileInfos.size());
        cartItem.appendLogLine("registerUploads", "chunk", chunk);
        cartItem.appendLogLine("registerUploads", "files count", fileInfos.size());
        if (fileInfos.size() > 0) {
            final GPSManager gpsManager = GPSManager.getInstance();
            RegisterUploadRequest request = new RegisterUploadRequest();
            request.setRegion(gpsManager.getRegion());
            request.setFiles(fileInfos);

            // One call per chunk; the calls are enqueued one after another without waiting, and
            // chunks are numbered from 1 for the log.
            Call<ResponseBody> call = gpsManager.getGpsInterface().registerUploads(
                    gpsManager.getGpsAuth(),
                    cartItem.getBookId(),
                    request
            );
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.i(TAG, "registerUploads:onResponse: response = " + response);
                    cartItem.appendLogLine("registerUploads", "chunk", chunk);
                    cartItem.appendLogLine("registerUploads", "onResponse code", response.code());
                    if (response.isSuccessful()) {
                        // Match the signed URLs and file keys of the response to the cart item's uploads
                        try {
                            Map<String, UploadInfo> uploadInfoMap = new HashMap<>();
                            String responseString = response.body().string();
                            JSONObject jsonObject = new JSONObject(responseString);

                            // Each key is a file name with its signedUrl and fileKey; setting the
                            // file key marks the entry as registered for later passes.
                            for(Iterator iterator = jsonObject.keys(); iterator.hasNext();) {
                                String key = (String)iterator.next();
                                Log.i(TAG, "registerUploads:onResponse: file = " + key);

                                // check if this value is a JSONObject
                                if (jsonObject.get(key) instanceof JSONObject) {
                                    JSONObject value = (JSONObject) jsonObject.get(key);
                                    String signedUrl = (String)value.get("signedUrl");
                                    String fileKey = (String)value.get("fileKey");
                                    Log.d(TAG, "registerUploads:onResponse: signedUrl received = " + (signedUrl != null));
                                    Log.d(TAG, "registerUploads:onResponse: fileKey = " + fileKey);
                                    UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(key);
                                    if (uploadInfo != null) {
                                        uploadInfo.setSignedUrl(signedUrl);
                                        uploadInfo.setFileKey(fileKey);
                                    }
                                    uploadInfoMap.put(key, uploadInfo);
                                }
                            }
                            Log.i(TAG, "registerUploads:onResponse:: uploadInfoMap.size = " + cartItem.getUploadInfoMap().keySet().size());
                            // Only this chunk's entries are passed on to upload.
                            uploadFiles(cartItem, chunk, uploadInfoMap);
                        } catch (Throwable e) {
                            cartItem.appendLogLine("registerUploads", "chunk", chunk);
                            cartItem.appendLogLine("registerUploads", "error", e.getMessage());
                            gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                            e.printStackTrace();
                        }
                    } else {
                        // A failed chunk is only logged; its entries keep no file key, so a later
                        // getFileList and registerUploads pass registers them again.
                        cartItem.appendLogLine("registerUploads", "chunk", chunk);
                        cartItem.appendLogLine("registerUploads", "error", "response.isSuccessful() is false!");
                        gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable error) {
                    Log.i(TAG, "registerUploads:onFailure: error = " + error.getMessage());
                    cartItem.appendLogLine("registerUploads", "chunk", chunk);
                    cartItem.appendLogLine("registerUploads", "onFailure", error.getMessage());
                    gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                }
            });
        }
    }

    /**
     * Starts an UploadFileTask for each entry of a chunk that is not yet complete, after attaching
     * the callback that refreshes progress. Entries already complete only refresh progress, and
     * non-printable items are skipped.
     */
    private void uploadFiles(final ShoppingCartItem cartItem, int chunk, Map<String, UploadInfo> uploadInfoMap) {
        Log.i(TAG, "uploadFiles cartItem = " + cartItem.getBookId());
        Log.i(TAG, "uploadFiles uploadInfoMap.size = " + uploadInfoMap.size());
        if (cartItem.isPrintable()) {

            cartItem.appendLogLine("uploadFiles", "chunk " + chunk, "started");
            logDeviceState("uploadFiles", cartItem);

            // An early progress check shows the banner and counts before any file finishes.
            checkUploadProgress();

            for (final String file : uploadInfoMap.keySet()) {
                UploadInfo uploadInfo = uploadInfoMap.get(file);
                if (uploadInfo != null) {
                    uploadInfo.setCallback(new UploadInfo.Callback() {
                        @Override
                        public void onCompleted() {
                            checkUploadProgress();
                        }
                    });
                    Log.i(TAG, "uploadFiles: file = " + file + " uploaded = " + uploadInfo.isCompleted());
                    if (uploadInfo.isCompleted()) {
                        // already uploaded, only refresh the progress
                        checkUploadProgress();
                    } else {
                        // otherwise, pass to the upload queue
                        UploadFileTask uploadFileTask = new UploadFileTask(uploadInfo);
                        uploadFileTask.setCartItem(cartItem);
                        uploadFileTask.executeOnExecutor(threadPoolExecutor);
                    }
                }
            }
        }
    }

    /**
     * Back depends on the visible step: the upload and confirmation screens ignore it, the cart
     * removes the item just added, the pickup list and address form may refuse it, and leaving the
     * summary asks for prices to be fetched again.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed+");
        UploadProgressFragment uploadProgressFragment = (UploadProgressFragment)getSupportFragmentManager().findFragmentByTag("UploadProgressFragment");
        OrderConfirmationFragmentV2 confirmationFragment = (OrderConfirmationFragmentV2)getSupportFragmentManager().findFragmentByTag("OrderConfirmationFragmentV2");
        PickUpListFragment pickUpListFragment = (PickUpListFragment)getSupportFragmentManager().findFragmentByTag("PickUpListFragment");
        ShoppingCartFragment shoppingCartFragment = (ShoppingCartFragment) getSupportFragmentManager().findFragmentByTag("ShoppingCartFragment");
        AddNewAddressFragment addNewAddressFragment =  (AddNewAddressFragment)getSupportFragmentManager().findFragmentByTag("AddNewAddressFragment");
        ShoppingCartSummaryFragment summaryFragment = (ShoppingCartSummaryFragment) getSupportFragmentManager().findFragmentByTag("ShoppingCartSummaryFragment");
        if (uploadProgressFragment != null && uploadProgressFragment.isVisible()) {
            Log.i(TAG, "onBackPressed: fragment = " + uploadProgressFragment.getTag());
        } else if (confirmationFragment != null && confirmationFragment.isVisible()) {
            Log.i(TAG, "onBackPressed: fragment = " + confirmationFragment.getTag());
        } else if (shoppingCartFragment != null && shoppingCartFragment.isVisible()) {
            Log.i(TAG, "onBackPressed: fragment = " + shoppingCartFragment.getTag());
            // The item is rebuilt from the intent's project and found in the cart with indexOf, so
            // the match depends on ShoppingCartItem's equality. When found, the cart fragment
            // deletes it; otherwise back works as usual.
            ShoppingCartItem cartItem = getCartItemFromIntent();
            Log.i(TAG, "onBackPressed: cartItemFromIntent = " + cartItem);

            if (cartItem != null) {
                int index = getShoppingCartItems().indexOf(cartItem);
                Log.i(TAG, "onBackPressed: index = " + index);
                if (index >= 0) {
                    // our item is found in the cart, so we need to delete it
                    shoppingCartFragment.deleteCartProduct(getShoppingCartItems().get(index), true);
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else if (pickUpListFragment != null && pickUpListFragment.isVisible()) {
            Log.i(TAG, "onBackPressed: fragment = " + pickUpListFragment.getTag());
            // The fragment decides whether back is allowed; when it is, the offered stores and the
            // selection are cleared before leaving.
            if (pickUpListFragment.allowBackPressed()) {
                getPickUpLocations().clear();
                setSelectedPickUpLocation(null);
                super.onBackPressed();
            }
        } else if (addNewAddressFragment != null && addNewAddressFragment.isVisible()) {
            Log.i(TAG, "onBackPressed: fragment = " + addNewAddressFragment.getTag());
            if (addNewAddressFragment.allowBackPressed()) {
                super.onBackPressed();
            }
        } else if (summaryFragment != null && summaryFragment.isVisible()) {
            Log.i(TAG, "onBackPressed: fragment = " + summaryFragment.getTag());
            // Going back from the summary marks prices as stale for the screen below.
            setNeedToFetchPrices(true);
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds a fresh cart item with quantity 1 for the intent's project, or for the upgraded copy
     * when an upgrade is selected; its pickup and delivery flags come from the product's shipping
     * methods. Returns null when no project matches.
     */
    public ShoppingCartItem getCartItemFromIntent() {
        ShoppingCartItem cartItem = null;
        if (getIntent() != null) {
            long projectId = getIntent().getLongExtra("project.id", -1);
            Log.i(TAG, "getCartItemFromIntent: projectId = " + projectId);
            if (selectedUpgrade != null) {
                projectId = getIntent().getLongExtra("upgrade.project.id", -1);
                Log.i(TAG, "getCartItemFromIntent: upgradeProjectId = " + projectId);
            }
            PrintProject printProject = PrintProjectDatabaseHelper.getProjectById(this, projectId);
            if (printProject != null) {
                Product product = printProject.getProduct();
                Log.i(TAG, "getCartItemFromIntent: product: "
                        + product + ", printType: " + product.getPrintType());
                cartItem = new ShoppingCartItem();
                cartItem.setQuantity(1);
                cartItem.setPrintProject(printProject);

                cartItem.setPickupInStoreAvailable(product.getShippingMethods().getPis());
                cartItem.setDeliverToHomeAvailable(product.getShippingMethods().getDth());
            }
        }
        return cartItem;
    }

    /**
     * Each call looks the step views up again; the array below lists them in step order.
     */
    public void updateProgress(int progress) {
        Log.i(TAG, "updateProgress: progress = " + progress);
        ImageView imgCart = findViewById(R.id.img_checkout_cart);
        TextView txtCart = findViewById(R.id.txt_cart);
        View progress1 = findViewById(R.id.progress_1);
        ImageView imgPs = findViewById(R.id.img_checkout_pickup_send);
        TextView txtPs = findViewById(R.id.txt_pickup_send);
        View progress2 = findViewById(R.id.progress_2);
        ImageView imgSummary = findViewById(R.id.img_checkout_summary);
        TextView txtSummary = findViewById(R.id.txt_summary);
        View progress3 = findViewById(R.id.progress_3);
        ImageView imgPayment = findViewById(R.id.img_checkout_payment);
        TextView txtPayment = findViewById(R.id.txt_payment);
        View[] progressTagMapping = {imgCart, txtCart, progress1, imgPs, txtPs, progress2, imgSummary, txtSummary, progress3, imgPayment, txtPayment};
        // set the progress to selected or deselected accordingly
        for (View view : progressTagMapping) {
            // Every view in the list must carry a numeric string tag, or parsing it throws.
            int tag = Integer.valueOf((String)view.getTag());
            view.setSelected(tag <= progress);
        }
    }

    public double getCartSubTotal() {
        return cartSubTotal;
    }

    public void setCartSubTotal(double cartSubTotal) {
        this.cartSubTotal = cartSubTotal;
    }

    public double getShippingCost() {
        return shippingCost;
    }

    public void setShippingCost(double shippingCost) {
        this.shippingCost = shippingCost;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getRefDiscount() {
        return refDiscount;
    }

    public void setRefDiscount(double refDiscount) {
        this.refDiscount = refDiscount;
    }

    /**
     * Next on the summary reads this to decide whether a payment screen is needed.
     */
    public double getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(double grandTotal) {
        this.grandTotal = grandTotal;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public int getCartMode() {
        return cartMode;
    }

    public AutocompletePrediction getAddressPrediction() {
        return addressPrediction;
    }

    public void setAddressPrediction(AutocompletePrediction addressPrediction) {
        this.addressPrediction = addressPrediction;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    public List<UpsellProduct> getUpsells() {
        return upsells;
    }

    public Upgrades getUpgrades() {
        return upgrades;
    }

    public void setUpgrades(Upgrades upgrades) {
        this.upgrades = upgrades;
    }

    public UpsellProduct getSelectedUpsell() {
        return selectedUpsell;
    }

    public void setSelectedUpsell(UpsellProduct selectedUpsell) {
        this.selectedUpsell = selectedUpsell;
    }

    public Upgrade getSelectedUpgrade() {
        return selectedUpgrade;
    }

    public void setSelectedUpgrade(Upgrade selectedUpgrade) {
        this.selectedUpgrade = selectedUpgrade;
    }

    public Address getSelectedAddress() {
        return selectedAddress;
    }

    public AddressMeta getAddressMeta() {
        return addressMeta;
    }

    public List<Store> getPickUpLocations() {
        return pickUpLocations;
    }

    public Store getSelectedPickUpLocation() {
        return selectedPickUpLocation;
    }

    public List<ShippingMethod> getShippingMethods() {
        return shippingMethods;
    }

    public ShippingMethod getSelectedShippingMethod() {
        return selectedShippingMethod;
    }

    public void setSelectedShippingMethod(ShippingMethod selectedShippingMethod) {
        this.selectedShippingMethod = selectedShippingMethod;
    }

    public void setSelectedAddress(Address selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    public void setSelectedPickUpLocation(Store selectedPickUpLocation) {
        this.selectedPickUpLocation = selectedPickUpLocation;
    }

    public List<Promotion> getPromotions() {
        return promotions;
    }

    public Promotion getSelectedPromotion() {
        return selectedPromotion;
    }

    public void setSelectedPromotion(Promotion selectedPromotion) {
        this.selectedPromotion = selectedPromotion;
    }

    /**
     * Returns the live list, shared with the application, not a copy.
     */
    public List<ShoppingCartItem> getShoppingCartItems() {
        return shoppingCartItems;
    }

    /**
     * Replaces only this activity's reference; the application keeps its own list.
     */
    public void setShoppingCartItems(List<ShoppingCartItem> shoppingCartItems) {
        this.shoppingCartItems = shoppingCartItems;
    }

    public void setPaymentCompleted(boolean paymentCompleted) {
        this.paymentCompleted = paymentCompleted;
    }

    public List<CreditCard> getCreditCards() { return creditCards; }

    public List<DeliveryCountry> getPhoneCountries() { return phoneCountries; }

    public Map<String, DeliveryCountry> getPhoneCountryMap() { return phoneCountryMap; }

    public GetCustomerResponse getGetCustomerResponse() {
        return getCustomerResponse;
    }

    public void setGetCustomerResponse(GetCustomerResponse getCustomerResponse) {
        this.getCustomerResponse = getCustomerResponse;
    }

    public CreditCard getSelectedCreditCard() { return selectedCreditCard; }

    public void setSelectedCreditCard(CreditCard selectedCreditCard) {
        this.selectedCreditCard = selectedCreditCard;
    }

    public boolean isCashOnPickup() { return cashOnPickup; }

    public void setCashOnPickup(boolean cashOnPickup) { this.cashOnPickup = cashOnPickup; }

    public boolean isPickUpInStore() { return pickUpInStore; }

    public void setPickUpInStore(boolean pickUpInStore) { this.pickUpInStore = pickUpInStore; }

    public ImageView getBtnClose() { return ivClose; }

    public ImageView getBtnBack() { return ivBack; }

    public Button getBtnNext() { return btnNext; }

    public TextView getTxtPrice() { return txtPrice; }

    public ConstraintLayout getBottomPanel() { return frmBottom; }

    public FrameLayout getUploadProgressPanel() { return frmUploadProgress; }

    public TextView getTxtTitle() { return txtTitle; }

    public void setTxtTitle(TextView txtTitle) { this.txtTitle = txtTitle; }

    public ConstraintLayout getProgressBarPanel() { return frmProgressBar; }

    public String getVoucher() { return voucher; }

    public void setVoucher(String voucher) { this.voucher = voucher; }

    public int getPaidOrderId() { return paidOrderId; }

    public void setPaidOrderId(int paidOrderId) { this.paidOrderId = paidOrderId; }

    public String getOrderTime() { return orderTime; }

    public void setOrderTime(String orderTime) { this.orderTime = orderTime; }

    public String getAction() { return action; }

    public void setAction(String action) { this.action = action; }

    public String getKarnaClientToken() { return karnaClientToken; }

    public void setKarnaClientToken(String karnaClientToken) { this.karnaClientToken = karnaClientToken; }

    public String getStripeKey() { return stripeKey; }

    public void setStripeKey(String stripeKey) { this.stripeKey = stripeKey; }

    /**
     * Fragments read this to know whether prices must be reloaded; back from the summary sets it.
     */
    public boolean isNeedToFetchPrices() {
        return needToFetchPrices;
    }

    public void setNeedToFetchPrices(boolean needToFetchPrices) {
        this.needToFetchPrices = needToFetchPrices;
    }

    public boolean isCartItemsVerified() {
        return cartItemsVerified;
    }

    /**
     * Setting true lets the network callback resume uploads.
     */
    public void setCartItemsVerified(boolean cartItemsVerified) {
        this.cartItemsVerified = cartItemsVerified;
    }

    /**
     * Creates a copy of the intent's project switched to the selected upgrade's product, saves it,
     * stores its id in the intent as upgrade.project.id, then loads the product thumbnail and
     * writes it as the copy's cover before opening the cart.
     */
    private void upgradeProduct() {

        long upgradeProjectId = getIntent().getLongExtra("project.id", -1);
        Log.i(TAG, "upgradeProduct: projectId = " + upgradeProjectId);

        PrintProject printProject = PrintProjectDatabaseHelper.getProjectById(this, upgradeProjectId);
        if (printProject != null) {

            // An upgrade id missing from the product map does nothing, and Next leaves the user on
            // the upgrade list.
            Product upgradeProduct = ProductUtils.getProductMap().get(selectedUpgrade.getId());
            if (upgradeProduct != null) {
                Log.i(TAG, "upgradeProduct: upgrade product name = " + upgradeProduct.getName());

                PrintProject newProject = printProject.clone();
                newProject.setTitle(upgradeProduct.getName());
                newProject.setProductId(upgradeProduct.getId());
                PrintProjectDatabaseHelper.saveProject(newProject, this);
                Log.i(TAG, "upgradeProduct: newProject id = " + newProject.getId());

                // getCartItemFromIntent reads this id while an upgrade is selected, so back on the
                // cart removes the upgraded copy.
                getIntent().putExtra("upgrade.project.id", newProject.getId());

                // Load the upgraded product's thumbnail and save it as the new project's cover
                Glide.with(this).asBitmap().load(ProductUtils.getBaseURL() + upgradeProduct.getThumbnail()).placeholder(ResourceUtils.getResourceId(this, upgradeProduct.getThumbnail())).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        // The cart opens only after the cover is written; if writing fails, the
                        // exception is printed and the screen stays.
                        Log.i(TAG, "upgradeProduct:onResourceReady: size = " + resource.getWidth() + "x" + resource.getHeight());
                        try {
                            File coverFile = new File(newProject.getCoverFilePath(CheckoutActivity.this));
                            Log.i(TAG, "upgradeProduct:onResourceReady: coverFile = " + coverFile.getAbsolutePath());
                            FileOutputStream out = new FileOutputStream(coverFile);
                            resource.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            out.close();
                            Log.i(TAG, "upgradeProduct:onResourceReady: Saved!");

                            ShoppingCartFragment fragment = new ShoppingCartFragment();
                            replaceFragment(fragment);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Fetches the shipping methods for the selected address under the current order; nothing is
     * sent without a logged-in user. On success the list is replaced and the first method
     * selected: with exactly one the summary opens, with several the chooser opens, and with none
     * the screen stays.
     */
    public void getShippingMethodsForOrder() {
        Log.i(TAG, "getShippingMethodsForOrder:");

        User user = OpenCartManager.getCurrentUser(this);

        if (user != null) {

            GetShippingMethodsRequest getShippingMethodsRequest = new GetShippingMethodsRequest();
            getShippingMethodsRequest.setKey("YOUR_API_KEY");
            getShippingMethodsRequest.setEnv("prod");
            getShippingMethodsRequest.setOrderId(getStoryApplication().getOrderId());
            getShippingMethodsRequest.setAddressId(selectedAddress.getId());
            getShippingMethodsRequest.setEmail(user.getEmail());
            getShippingMethodsRequest.setLanguage(LocaleUtils.getLanguage());
            showProgressDialog();
            Call<GetShippingMethodsResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface().getShippingMethods(getShippingMethodsRequest);
            call.enqueue(new Callback<GetShippingMethodsResponse>() {
                @Override
                public void onResponse(@NonNull Call<GetShippingMethodsResponse> call, @NonNull Response<GetShippingMethodsResponse> response) {
                    Log.i(TAG, "getShippingMethods:onResponse: response = " + response);
                    hideProgressDialog();
                    if (response.isSuccessful()) {

                        GetShippingMethodsResponse getShippingMethodsResponse = response.body();

                        if (getShippingMethodsResponse != null) {

                            shippingMethods.clear();
                            shippingMethods.addAll(getShippingMethodsResponse.getShippingMethods());
                        }

                        Log.i(TAG, "getShippingMethods:onResponse: shippingMethods.size = " + shippingMethods.size());

                        if (shippingMethods.size() > 0) {
                            selectedShippingMethod = shippingMethods.get(0);

                            if (shippingMethods.size() == 1) {
                                ShoppingCartSummaryFragment fragment = new ShoppingCartSummaryFragment();
                                replaceFragment(fragment);
                            } else {
                                ShippingMethodsFragment fragment = new ShippingMethodsFragment();
                                replaceFragment(fragment);
                            }
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<GetShippingMethodsResponse> call, @NonNull Throwable t) {
                    Log.i(TAG, "getShippingMethods:onFailure: " + t.getMessage());
                    hideProgressDialog();
                }
            });
        }
    }

    /**
     * Sends one update per cart item; the calls are independent and none waits for another.
     */
    public void updateCartProducts() {
        Log.i(TAG, "updateCartProducts+");
        for (ShoppingCartItem shoppingCartItem : getShoppingCartItems()) {
            updateCartProduct(shoppingCartItem);
        }
    }

    /**
     * Sends the item's quantity, amount and extra pages, and whether tax must be added. A
     * successful reply triggers a referral check for the current order.
     */
    private void updateCartProduct(final ShoppingCartItem cartItem) {

        Log.i(TAG, "updateCartProduct+");

        UpdateCartProductRequest updateCartProductRequest = new UpdateCartProductRequest();
        updateCartProductRequest.setKey("YOUR_API_KEY");
        updateCartProductRequest.setSku(cartItem.getPrintProject().getProduct().getSku());
        updateCartProductRequest.setBookId(cartItem.getBookId());
        updateCartProductRequest.setOrderId(getStoryApplication().getOrderId());
        updateCartProductRequest.setQuantity(cartItem.getQuantity());
        updateCartProductRequest.setOrderProductId(cartItem.getOcCartItem().getId());
        updateCartProductRequest.setAmount(cartItem.getAmount());

        Log.i(TAG, "updateCartProduct: quantity = "+cartItem.getQuantity()+" amount = "+cartItem.getAmount());

        PrintProject printProject = cartItem.getPrintProject();
        Product product = printProject.getProduct();

        Log.i(TAG, "updateCartProduct: printType = " + product.getPrintType());

        // Extra pages are the book's pages without the cover minus the product's minimum. For
        // example 31 pages with a 24-page minimum give 6; non-book products send 0.
        if (ProductUtils.isIxriTra(product)) {

            CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());
            if (ixriTra != null) {
                int pages = (int) (ixriTra.getNumberOfPages() - 1);
                int minPages = product.getSpecifications().getMin().getPages();
                Log.i(TAG, "updateCartProduct: pages = " + pages + " minPages = " + minPages);

                updateCartProductRequest.setExtraPage(pages - minPages);
            }

        } else {
            updateCartProductRequest.setExtraPage(0);
        }

        // The flag is 0 when listed prices already include tax and 1 when they do not.
        if (ProductUtils.isPricesIncludeTax()) {
            updateCartProductRequest.setIncludeTax(0);
        } else {
            updateCartProductRequest.setIncludeTax(1);
        }

        Call<AddCartProductResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface().updateCartProduct(updateCartProductRequest);
        call.enqueue(new Callback<AddCartProductResponse>() {
            @Override
            public void onResponse(@NonNull Call<AddCartProductResponse> call, @NonNull Response<AddCartProductResponse> response) {
                Log.i(TAG, "updateCartProduct:onResponse: " + response);
                if (response.isSuccessful()) {
                    checkReferral(getStoryApplication().getOrderId());

                    AddCartProductResponse cartResponse = response.body();
                    if (cartResponse != null) {
                        List<?> results = cartResponse.getResults();
                        Log.i(TAG, "updateCartProduct:onResponse: open cart item count = " + results.size());
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<AddCartProductResponse> call, @NonNull Throwable t) {
                Log.i(TAG, "updateCartProduct:onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * Finalises the order with shipping, address, items, voucher, referral and market, then on
     * success posts the payment result. A 400 may mean the order was already paid, which
     * checkOrderPaidStatus handles. Without a logged-in user nothing is sent and no dialog is
     * shown.
     */
    public void submitOrder() {
        Log.i(TAG, "submitOrder+");

        User user = OpenCartManager.getCurrentUser(this);

        if (user != null) {

            showProgressDialog();

            UpdateCartRequest updateCartRequest = new UpdateCartRequest();
            updateCartRequest.setKey("YOUR_API_KEY");
            updateCartRequest.setEnv("prod");
            updateCartRequest.setEmail(user.getEmail());
            updateCartRequest.setLanguage(LocaleUtils.getLanguage());

            // Pickup sends cop when paying in store and pis otherwise, with the store id as
            // address id and the pickup form data; delivery sends dth with the selected method
            // type and address id.
            if (pickUpInStore) {

                if (cashOnPickup) {

                    updateCartRequest.setShipping("cop");
                } else {
                    updateCartRequest.setShipping("pis");
                }

                updateCartRequest.setAddressId(Integer.parseInt(getSelectedPickUpLocation().getStoreId()));
                updateCartRequest.setAddressMeta(addressMeta);

            } else {

                updateCartRequest.setShipping("dth");
                updateCartRequest.setShippingType(selectedShippingMethod.getType());
                updateCartRequest.setAddressId(getSelectedAddress().getId());
            }

            updateCartRequest.setDeviceId(getStoryApplication().getFirebaseDeviceId());
            updateCartRequest.setOrderId(getStoryApplication().getOrderId());
            updateCartRequest.setPaymentCode("cod"); // "cod" - cash on delivery
            updateCartRequest.setVoucher(voucher);
            // Items come from getCartTotalRequestItems, which uses pickUpInStore and, for
            // delivery, the selected address.
            updateCartRequest.setItems(getCartTotalRequestItems());

            // Referral code
            if (getValidRefCode() != null) {
                // The referral code is sent whenever one was accepted; it replaces the voucher
                // only when a referral discount is set.
                updateCartRequest.setReferralCode(getValidRefCode());

                // Add referral code to the voucher
                if (getRefDiscount() > 0) {
                    updateCartRequest.setVoucher(getValidRefCode());
                }
            }

            Market market = getStoryApplication().getMarket();
            if (market != null) {
                updateCartRequest.setMarketId(market.getMarketId());
            }

            Call<UpdateCartResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface().finalizeCart(updateCartRequest);
            call.enqueue(new Callback<UpdateCartResponse>() {
                @Override
                public void onResponse(@NonNull Call<UpdateCartResponse> call, @NonNull Response<UpdateCartResponse> response) {
                    Log.i(TAG, "updateCart:onResponse: " + response);
                    if (response.isSuccessful()) {

                        // The progress dialog stays up until the payment post-back answers.
                        callPaymentPostBack();

                    } else {
                        hideProgressDialog();

                        if (response.code() == 400) {
                            checkOrderPaidStatus(response);
                        }
                    }
                }

                @Override
                public void onFailure(@NonNull Call<UpdateCartResponse> call, @NonNull Throwable t) {
                    Log.i(TAG, "updateCart:onFailure: " + t.getMessage());

                    hideProgressDialog();
                }
            });
        }
    }

    /**
     * Reads orderId and paid from the error body; only a paid current order counts as completed.
     * Malformed or unreadable bodies are printed and ignored.
     */
    private void checkOrderPaidStatus(Response<UpdateCartResponse> response) {
        Log.i(TAG, "checkOrderPaidStatus+");

        // The error body reports an order id and whether it is already paid;
        // if it is the current order and paid, treat the payment as completed.
        try {
            ResponseBody errorResponse = response.errorBody();
            if (errorResponse != null) {
                JSONObject jsonObject = new JSONObject(errorResponse.string());

                int relatedOrderId = jsonObject.getInt("orderId");
                boolean isPaid = jsonObject.getBoolean("paid");
                Log.i(TAG, "checkOrderPaidStatus orderId = "+relatedOrderId+" paid = "+isPaid);

                if (relatedOrderId == getStoryApplication().getOrderId() && isPaid) {

                    onPaymentCompleted();
                }
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the projects paid, keeps the order id, resets the application's order id to 0, saves
     * the cart state, which then deletes the saved cart and stores order id 0 for the user, and
     * shows the upload screen before sending purchase events.
     */
    private void onPaymentCompleted() {
        Log.i(TAG, "onPaymentCompleted+");

        updateOrderStatus();

        paidOrderId = getStoryApplication().getOrderId();
        getStoryApplication().setOrderId(0);

        // Payment completed!
        setPaymentCompleted(true);

        // Save current shopping cart
        saveCartState();

        // commitAllowingStateLoss lets the switch go through when this runs from a network
        // callback after the activity's state was saved, where a plain commit would throw.
        replaceFragmentAllowStateLoss(new UploadProgressFragment());

        FacebookEventsUtils.logPurchaseEvent(this, shoppingCartItems);
        AppsFlyerUtilsV2.trackPurchaseEvent(this, String.valueOf(paidOrderId), shoppingCartItems, grandTotal);
        UserDataAnalyticsUtilsV2.logPurchaseEvent(String.valueOf(paidOrderId), shoppingCartItems, shippingCost, grandTotal, voucher);
    }

    public void updateOrderStatus() {
        Log.i(TAG, "updateOrderStatus+");
        for (ShoppingCartItem shoppingCartItem : shoppingCartItems) {
            PrintProject printProject = shoppingCartItem.getPrintProject();

            // Update order status
            printProject.setState(PrintProject.State.PAID);
            // Each project is written back to the database with the paid state.
            PrintProjectDatabaseHelper.updateProject(printProject, this);
        }
    }

    /**
     * Reports the payment as successful with payment code cod. The reply's date becomes orderTime,
     * and the order totals are logged and the log reset before onPaymentCompleted.
     */
    private void callPaymentPostBack() {
        Log.i(TAG, "callPaymentPostBack+");
        PaymentPostBackRequest paymentPostBackRequest = new PaymentPostBackRequest();
        paymentPostBackRequest.setKey("YOUR_API_KEY");
        paymentPostBackRequest.setEnv("prod");
        paymentPostBackRequest.setOrderId(getStoryApplication().getOrderId());
        paymentPostBackRequest.setPaymentCode("cod"); // "cod" - cash on delivery
        paymentPostBackRequest.setSuccess(true);

        Call<PaymentPostBackResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface().paymentPostBack(paymentPostBackRequest);
        call.enqueue(new Callback<PaymentPostBackResponse>() {
            @Override
            public void onResponse(@NonNull Call<PaymentPostBackResponse> call, @NonNull Response<PaymentPostBackResponse> response) {
                Log.i(TAG, "paymentPostBack:onResponse: " + response);

                hideProgressDialog();

                if (response.isSuccessful()) {
                    PaymentPostBackResponse paymentPostBackResponse = response.body();
                    if (paymentPostBackResponse != null) {

                        orderTime = paymentPostBackResponse.getDate();
                        Log.i(TAG, "paymentPostBack:onResponse: orderTime = "+orderTime);

                        // Track total order value
                        GPSManager gpsManager = GPSManager.getInstance();
                        gpsManager.appendLogLine("paymentPostBack", "method", "COD");
                        gpsManager.appendLogLine("paymentPostBack", "subtotal", String.valueOf(cartSubTotal));
                        gpsManager.appendLogLine("paymentPostBack", "shipping", String.valueOf(shippingCost));
                        gpsManager.appendLogLine("paymentPostBack", "discount", String.valueOf(discount));
                        gpsManager.appendLogLine("paymentPostBack", "voucher", String.valueOf(voucher));
                        gpsManager.appendLogLine("paymentPostBack", "total", String.valueOf(grandTotal));
                        gpsManager.pushLog(String.format("order-%d", getStoryApplication().getOrderId()), gpsManager.getLog());
                        // The order log is cleared after it is pushed, so the next order starts a
                        // fresh log.
                        gpsManager.resetLog();

                        onPaymentCompleted();
                    }

                }
            }

            @Override
            public void onFailure(@NonNull Call<PaymentPostBackResponse> call, @NonNull Throwable t) {
                Log.i(TAG, "paymentPostBack:onError: " + t.getMessage());
                hideProgressDialog();
            }
        });

    }


    /**
     * Asks the server which of the item's files it already has. Every file first gets a fresh
     * upload entry, replacing any earlier one, so signed URLs, file keys and completion flags
     * start over. Found files are marked complete; if none are missing, progress is checked, which
     * can lead to layout registration, otherwise the missing ones are registered.
     */
    public void getFileList(final ShoppingCartItem cartItem){
        Log.i(TAG, "getFileList+");

        Log.i(TAG, "getFileList: files.size = " + cartItem.getFiles().size());
        Log.i(TAG, "getFileList: fileInfos.size = " + cartItem.getFileInfos().size());

        List<String> fileListFileNames = new ArrayList<>();
        for (String s : cartItem.getFiles()) {
            File file = new File(s);
            fileListFileNames.add(file.getName());

            UploadInfo uploadInfo = new UploadInfo();
            uploadInfo.setFile(file);

            cartItem.getUploadInfoMap().put(file.getName(), uploadInfo);
        }

        final GPSManager gpsManager = GPSManager.getInstance();
        GetFilesRequest request = new GetFilesRequest();
        request.setFiles(fileListFileNames);

        cartItem.appendLogLine("getFileList", "status", "started");
        logDeviceState("getFileList", cartItem);

        cartItem.appendLogLine("getFileList", "cartItem state", cartItem.getState().toString());
        cartItem.appendLogLine("getFileList", "fileCount", fileListFileNames.size());

        // The full list of file names is logged as JSON before the request.
        cartItem.appendLogLine("getFileList", "fileNames",new Gson().toJson(fileListFileNames));

        gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());

        gpsManager.getGpsInterface().getFileList(gpsManager.getGpsAuth(), cartItem.getBookId(), request).enqueue(new Callback<GetFilesResponse>() {
            @Override
            public void onResponse(Call<GetFilesResponse> call, Response<GetFilesResponse> response) {
                Log.i(TAG, "getFileList:onResponse: " + response);

                cartItem.appendLogLine("getFileList", "onResponse code", response.code());

                if(response.isSuccessful()){
                    GetFilesResponse getFilesResponse = response.body();

                    Log.i(TAG, "getFileList:onResponse: getFilesResponse = " + getFilesResponse);

                    if(getFilesResponse != null){
                        List<String> uploadedFiles = getFilesResponse.getFound();
                        List<String> missingFiles = getFilesResponse.getMissing();

                        Log.i(TAG, "getFileList:onResponse: uploadedFiles.size = " + uploadedFiles.size());
                        Log.i(TAG, "getFileList:onResponse: missingFiles.size = " + missingFiles.size());

                        cartItem.appendLogLine("getFileList", "missingFiles count", missingFiles.size());
                        cartItem.appendLogLine("getFileList", "missingFiles", missingFiles.toString());
                        cartItem.appendLogLine("getFileList", "uploadedFiles count", uploadedFiles.size());
                        cartItem.appendLogLine("getFileList", "uploadedFiles", uploadedFiles.toString());

                        cartItem.appendLogLine("getFileList", "status", "completed");
                        gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());

                        for (String uploadedFile : uploadedFiles) {
                            UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(uploadedFile);
                            if(uploadInfo != null){
                                uploadInfo.setCompleted(true);
                            }
                        }
                        if(missingFiles.isEmpty()){
                            checkUploadProgress();
                        } else {
                            // registerUploads then registers every entry without a key, found
                            // files included, and uploadFiles skips those already complete.
                            registerUploads(cartItem);
                        }
                    }
                } else {
                    // An unsuccessful reply only pushes the log; the item keeps its state until
                    // the next resume.
                    gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
                }
            }

            @Override
            public void onFailure(Call<GetFilesResponse> call, Throwable t) {
                Log.i(TAG, "getFileList:onFailure: " + t.getMessage());
                cartItem.appendLogLine("getFileList", "onFailure", t.getMessage());
                gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
            }
        });
    }



    /**
     * Tags each fragment with its simple class name, which the findFragmentByTag lookups elsewhere
     * rely on, and adds the change to the back stack with slide animations. Errors, such as a
     * commit after the state was saved, are only logged.
     */
    public void replaceFragment(final Fragment newFragment) {

        String newFragmentName = newFragment.getClass().getSimpleName();

        Log.i(TAG, "replaceFragment: newFragment name = " + newFragmentName);

        try{
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

            fragmentTransaction.replace(R.id.fragment_container, newFragment, newFragmentName);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } catch (Exception e){
            Log.i(TAG, "replaceFragment: error = " + e.getMessage());
        }
    }

    /**
     * Same as replaceFragment, but commits with commitAllowingStateLoss.
     */
    public void replaceFragmentAllowStateLoss(final Fragment newFragment) {

        String newFragmentName = newFragment.getClass().getSimpleName();

        Log.i(TAG, "replaceFragmentAllowStateLoss: newFragment name = " + newFragmentName);

        try{
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);

            fragmentTransaction.replace(R.id.fragment_container, newFragment, newFragmentName);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e){
            Log.i(TAG, "replaceFragmentAllowStateLoss: error = " + e.getMessage());
        }
    }

    /**
     * Adds the first step without a back stack entry or animation, so back from it falls through
     * to the activity's default handling.
     */
    public void addFragment(final Fragment newFragment) {

        String newFragmentName = newFragment.getClass().getSimpleName();

        Log.i(TAG, "addFragment: newFragment name = " + newFragmentName);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        fragmentTransaction.add(R.id.fragment_container, newFragment, newFragmentName);
        fragmentTransaction.commit();
    }


    /**
     * The dialog cannot be cancelled by the user; only hideProgressDialog closes it.
     */
    public void showProgressDialog() {
        try {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this, R.style.aiBooksProgressDialogStyle);
                mProgressDialog.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setIndeterminate(true);

            }
            mProgressDialog.show();
        } catch (Exception e){
            Log.i(TAG, "showProgressDialog: " + e.getMessage());
        }
    }

    public void hideProgressDialog() {
        try {
            if (null != mProgressDialog && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e){
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    /**
     * True when every item is completed or a reorder item; an empty cart counts as completed.
     */
    public boolean allUploadsCompleted(){
        Log.i(TAG, "allUploadsCompleted:");

        Log.i(TAG, "allUploadsCompleted: shoppingCartItems.size = " + shoppingCartItems.size());
        boolean allCompleted = true;
        for (ShoppingCartItem cartItem : shoppingCartItems) {
            Log.i(TAG, "allUploadsCompleted: cartItem.getState = " + cartItem.getState());
            if(cartItem.getState() != ShoppingCartItem.State.UPLOADING_COMPLETED
                    && cartItem.getState() != ShoppingCartItem.State.REORDER_ITEM){
                allCompleted = false;
            }
        }
        return allCompleted;
    }

    /**
     * Completed upload entries over all entries across the items; for example 30 of 40 gives 0.75.
     */
    public float getUploadProgress(){
        int uploadCount = 0;
        int totalCount = 0;
        for(ShoppingCartItem cartItem : shoppingCartItems){
            int totalFilesToUpload = cartItem.getUploadInfoMap().size();
            for(String fileName : cartItem.getUploadInfoMap().keySet()){
                UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(fileName);
                if(uploadInfo != null && uploadInfo.isCompleted()){
                    uploadCount++;
                }
            }
            totalCount += totalFilesToUpload;
        }

        return uploadCount * 1.0f / totalCount;
    }

    /**
     * Creates and initialises the effect engine only when none exists.
     */
    private void initEffects(){
        if(null == mvEffects){
            mvEffects = new MvEffects();
            mvEffects.init();
        }
    }

    /**
     * Pausing releases the effect engine and saves the cart, so it survives the app being closed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        unInitEffects();
        saveCartState();
    }
    private void unInitEffects(){
        if(null != mvEffects){
            mvEffects.unInit();
        }
        mvEffects = null;
    }

    public MvEffects getEffectsInstance(){
        initEffects();
        return mvEffects;
    }

    /**
     * Reads the file in 1 KB blocks into an MD5 digest and returns it Base64-encoded without line
     * breaks, the form a Content-MD5 header takes; a 16-byte digest gives 24 characters. Any
     * error, such as a missing file, returns null.
     */
    public static String fileToMD5(String filePath) {
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            // The loop ends when read returns -1; zero-length reads add nothing.
            while (numRead != -1) {
                numRead = inputStream.read(buffer);
                if (numRead > 0)
                    digest.update(buffer, 0, numRead);
            }
            byte[] md5Bytes = digest.digest();
            return Base64.encodeToString(md5Bytes, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) { }
            }
        }
    }

    /**
     * Counts completed upload entries per item and across the cart, updates the banner and the
     * upload screen, and registers the layout of each item whose entries are all complete. An item
     * with no entries counts as complete, zero of zero, and goes to registerLayout too.
     */
    public void checkUploadProgress(){
        Log.i(TAG, "checkUploadProgress+");
        int totalCount = 0;
        int uploadCount = 0;
        for(ShoppingCartItem cartItem : shoppingCartItems){
            int totalFilesToUpload = cartItem.getUploadInfoMap().size();
            int currCount = 0;
            for(String fileName : cartItem.getUploadInfoMap().keySet()){
                UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(fileName);
                if(uploadInfo != null && uploadInfo.isCompleted()){
                    currCount++;
                    uploadCount++;
                }
            }
            totalCount += totalFilesToUpload;

            if(currCount == totalFilesToUpload){
                cartItem.appendLogLine("uploadFiles", "state", "completed");

                logDeviceState("uploadFiles", cartItem);
                // Runs on every progress check for each finished item; registerLayout's flag keeps
                // the layout from being registered twice.
                registerLayout(cartItem);
            } else {
                // Logs are pushed every n completed files: every 5 below 50 files, otherwise every
                // tenth of the total. For example 200 files push at 20, 40 and so on.
                int n; //push the log every n uploaded files
                if(totalFilesToUpload < 50){
                    n = 5;
                } else {
                    n = totalFilesToUpload / 10;
                }
                if(currCount > 0 && currCount % n == 0){
                    cartItem.appendLogLine("uploadFiles", "progress", currCount + "/" + totalFilesToUpload);
                    logDeviceState("uploadFiles", cartItem);
                    GPSManager.getInstance().pushLog(cartItem.getBookId(), cartItem.getLog());
                }
            }
        }

        Log.i(TAG, "checkUploadProgress: progress = uploadCount = " + uploadCount + " totalCount = " + totalCount);

        // The counts cover the whole cart, including items already completed.
        txtUploadProgress.setText(String.format(getString(R.string.txt_uploading_photos_progress), uploadCount, totalCount));
        progressBarUpload.setMax(totalCount);
        progressBarUpload.setProgress(uploadCount);

        UploadProgressFragment fragment = (UploadProgressFragment)getSupportFragmentManager().findFragmentByTag("UploadProgressFragment");
        if(fragment != null && fragment.isVisible()){
            float progress = uploadCount * 1.0f / totalCount;
            Log.i(TAG, "checkUploadProgress: progress = " + progress);

            fragment.onProgressUpdate(progress);
        }

        boolean allUploadsCompleted = allUploadsCompleted();
        Log.i(TAG, "checkUploadProgress: allUploadsCompleted = " + allUploadsCompleted);

        // The banner is hidden when all items are done or when the upload screen shows progress
        // itself; otherwise it is shown.
        if(allUploadsCompleted){
            frmUploadProgress.setVisibility(View.GONE);
            if(fragment != null && fragment.isVisible()){
                fragment.onUploadCompleted();
            }
        } else {
            if(fragment != null && fragment.isVisible()){
                frmUploadProgress.setVisibility(View.GONE);
            } else {
                frmUploadProgress.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Tells the server an item's assets are all uploaded. Success marks the item completed and
     * rechecks progress. A 500 within the retry limit re-uploads the files the error lists as
     * missing, or registers the layout again when none are listed; other errors leave the item in
     * UPLOADING_ERROR.
     */
    private void assetsCompleted(final ShoppingCartItem cartItem){
        Log.i(TAG, "assetsCompleted bookId = " + cartItem.getBookId());

        final GPSManager gpsManager = GPSManager.getInstance();

        AssetsCompletedRequest request = new AssetsCompletedRequest();
        request.setRegion(gpsManager.getRegion());
        request.setBookId(cartItem.getBookId());

        cartItem.appendLogLine("assetsCompleted", "bookId", cartItem.getBookId());

        gpsManager.getGpsInterface().assetsCompleted(gpsManager.getGpsAuth(), request).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.i(TAG, "assetsCompleted:onResponse: response = " + response);

                cartItem.appendLogLine("assetsCompleted", "onResponse code", response.code());
                gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());

                if(response.isSuccessful()){
                    cartItem.setState(ShoppingCartItem.State.UPLOADING_COMPLETED);
                    checkUploadProgress();
                } else {
                    cartItem.setState(ShoppingCartItem.State.UPLOADING_ERROR);
                    if(response.code() == 500){
                        Log.i(TAG, "assetsCompleted:onResponse: uploadRetryCount = " + cartItem.getUploadRetryCount());

                        if(cartItem.getUploadRetryCount() < ShoppingCartItem.MAX_RETRY_COUNT){
                            try{
                                ResponseBody responseBody = response.errorBody();
                                if(responseBody != null){
                                    // The retry count rises and the layout flag is cleared before
                                    // the body is parsed, so even a parse failure counts as a try.
                                    cartItem.increaseUploadRetryCount();
                                    cartItem.setLayOutUploaded(false);

                                    String error = responseBody.string();

                                    JSONObject jsonObject = new JSONObject(error);
                                    JSONObject errorObj = (JSONObject)jsonObject.get("error");
                                    if(errorObj.has("missing")){
                                        JSONArray missingFiles = errorObj.getJSONArray("missing");
                                        for (int i = 0; i < missingFiles.length(); i++) {
                                            String s = missingFiles.getString(i);
                                            Log.i(TAG, "assetsCompleted:onResponse: missingFile = " + s);

                                            UploadInfo info = cartItem.getUploadInfoMap().get(s);
                                            if(info != null){
                                                // Missing files are marked incomplete and sent again
                                                // with their existing signed URLs; when they finish,
                                                // the progress check registers the layout again,
                                                // since its flag was cleared.
                                                info.setCompleted(false);

                                                UploadFileTask uploadFileTask = new UploadFileTask(info);
                                                uploadFileTask.setCartItem(cartItem);
                                                uploadFileTask.executeOnExecutor(threadPoolExecutor);
                                            }
                                        }
                                    } else {
                                        registerLayout(cartItem);
                                    }
                                }
                            }catch (Exception e){
                                Log.i(TAG, "assetsCompleted:onResponse: error = " + e.getMessage());
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i(TAG, "assetsCompleted:onResponse: error = " + t.getMessage());

                cartItem.appendLogLine("assetsCompleted", "onFailure", t.getMessage());
                gpsManager.pushLog(cartItem.getBookId(), cartItem.getLog());
            }
        });
    }

    /**
     * Checks the stored referral id for the given order; when the server marks it valid, it
     * becomes validRefCode. Failures are ignored, and nothing is sent without a user.
     */
    public void checkReferral(int order_id){
        User user = OpenCartManager.getCurrentUser(this);
        if (null != user){

            GetReferralRequest request = new GetReferralRequest();
            request.setKey("YOUR_API_KEY");
            request.setEmail(user.getEmail());
            request.setCode(sharedPrefManager.getRefId());
            request.setOrderId(order_id);

            OpenCartManagerV2.getInstance().getOpenCartInterface().getReferral(request).enqueue(new Callback<ResponseGetReferral>() {
                @Override
                public void onResponse(Call<ResponseGetReferral> call, Response<ResponseGetReferral> response) {
                    Log.i("ResponseCheckCode" , response.code() + ":" + response.message());
                    if (response.isSuccessful()){
                        if (response.body().getValid()){
                            validRefCode = sharedPrefManager.getRefId();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseGetReferral> call, Throwable t) {
                }
            });

        }
    }




    /**
     * Sends one file with a blocking PUT to its signed URL, with the file's MD5 as Content-MD5,
     * and returns whether the server accepted it. It must run off the main thread, as it does in
     * UploadFileTask. A missing digest, an HTTP error or an IOException is reported to the upload
     * error log and returns false.
     */
    private boolean uploadFileToGPS(File file, String url, final boolean isCover, String bookId){
        Log.i(TAG, "uploadFileToGPS+ file = " + file.getName());
        long startTime = System.currentTimeMillis();

        RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file);

        String fileMd5 = fileToMD5(file.getAbsolutePath());
        if(fileMd5 == null){
            final GPSManager gpsManager = GPSManager.getInstance();
            gpsManager.sendUploadError(bookId, file.getName(), "Error", "File MD5 is null");
            return false;
        }

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-MD5", fileMd5)
                .put(requestBody)
                .build();

        try {
            okhttp3.Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
            long timeTaken = System.currentTimeMillis() - startTime;
            Log.i(TAG, "uploadFileToGPS file = " + file.getName() + " size = " + file.length() + " response = " + response.code() + " timeTaken = " + timeTaken);
            // The response is closed before its status is read; the code and success flag stay
            // available after closing.
            response.close();

            if(response.isSuccessful()){
                return  true;
            } else {
                final GPSManager gpsManager = GPSManager.getInstance();
                gpsManager.sendUploadError(bookId, file.getName(), "HttpError", response.code() + ":" + response.message());
            }
        } catch (IOException e) {
            long timeTaken = System.currentTimeMillis() - startTime;
            Log.i(TAG, "uploadFileToGPS file = " + file.getName() + " size = " + file.length() + " error >>> " + e.getMessage() + " timeTaken = " + timeTaken);
            final GPSManager gpsManager = GPSManager.getInstance();
            gpsManager.sendUploadError(bookId, file.getName(), "IOException", e.getMessage());
        }
        return false;
    }

    /**
     * Same as uploadFileToGPS, but the body is sent as application/json; UploadLayoutTask calls it
     * with the layout file.
     */
    public boolean uploadLayoutFile(File file, String url, String bookId){
        Log.i(TAG, "uploadLayoutFile+");
        long startTime = System.currentTimeMillis();

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), file);

        String fileMd5 = fileToMD5(file.getAbsolutePath());
        if(fileMd5 == null){
            final GPSManager gpsManager = GPSManager.getInstance();
            gpsManager.sendUploadError(bookId, file.getName(), "Error", "File MD5 is null");
            return false;
        }

        Request request = new Request.Builder()
                .url(url)
                .addHeader("Content-MD5", fileMd5)
                .put(requestBody)
                .build();

        try {
            okhttp3.Response response = FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request));
            long timeTaken = System.currentTimeMillis() - startTime;

            Log.i(TAG, "uploadLayoutFile file = " + file.getName() + " size = " + file.length() + " response = " + response.code() + " time = " + timeTaken);
            response.close();
            if(response.isSuccessful()){
                return true;
            } else {
                final GPSManager gpsManager = GPSManager.getInstance();
                gpsManager.sendUploadError(bookId, file.getName(), "HttpError", response.code() + ":" + response.message());
            }
        } catch (IOException e) {
            long timeTaken = System.currentTimeMillis() - startTime;
            Log.i(TAG, "uploadLayoutFile file = " + file.getName() + " size = " + file.length() + " error >>> " + e.getMessage() + " time = " + timeTaken);

            final GPSManager gpsManager = GPSManager.getInstance();
            gpsManager.sendUploadError(bookId, file.getName(), "IOException", e.getMessage());
        }
        return false;
    }

    /**
     * Saves the current order id under <email>_current_order_id and writes the cart as JSON to
     * <email>_cart.json in the files dir. After payment, or with an empty cart, the file is
     * deleted instead. Nothing is saved without a logged-in user.
     */
    public void saveCartState(){
        Log.i(TAG, "saveCartState+");
        try {
            User user = OpenCartManager.getCurrentUser(CheckoutActivity.this);
            if (user != null){

                String email = user.getEmail();
                int orderId = getStoryApplication().getOrderId();
                Log.i(TAG, "saveCartState: orderId = " + orderId);
                SharedPreferences preferences =   getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                preferences.edit().putInt(email + "_current_order_id", orderId).apply();

                File saveDir = getFilesDir();
                File cartItemsFile = new File(saveDir, email + "_cart.json");
                Log.i(TAG, "saveCartState: cartJSON file path = " + cartItemsFile.getAbsolutePath());
                Log.i(TAG, "saveCartState: shoppingCartItems.size = " + getShoppingCartItems().size());
                Log.i(TAG, "saveCartState: paymentCompleted = " + paymentCompleted);
                if (paymentCompleted){
                    cartItemsFile.delete();
                }else{
                    if (getShoppingCartItems().isEmpty()){
                        cartItemsFile.delete();
                    }else{
                        Gson gson = new Gson();
                        String cartJSON = gson.toJson(getShoppingCartItems());
                        FileOutputStream fileOutputStream = new FileOutputStream(cartItemsFile);
                        fileOutputStream.write(cartJSON.getBytes());
                        fileOutputStream.close();
                    }

                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG, "onActivityResult: resultCode = " + resultCode);
        // The survey request always returns to LaunchPhotocardActivity, whatever the result code.
        // CLEAR_TOP with SINGLE_TOP reuses a running instance and closes the activities above it.
        // The result is still passed on below.
        if (requestCode == LaunchActivity.REQUEST_CODE_SURVEY){
            Intent intent = new Intent(this, LaunchPhotocardActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        // Results go on to the payment fragment when it is visible, after the survey case above.
        PaymentMethodFragment paymentMethodFragment = (PaymentMethodFragment) getSupportFragmentManager().findFragmentByTag("PaymentMethodFragment");
        if (paymentMethodFragment != null){
            if (paymentMethodFragment.isVisible()){
                paymentMethodFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Builds the item lines for the order. Upsell items are not sent as lines of their own; for
     * delivery each main item carries the upsells sharing its book id as add-ons under the
     * selected address, and for pickup only the quantity is sent.
     */
    public List<CartTotalRequestItem> getCartTotalRequestItems(){
        Log.i(TAG, "getCartTotalRequestItems+");
        List<CartTotalRequestItem> cartTotalRequestItems = new ArrayList<>();
        for (ShoppingCartItem shoppingCartItem: getShoppingCartItems()) {
            Log.i(TAG, "getCartTotalRequestItems: shoppingCartItem isUpsell = " + shoppingCartItem.isUpsell());
            if (!shoppingCartItem.isUpsell()){
                CartTotalRequestItem cartTotalRequestItem = new CartTotalRequestItem();
                cartTotalRequestItem.setId(shoppingCartItem.getOcCartItem().getId());
                cartTotalRequestItem.setAmount(shoppingCartItem.getAmount());
                cartTotalRequestItem.setOption(shoppingCartItem.getOption());
                Log.i(TAG, "getCartTotalRequestItems: cartItem id = " + cartTotalRequestItem.getId());
                Log.i(TAG, "getCartTotalRequestItems: pickUpInStore = " + isPickUpInStore());

                if (isPickUpInStore()){
                    cartTotalRequestItem.setQuantity(shoppingCartItem.getQuantity());
                }else{
                    CartTotalAddress cartTotalAddress = new CartTotalAddress();
                    cartTotalAddress.setId(selectedAddress.getId());
                    cartTotalAddress.setQuantity(shoppingCartItem.getQuantity());

                    List<CartTotalAddOn> addons = new ArrayList<>();
                    int addOnId = shoppingCartItem.getUpsellId();
                    Log.i(TAG, "getCartTotalRequestItems: addOnId = " + addOnId);
                    // An item with an upsell id of 0 or below gets no add-on list. For example a
                    // book with upsell id 7 and one upsell item of quantity 2 sharing its book id
                    // sends one add-on with product 7 and quantity 2.
                    if (addOnId > 0){
                        for (ShoppingCartItem shoppingCartItem2: getShoppingCartItems()) {
                            if (shoppingCartItem2.isUpsell() && shoppingCartItem.getBookId().equals(shoppingCartItem2.getBookId())){
                                CartTotalAddOn addon = new CartTotalAddOn();
                                addon.setAmount(shoppingCartItem2.getAmount());
                                addon.setQuantity(shoppingCartItem2.getQuantity());
                                addon.setProductId(addOnId);
                                addons.add(addon);
                            }
                        }
                        cartTotalAddress.setAddOns(addons);
                    }
                    List<CartTotalAddress> cartTotalAddresses = new ArrayList<>();
                    cartTotalAddresses.add(cartTotalAddress);
                    cartTotalRequestItem.setAddresses(cartTotalAddresses);
                }
                cartTotalRequestItems.add(cartTotalRequestItem);
            }
        }
        return cartTotalRequestItems;
    }

    /**
     * Unfinished items are marked paused before saving, so a restored activity resumes them
     * through getFileList. Lists and selections are stored as JSON strings, the rest as plain
     * values.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        setPausedUploadState();
        Gson gson = new Gson();
        String customerJSON = gson.toJson(getCustomerResponse);
        String phoneCountriesJSON = gson.toJson(phoneCountries);
        String addressesJSON = gson.toJson(addresses);
        String shoppingCartJSON = gson.toJson(shoppingCartItems);
        String pickUpLocationsJSON = gson.toJson(pickUpLocations);
        String upsellsJSON = gson.toJson(upsells);
        String shippingJSON = gson.toJson(shippingMethods);
        String selectedAddressJSON = gson.toJson(selectedAddress);
        String selectedStoreJSON = gson.toJson(selectedPickUpLocation);
        String selectedShippingJSON = gson.toJson(selectedShippingMethod);
        String selectedAddressMetaJSON = gson.toJson(addressMeta);
        String selectedUpsellJSON = gson.toJson(selectedUpsell);
        String selectedUpgradeJSON = gson.toJson(selectedUpgrade);
        String upgradesJSON = gson.toJson(upgrades);

        outState.putString("customer", customerJSON);
        outState.putString("phoneCountries", phoneCountriesJSON);
        outState.putString("addresses", addressesJSON);
        outState.putString("shoppingCartItems", shoppingCartJSON);
        outState.putString("pickUpLocations", pickUpLocationsJSON);
        outState.putString("upsells", upsellsJSON);
        outState.putString("shippingMethods", shippingJSON);
        outState.putString("selectedAddress", selectedAddressJSON);
        outState.putString("selectedPickUpLocation", selectedStoreJSON);
        outState.putString("selectedShippingMethod", selectedShippingJSON);
        outState.putString("addressMeta", selectedAddressMetaJSON);
        outState.putString("selectedUpsell", selectedUpsellJSON);
        outState.putString("selectedUpgrade", selectedUpgradeJSON);
        outState.putString("upgrades", upgradesJSON);

        outState.putString("action", action);
        outState.putInt("cartMode", cartMode);
        outState.putBoolean("cashOnPickup", cashOnPickup);
        outState.putBoolean("pickUpInStore", pickUpInStore);
        outState.putBoolean("paymentCompleted", paymentCompleted);
        outState.putBoolean("cartItemsVerified", cartItemsVerified);
        outState.putInt("paidOrderId", paidOrderId);
        outState.putDouble("cartSubTotal", cartSubTotal);
        outState.putDouble("shippingCost", shippingCost);
        outState.putDouble("tax", tax);
        outState.putDouble("discount", discount);
        outState.putDouble("grandTotal", grandTotal);
        outState.putString("voucher", voucher);
        outState.putString("orderTime", orderTime);

    }

    /**
     * Reloads the product map from cache when empty, so restored items and fragments can look
     * products up, then reads back every value onSaveInstanceState stored. The restored cart list
     * is given to the application, replacing its list.
     */
    private void restoreState(Bundle bundle){
        Log.i(TAG, "restoreState:");
        if (ProductUtils.getProductMap().isEmpty()){
            ProductUtils.loadProductsFromCache(this);
        }
        action = bundle.getString("action");
        cartMode = bundle.getInt("cartMode");
        cashOnPickup = bundle.getBoolean("cashOnPickup");
        pickUpInStore = bundle.getBoolean("pickUpInStore");
        paymentCompleted = bundle.getBoolean("paymentCompleted");
        cartItemsVerified = bundle.getBoolean("cartItemsVerified");
        paidOrderId = bundle.getInt("paidOrderId");

        cartSubTotal = bundle.getDouble("cartSubTotal");
        shippingCost = bundle.getDouble("shippingCost");
        tax = bundle.getDouble("tax");
        discount = bundle.getDouble("discount");
        grandTotal = bundle.getDouble("grandTotal");
        voucher = bundle.getString("voucher");
        orderTime = bundle.getString("orderTime");

        Gson gson = new Gson();

        String customerJSON = bundle.getString("customer");
        String phoneCountriesJSON = bundle.getString("phoneCountries");
        String addressesJSON = bundle.getString("addresses");
        String shoppingCartJSON = bundle.getString("shoppingCartItems");
        String pickUpLocationsJSON = bundle.getString("pickUpLocations");
        String upsellsJSON = bundle.getString("upsells");
        String shippingJSON = bundle.getString("shippingMethods");
        String selectedAddressJSON = bundle.getString("selectedAddress");
        String selectedStoreJSON = bundle.getString("selectedPickUpLocation");
        String selectedShippingJSON = bundle.getString("selectedShippingMethod");
        String selectedAddressMetaJSON = bundle.getString("addressMeta");
        String selectedUpsellJSON = bundle.getString("selectedUpsell");
        String selectedUpgradeJSON = bundle.getString("selectedUpgrade");
        String upgradesJSON = bundle.getString("upgrades");


        getCustomerResponse = gson.fromJson(customerJSON, GetCustomerResponse.class);

        addresses = gson.fromJson(addressesJSON, new TypeToken<List<Address>>(){}.getType());
        phoneCountries = gson.fromJson(phoneCountriesJSON, new TypeToken<List<DeliveryCountry>>(){}.getType());
        shoppingCartItems = gson.fromJson(shoppingCartJSON, new TypeToken<List<ShoppingCartItem>>(){}.getType());


        pickUpLocations = gson.fromJson(pickUpLocationsJSON, new TypeToken<List<Store>>(){}.getType());
        upsells = gson.fromJson(upsellsJSON, new TypeToken<List<UpsellProduct>>(){}.getType());
        shippingMethods = gson.fromJson(shippingJSON, new TypeToken<List<ShippingMethod>>(){}.getType());
        selectedAddress = gson.fromJson(selectedAddressJSON, Address.class);
        selectedPickUpLocation = gson.fromJson(selectedStoreJSON,  Store.class);
        selectedShippingMethod = gson.fromJson(selectedShippingJSON, ShippingMethod.class);
        addressMeta = gson.fromJson(selectedAddressMetaJSON, AddressMeta.class);
        selectedUpsell = gson.fromJson(selectedUpsellJSON, UpsellProduct.class);
        selectedUpgrade = gson.fromJson(selectedUpgradeJSON, Upgrade.class);
        upgrades = gson.fromJson(upgradesJSON, Upgrades.class);


        Log.i(TAG, "restoreState: selectedAddress = " + selectedAddress);
        Log.i(TAG, "restoreState: selectedPickUpLocation = " + selectedPickUpLocation);

        // The country map is rebuilt only when a country list was restored.
        if (phoneCountries != null){
            for (DeliveryCountry deliveryCountry: phoneCountries) {
                phoneCountryMap.put(deliveryCountry.getPhoneCode(), deliveryCountry);
            }
        }
        getStoryApplication().setShoppingCartItems(shoppingCartItems);
    }

    private void checkAndUpdateBookCover(){
        try{
            Log.i(TAG, "checkAndUpdateBookCover: +");
            if (shoppingCartItems != null){
                if (shoppingCartItems.size() > 0){
                    Log.i(TAG, "checkAndUpdateBookCover: shoppingCartItems.size(): " + shoppingCartItems.size());
                    showProgressDialog();
                    // reset the counter before validating the covers of all items
                    TemplateUtil.setNumOfInvalidCover(0);

                    for (ShoppingCartItem shoppingCartItem: shoppingCartItems) {
                        TemplateUtil.validateIxritraCover(this, shoppingCartItem.getPrintProject());
                    }
                    hideProgressDialog();
                    if (TemplateUtil.getNumOfInvalidCover() > 0){
                        new ChangedToDefaultCoverDialog(CheckoutActivity.this).show();
                    }
                }
            }
        }catch(Throwable t){
            hideProgressDialog();
            t.printStackTrace();
        }
    }

    public String getValidRefCode() {
        return validRefCode;
    }

    public void setValidRefCode(String validRefCode) {
        this.validRefCode = validRefCode;
    }

    /**
     * Shows a one-button alert; its OK handler only logs.
     */
    public void showPaymentFailedDialog(){
        Log.i(TAG, "showPaymentFailedDialog:");
        new AiBooksSimpleAlertDialog(
                this,
                getString(R.string.txt_payment_failed),
                getString(R.string.txt_payment_failed_message),
                getString(R.string.txt_big_ok),
                new AiBooksSimpleAlertDialog.DialogListener() {
                    @Override
                    public void onOkClicked() {
                        Log.i(TAG, "onOkClicked: ");
                    }
                }
        ).show();
    }

    /**
     * Same pause rule as the network-lost callback.
     */
    private void setPausedUploadState(){
        Log.i(TAG, "setPausedUploadState: shoppingCartItems.size = " + shoppingCartItems.size());
        for (ShoppingCartItem cartItem : shoppingCartItems) {
            Log.i(TAG, "setPausedUploadState: cartItem state = " + cartItem.getState());
            if (cartItem.getState() != ShoppingCartItem.State.UPLOADING_COMPLETED &&
                    cartItem.getState() != ShoppingCartItem.State.REORDER_ITEM){
                cartItem.setState(ShoppingCartItem.State.UPLOAD_PAUSED);
                cartItem.setLayOutUploaded(false);
            }
        }
    }

    private void prepareTextElements(List<CollectionMediaDescriptorDatabase.Page> textElementList, ShoppingCartItem shoppingCartItem, int ixriTraIndex){
        try{
            Log.i(TAG, "prepareTextElements: +");
            PrintProject printProject = shoppingCartItem.getPrintProject();

            int dpi = printProject.getProduct().getSpecifications().getBase().getDpi();
            // product size in millimetres converted to pixels (25.4 mm per inch)
            double targetWidth = Math.round(ProductUtils.getWidthMMForProduct(printProject.getProduct()) * (float)dpi / 25.4F);
            double targetHeight = Math.round(ProductUtils.getHeightMMForProduct(printProject.getProduct()) * (float)dpi / 25.4F);

            File cacheDir = getExternalFilesDir(null);
            File cacheInnerDir = new File(cacheDir, shoppingCartItem.getBookId());
            File subFolder = new File(cacheInnerDir, ".nomedia");
            boolean mkdirsResult = subFolder.mkdirs();
            Log.i(TAG, "prepareTextElements: subFolder.mkdirs = " + mkdirsResult);
            for (int i = 0; i < textElementList.size(); i++) {
                try {
                    String textContent = textElementList.get(i).getText();

                    // The name joins ixriTraIndex and the element index, so the same element
                    // always maps to the same file in this book's folder.
                    File fileTextPath = new File(subFolder, "text_" + ixriTraIndex + "_" + i + ".png");
                    String fileTextPathStr = fileTextPath.getAbsolutePath();

                    int width = (int) (targetWidth * (textElementList.get(i).getLayoutRect().getRight() - textElementList.get(i).getLayoutRect().getLeft()));
                    int height = (int) (targetHeight * (textElementList.get(i).getLayoutRect().getBottom() - textElementList.get(i).getLayoutRect().getTop()));

                    Typeface typeFace;
                    // If the ixritra or its typeface cannot be loaded, null is passed to the
                    // renderer and rendering goes on.
                    try {
                        CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());
                        typeFace = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, ixriTra);
                    } catch(Throwable t){
                        t.printStackTrace();
                        typeFace = null;
                    }

                    float fontSize = 0;
                    int textColor = textElementList.get(i).getTextColor();
                    Log.i(TAG, "prepareTextElements: fileTextPath: " + fileTextPathStr +
                            ", width: " + width + ", height: " + height +
                            ", typeface: " + typeFace +
                            ", fontSize: " + fontSize +
                            ", textColor: " + textColor
                    );

                    TextRenderer.getInstance().render(
                            textContent,
                            fileTextPathStr,
                            Layout.Alignment.ALIGN_CENTER,
                            width,
                            height,
                            0,
                            typeFace,
                            fontSize,
                            textColor,
                            0.9F);

                    textElementList.get(i).setFilePath(fileTextPathStr);
                    CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, textElementList.get(i));

                    UploadInfo uploadInfo = shoppingCartItem.getUploadInfoMap().get(fileTextPath.getName());
                    if (uploadInfo == null){
                        uploadInfo = new UploadInfo();
                        uploadInfo.setFile(fileTextPath);
                        FileInfo fileInfo = new FileInfo();
                        fileInfo.setName(fileTextPath.getName());
                        fileInfo.setMd5(fileToMD5(fileTextPath.getAbsolutePath()));
                        shoppingCartItem.getFileInfos().add(fileInfo);
                        shoppingCartItem.getFiles().add(fileTextPath.getAbsolutePath());
                        shoppingCartItem.getUploadInfoMap().put(fileTextPath.getName(), uploadInfo);
                    }

                } catch(Throwable t){
                    t.printStackTrace();
                }
            }
            Log.i(TAG, "prepareTextElements: -");
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Uploads one layout file with retries on a pool thread, then in onPostExecute either reports
     * the assets as completed or pauses the item.
     */
    private class UploadLayoutTask extends AsyncTask<String, Integer, Void> {
        private ShoppingCartItem cartItem;
        private File file;
        private String signedUrl;
        private boolean uploaded;

        public void setCartItem(ShoppingCartItem cartItem) {
            this.cartItem = cartItem;
        }
        public void setSignedUrl(String signedUrl) {
            this.signedUrl = signedUrl;
        }

        public void setFile(File file) {
            this.file = file;
        }

        @Override
        protected Void doInBackground(String... strings) {
            Log.i(TAG, "UploadLayoutTask:doInBackground before file = " + file.getName());

            int counter = 0;
            boolean result;

            // Repeats until uploadLayoutFile returns true, for at most six attempts with a growing
            // pause between them. assetsCompleted is reached only after a successful upload.
            do {
                counter++;
                result = uploadLayoutFile(file, signedUrl, cartItem.getBookId());
                cartItem.appendLogLine("UploadLayoutTask", "uploading layout", file.getName() + " completed = " + result);

                Log.i(TAG, "UploadLayoutTask:doInBackground after file = " + file.getName() +
                        " result = " + result +
                        " counter = " + counter);
                // Pauses grow by 2 s per attempt, 2, 4, 6, 8 and 10 s, so a layout that never
                // uploads costs six attempts and 30 s of waiting.
                if (!result && counter <= 5) {
                    try {
                        Thread.sleep(counter * 2000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (!result && counter <= 5);
            uploaded = result;

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A failed upload leaves the item paused with its layout flag cleared, as a failed
            // file upload does, so that the layout is registered again on resume.
            if (uploaded) {
                assetsCompleted(cartItem);
            } else {
                cartItem.setState(ShoppingCartItem.State.UPLOAD_PAUSED);
                cartItem.setLayOutUploaded(false);
            }
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Uploads one file with retries on a pool thread and, when it ends complete, calls the entry's
     * callback on the main thread, which is how checkUploadProgress hears of each finished file.
     */
    private class UploadFileTask extends AsyncTask<String, Integer, Void> {
        private UploadInfo uploadInfo;
        private int counter;
        private ShoppingCartItem cartItem;

        public UploadFileTask(UploadInfo uploadInfo) {
            this.uploadInfo = uploadInfo;
        }

        public void setCartItem(ShoppingCartItem cartItem) {
            this.cartItem = cartItem;
        }

        @Override
        protected Void doInBackground(String... strings) {
            // A cancelled entry is not uploaded and its callback does not run.
            if (!uploadInfo.isCancelled()) {
                File file = uploadInfo.getFile();
                String signedUrl = uploadInfo.getSignedUrl();
                // The entry's completion flag; an entry already complete is not sent again.
                boolean layoutCompleted = uploadInfo.isCompleted();
                Log.i(TAG, "UploadFileTask:doInBackground before uploading file = " + file.getName() +
                        " completed = " + layoutCompleted);
                // File size in MB is bytes over 1048576; for example 3145728 bytes logs 3.00 MB.
                String fileSizeString = String.format("%.2f MB", file.length() / 1048576.0);
                cartItem.appendLogLine("UploadFileTask", "uploading", file.getName() + " size: " + fileSizeString + " exists: " + file.exists());

                if (!layoutCompleted) {
                    boolean result;
                    do {
                        counter++;
                        long startTime = System.currentTimeMillis();
                        result = uploadFileToGPS(file, signedUrl, uploadInfo.isCover(), cartItem.getBookId());
                        long endTime = System.currentTimeMillis();
                        // The flag is written after every attempt, so progress counts see a file
                        // as soon as it succeeds.
                        uploadInfo.setCompleted(result);
                        cartItem.appendLogLine("UploadFileTask", "uploading",file.getName() + " completed = " + result + " timeTaken: " + (endTime-startTime));

                        Log.i(TAG, "UploadFileTask:doInBackground after uploading file = " + file.getName() +
                                " result = " + result +
                                " counter = " + counter);

                        // Once six attempts have run, the task pauses the whole item, clears its
                        // layout flag and stops; the item resumes through getFileList when the
                        // network returns.
                        if (counter>5) {
                            cartItem.setState(ShoppingCartItem.State.UPLOAD_PAUSED);
                            cartItem.setLayOutUploaded(false);
                            return null;
                        }

                        try {
                            Thread.sleep(counter * 2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } while (!result);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (uploadInfo.getCallback() != null && uploadInfo.isCompleted()) {
                uploadInfo.getCallback().onCompleted();
            }
        }
    }

    /**
     * Prepares one item on a pool thread: books get a cover, photos and a layout, and other
     * products get an optional cover, their photos and the layout that fits their kind. It then
     * starts the upload chain with getFileList and saves the project.
     */
    private class PreparePhotosTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private ShoppingCartItem cartItem;
        private PrintProject printProject;

        PreparePhotosTask(Context context, ShoppingCartItem cartItem) {
            this.context = context;
            this.cartItem = cartItem;
            this.printProject = cartItem.getPrintProject();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            long startTime = System.currentTimeMillis();
            Product product = printProject.getProduct();

            try {
                cartItem.appendLogLine("preparePhotos", "printType", product.getPrintType());
            } catch (Throwable t) {
                t.printStackTrace();
            }

            if (ProductUtils.isIxriTra(product)) {
                CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(context, printProject.getIxritraId());

                if (ixriTra != null) {
                    try {
                        // The cover layout is loaded from the downloaded template when the engine
                        // does not have it yet.
                        if (CoverLayoutEngine.getCoverLayout(CheckoutActivity.this, ixriTra.getCoverTemplate()) == null) {
                            TemplateUtil.addDownloadedCoverLayoutElements(CheckoutActivity.this, TemplateUtil.getDownloadedTemplateItem(CheckoutActivity.this, ixriTra.getCoverTemplate()));
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }

                    prepareCoverForBooks(ixriTra, cartItem);
                    preparePhotosForBooks(ixriTra, cartItem);
                    prepareLayoutFileForBooks(cartItem);
                }

            } else {
                prepareCoverForPrints(cartItem);
                preparePhotosForPrints(printProject, cartItem);
                
                // Calendars and other template products, MPSS prints and plain prints each have
                // their own layout builder.
                if (ProductUtils.isTemplates(product)) {
                    if (ProductUtils.isCalendar(product)) {
                        prepareLayoutFileForCalendar(cartItem);
                    } else {
                        prepareLayoutFileForProductWithTemplate(cartItem);
                    }
                } else if (ProductUtils.isMPSS(product)) {
                    prepareLayoutFileForMPSS(cartItem);
                } else {
                    prepareLayoutFileForPrints(cartItem);
                }
            }

            // The upload chain starts even when a builder failed; a missing layout path then stops
            // registerLayout.
            getFileList(cartItem);
            // Saves the project, which now holds the upload paths set during preparation.
            PrintProjectDatabaseHelper.updateProject(printProject, context);

            long endTime = System.currentTimeMillis();

            Log.i(TAG, "PreparePhotosTask:doInBackground: timeTaken = " + (endTime-startTime));

            return null;
        }
    }

    /**
     * Renders one caption to a PNG in the book's external files folder, saves the page record with
     * the new path, and registers the file for upload once by name. The size is the product page
     * in pixels, or the cover for cover text, times the caption's relative rect.
     */
    private void prepareTextElements(CollectionMediaDescriptorDatabase.Page pageElement, ShoppingCartItem cartItem, int index, int pageNum, boolean isCover, Layout.Alignment alignment) {
        try
        {
            Log.i(TAG, "prepareTextElements: + surfaceIndex: " + index + ", isCover: " + isCover);

            PrintProject printProject = cartItem.getPrintProject();
            int dpi = printProject.getProduct().getSpecifications().getBase().getDpi();

            float pageWidthInMM = ProductUtils.getWidthMMForProduct(printProject.getProduct());
            double pageWidth = Math.round(pageWidthInMM*dpi/25.4f);
            double pageHeight = Math.round(ProductUtils.getHeightMMForProduct(printProject.getProduct())*dpi/25.4f);
            // Cover text is sized against the cover. When the product has two cover faces, the
            // size doubles along the book's direction: height for ttb and btt, width for ltr and
            // rtl. For example a 2480 px face in ltr gives 4960.
            if (isCover) {
                if (index == 0) {
                    pageWidth = Math.round(ProductUtils.getWidthMMForProductCover(printProject.getProduct()) * dpi / 25.4f);
                    pageHeight = Math.round(ProductUtils.getHeightMMForProductCover(printProject.getProduct()) * dpi / 25.4f);

                    if (!ProductUtils.isSingleCoverForSelectedProduct(this)) {
                        if (ProductUtils.getDirectionForSelectedProduct(this).equalsIgnoreCase("ttb") ||
                                ProductUtils.getDirectionForSelectedProduct(this).equalsIgnoreCase("btt")) {
                            pageHeight = pageHeight * 2;
                        } else if (ProductUtils.getDirectionForSelectedProduct(this).equalsIgnoreCase("ltr") ||
                                ProductUtils.getDirectionForSelectedProduct(this).equalsIgnoreCase("rtl")) {
                            pageWidth = pageWidth * 2;
                        }
                    }
                }
            }

            File imageFile;
            File externalFilesDirectory = getExternalFilesDir(null);
            File subFolder = new File(externalFilesDirectory, cartItem.getBookId());
            File subFolderNomedia = new File(subFolder, ".nomedia");
            boolean createdResult = subFolderNomedia.mkdirs();
            Log.i(TAG, "prepareTextElements: subFolder.mkdirs = " + createdResult);

            // Render the text element to an image file
            try {
                String text = pageElement.getText();

                // The name joins the surface index and the text number, so a later render of the
                // same slot overwrites the same file.
                imageFile = new File(subFolderNomedia, "text_" + index + "_" + pageNum + ".png");
                Typeface fontTypeface = null;
                String fileTextPath = imageFile.getAbsolutePath();
                // For example a 2480 px page and a caption from 0.1 to 0.9 across give a width of
                // 1984.
                int width = (int)(pageWidth * (pageElement.getLayoutRect().getRight() - pageElement.getLayoutRect().getLeft()));
                int height = (int)(pageHeight * (pageElement.getLayoutRect().getBottom() - pageElement.getLayoutRect().getTop()));

                try {
                    CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(CheckoutActivity.this, printProject.getIxritraId());
                    fontTypeface = IxriTraUiEngine.getInstance().getTypeFaceFromIxriTra(this, ixriTra);
                    Log.i(TAG, "prepareTextElements: user selected typeface: " + fontTypeface);

                    // Template products fall back to the template fonts: first the font tied to
                    // the caption's asset id, then pages_font. A null typeface is still passed to
                    // the renderer.
                    if (fontTypeface == null && ProductUtils.isTemplates(printProject.getProduct())) {
                        TemplateUtil.setBookFontsMapToUiLib(CheckoutActivity.this, ixriTra.getCoverTemplate());
                        if (pageElement.getPageElementExtra() != null) {
                            String assetId = pageElement.getPageElementExtra().getAssetId();
                            fontTypeface = IxriTraUiEngine.getInstance().getBookFontsMap().get(assetId);
                            Log.i(TAG, "prepareTextElements: from assetId: " + assetId + ", typeface: " + fontTypeface);
                        }

                        if (fontTypeface == null) {
                            fontTypeface = IxriTraUiEngine.getInstance().getBookFontsMap().get("pages_font");
                            Log.i(TAG, "prepareTextElements: get pages_font, typeface: " + fontTypeface);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                Float fontSize = 0.0f;
                int fontColor = pageElement.getTextColor();

                Log.i(TAG, "prepareTextElements: fileTextPath: " + fileTextPath + ", width: " + width + ", height: " + height + ", typeface: " + fontTypeface + ", fontSize: " + fontSize + ", textColor: " + fontColor);
                TextRenderer.getInstance().render(text, fileTextPath, alignment, width, height, 0, fontTypeface, fontSize, fontColor, 0.9f);

                // Update page elements to point to the rendered file
                pageElement.setFilePath(fileTextPath);
                // The page record is stored with the rendered path, so later builds find the
                // bitmap.
                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, pageElement);

                // Add to upload map and file list
                UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(imageFile.getName());
                // A later render to the same name reuses the existing entry and file info.
                if (uploadInfo == null) {
                    uploadInfo = new UploadInfo();
                    uploadInfo.setFile(imageFile);

                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setName(imageFile.getName());
                    fileInfo.setMd5(fileToMD5(imageFile.getAbsolutePath()));
                    cartItem.getFileInfos().add(fileInfo);

                    cartItem.getFiles().add(imageFile.getAbsolutePath());
                    cartItem.getUploadInfoMap().put(imageFile.getName(), uploadInfo);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            Log.i(TAG, "prepareTextElements: -");
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Renders one calendar day event to event_<dateIndex>_<n>.png, sized against the product page,
     * and registers it for upload once by name. When the template's event alignment is natural, it
     * follows the locale's text direction; anything else stays centred.
     */
    private void prepareEvents(GetTemplateResponse calendarTemplate, CollectionMediaDescriptorDatabase.Page pageElement, ShoppingCartItem cartItem, String eventType, int index) {
        try
        {
            Log.i(TAG, "prepareEvents: +");

            PrintProject printProject = cartItem.getPrintProject();
            int dpi = printProject.getProduct().getSpecifications().getBase().getDpi();

            float pageWidthInMM = ProductUtils.getWidthMMForProduct(printProject.getProduct());
            double pageWidth = Math.round(pageWidthInMM*dpi/25.4f);
            double pageHeight = Math.round(ProductUtils.getHeightMMForProduct(printProject.getProduct())*dpi/25.4f);
            File imageFile;
            File externalFilesDirectory = getExternalFilesDir(null);
            File subFolder = new File(externalFilesDirectory, cartItem.getBookId());
            File subFolderNomedia = new File(subFolder, ".nomedia");
            boolean createdResult = subFolderNomedia.mkdirs();
            Log.i(TAG, "prepareEvents: subFolder.mkdirs = " + createdResult);

            // Render the event text to an image file
            try {
                String text = pageElement.getText();

                imageFile = new File(subFolderNomedia, "event_" + eventType + "_" + index + ".png");
                String fileTextPath = imageFile.getAbsolutePath();

                int width = (int)(pageWidth * (pageElement.getLayoutRect().getRight() - pageElement.getLayoutRect().getLeft()));
                int height = (int)(pageHeight * (pageElement.getLayoutRect().getBottom() - pageElement.getLayoutRect().getTop()));

                Float fontSize = 0.0f;
                int fontColor = pageElement.getTextColor();

                Log.i(TAG, "prepareEvents: fileTextPath: " + fileTextPath + ", width: " + width + ", height: " + height + ", typeface: " + null + ", fontSize: " + fontSize + ", textColor: " + fontColor);

                Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
                try {
                    if (Utils.getEventAlignment(this, calendarTemplate, 0) != null) {
                        if (Utils.getEventAlignment(this, calendarTemplate, 0).equalsIgnoreCase("natural")) {
                            // Layout direction 0 is left to right, which maps natural to
                            // ALIGN_NORMAL.
                            if (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == 0) {
                                alignment = Layout.Alignment.ALIGN_NORMAL;
                            } else {
                                alignment = Layout.Alignment.ALIGN_OPPOSITE;
                            }
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

                TextRenderer.getInstance().render(text, fileTextPath, alignment, width, height, 0, null, fontSize, fontColor, 0.9f);

                // Update page elements to point to the rendered file
                pageElement.setFilePath(fileTextPath);
                // The event record is stored with the rendered path, as for captions.
                CollectionMediaDescriptorDatabase.Pages.insertOrUpdate(this, pageElement);

                // Add to upload map and file list
                UploadInfo uploadInfo = cartItem.getUploadInfoMap().get(imageFile.getName());
                if (uploadInfo == null) {
                    uploadInfo = new UploadInfo();
                    uploadInfo.setFile(imageFile);

                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setName(imageFile.getName());
                    fileInfo.setMd5(fileToMD5(imageFile.getAbsolutePath()));
                    cartItem.getFileInfos().add(fileInfo);

                    cartItem.getFiles().add(imageFile.getAbsolutePath());
                    cartItem.getUploadInfoMap().put(imageFile.getName(), uploadInfo);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            Log.i(TAG, "prepareEvents: -");
        }
        catch(Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Runs 250 ms after the dialog is shown and spotlights its root view with the pickup or
     * delivery message. If the view is not found, an empty journey is passed on.
     */
    private void startHelpPickupDelivery(final PickupDeliveryDialog pickupDeliveryDialog) {
        // Start the help journey for the dialog after a short delay
        final SpotLightView spotLight = (SpotLightView) findViewById(com.puppibook.app.R.id.spotlight);
        spotLight.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Spotlight the Pickup and Deliver
                List<HelpJourneyItem> helpItems = new ArrayList<>();
                View rootView = pickupDeliveryDialog.findViewById(com.puppibook.app.R.id.rootView);
                if (rootView != null) {
                    helpItems.add(new HelpJourneyItem(rootView, getString(com.puppibook.app.R.string.txt_pick_up_delivery_message), "checkout_pick_up_delivery"));
                }
                HelpUtils.startHelpJourney(CheckoutActivity.this, helpItems, spotLight);
            }
        }, 250);
    }

    /**
     * Same as the pickup help, but over the pay in store dialog with its own message and key.
     */
    private void startHelpPayInStore(final PayInStoreDialog payInStoreDialog) {
        // Start the help journey for the dialog after a short delay
        final SpotLightView spotLight = (SpotLightView) findViewById(com.puppibook.app.R.id.spotlight);
        spotLight.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Spotlight the Pay In Store
                List<HelpJourneyItem> helpItems = new ArrayList<>();
                View rootView = payInStoreDialog.findViewById(com.puppibook.app.R.id.rootView);
                if (rootView != null) {
                    helpItems.add(new HelpJourneyItem(rootView, getString(com.puppibook.app.R.string.txt_pay_in_store_message), "checkout_pay_in_store"));
                }
                HelpUtils.startHelpJourney(CheckoutActivity.this, helpItems, spotLight);
            }
        }, 250);
    }

    /**
     * Appends memory and network state to the item log under the given tag. Memory is shown in MB,
     * bytes over 1048576; for example 2147483648 bytes reads 2048.00. With no active network the
     * capabilities are null and the error is only logged.
     */
    private void logDeviceState(String tag, ShoppingCartItem cartItem) {
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);

            String memoryState = String.format("%.2f", (memoryInfo.availMem/1048576.0)) + "/" +
                    String.format("%.2f", (memoryInfo.totalMem/1048576.0)) + " MB" +
                    " lowMemory: " + memoryInfo.lowMemory;

            cartItem.appendLogLine(tag, "memory", memoryState);

            ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());

            String networkState = "mobileData: " + nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) +
                    " wifi: " + nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) +
                    " signalStrength: " + nc.getSignalStrength();

            cartItem.appendLogLine(tag, "network", networkState);
        } catch (Exception e) {
            Log.e(TAG, "logDeviceState: error = "+e.getMessage());
        }
    }
}

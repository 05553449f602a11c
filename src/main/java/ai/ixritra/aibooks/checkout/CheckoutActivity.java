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

/**
 * Hosts the checkout fragments and routes the shared Next button according to whichever tagged
 * fragment is visible. It also pauses and resumes cart uploads as network connectivity changes.
 */
public class CheckoutActivity extends AppCompatActivity {
    private static final String TAG = CheckoutActivity.class.getSimpleName();
    private static final boolean UPLOAD_TO_GPS = true;

    /**
     * Connect and read allow 60 seconds each. Writing a request body gets three times as long, 180
     * seconds.
     */
    private static final long CONNECT_TIMEOUT = 60L;
    private static final long READ_TIMEOUT = 60L;
    private static final long WRITE_TIMEOUT = 180L;

    public static final String ACTION_SHOW_CART = "ACTION_SHOW_CART";
    public static final String ACTION_ADD_ITEM = "ACTION_ADD_ITEM";
    public static final String ACTION_REORDER_ITEM = "ACTION_REORDER_ITEM";

    private SharedPrefManager sharedPrefManager;

    // checkout progress
    public static final int PROGRESS_CART = 1;
    public static final int PROGRESS_PICKUP_SEND = 2;
    public static final int PROGRESS_SUMMARY = 3;
    public static final int PROGRESS_PAYMENT = 4;

    // cart mode
    public static final int CART_MODE_DTH_ONLY = 0;
    public static final int CART_MODE_PIS_ONLY = 1;
    public static final int CART_MODE_MIX = 2;

    private MvEffects mvEffects;
    private OkHttpClient okHttpClient;
    public ProgressDialog mProgressDialog;

    private ImageView ivClose;
    private TextView txtTitle;
    private ImageView ivBack;
    private Button btnNext;
    private TextView txtPrice;
    private ConstraintLayout frmBottom;
    private ConstraintLayout frmNoConnection;
    private ConstraintLayout frmProgressBar;
    private FrameLayout frmUploadProgress;
    private ProgressBar progressBarUpload;
    private TextView txtUploadProgress;

    private List<Address> addresses = new ArrayList<>();
    private Address selectedAddress;
    private AutocompletePrediction addressPrediction;

    private List<Store> pickUpLocations = new ArrayList<>();
    private Store selectedPickUpLocation;
    private List<ShippingMethod> shippingMethods = new ArrayList<>();
    private ShippingMethod selectedShippingMethod;
    private List<Promotion> promotions = new ArrayList<>();
    private Promotion selectedPromotion;
    private List<ShoppingCartItem> shoppingCartItems = new ArrayList<>();
    private List<CreditCard> creditCards = new ArrayList<>();
    private CreditCard selectedCreditCard;
    private List<UpsellProduct> upsells = new ArrayList<>();
    private UpsellProduct selectedUpsell;
    private Upgrades upgrades;
    private Upgrade selectedUpgrade;

    private boolean paymentCompleted = false;
    private int paidOrderId;
    private String karnaClientToken;
    private String stripeKey = "";
    private List<String> yearMonthList = new ArrayList<>();
    String validRefCode;

    private GetCustomerResponse getCustomerResponse;
    private List<DeliveryCountry> phoneCountries = new ArrayList<>();
    private Map<String, DeliveryCountry> phoneCountryMap = new HashMap<>();
    private AddressMeta addressMeta;

    private int cartMode = CART_MODE_DTH_ONLY;
    private boolean cashOnPickup = false;
    private boolean pickUpInStore = false;
    private double cartSubTotal = 0;
    private double shippingCost = 0;
    private double discount = 0;
    private double refDiscount = 0;
    private double grandTotal = 0;
    private double tax = 0;
    private String voucher = "";
    private String orderTime = "";
    private boolean needToFetchPrices = true;

    /**
     * At most three tasks run at once; further ones wait in the queue.
     */
    private ExecutorService threadPoolExecutor = Executors.newFixedThreadPool(3);
    /**
     * Items can be paused on loss even before verification, but they are resumed only after
     * cartItemsVerified is set.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            Log.i(TAG, "onAvailable: cartItemsVerified = " + cartItemsVerified);
            if (cartItemsVerified) {
                resumeUploads();
            }
        }

        // Every item not yet fully uploaded and not a reorder is paused, and its layout flag is
        // cleared. When uploads resume, the layout is sent again rather than assumed present.
        @Override
        public void onLost(Network network) {
            Log.i(TAG, "onLost: shoppingCartItems.size = " + shoppingCartItems.size());
            for (ShoppingCartItem cartItem : shoppingCartItems) {
                Log.i(TAG, "onLost: cartItem state = " + cartItem.getState());
                if (cartItem.getState() != ShoppingCartItem.State.UPLOADING_COMPLETED &&
                        cartItem.getState() != ShoppingCartItem.State.REORDER_ITEM) {
                    cartItem.setState(ShoppingCartItem.State.UPLOAD_PAUSED);
                    cartItem.setLayOutUploaded(false);
                }
            }
        }
    };
    /**
     * Until this is true, regaining a network does not resume uploads, even if items were paused
     * by onLost.
     */
    private boolean cartItemsVerified = false;

    private String action = ACTION_SHOW_CART;

    private long lastClickTime = 0;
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

                boolean connected = NetworkUtils.isConnected(CheckoutActivity.this);
                Log.i(TAG, "onClick: Next isConnected = " + connected);
                if (!connected) {
                    new NoInternetDialog(CheckoutActivity.this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onOkClicked() {
                            // Re-runs the whole Next handler. If the device is still offline, the
                            // same dialog appears again.
                            btnNext.performClick();
                        }
                    }).show();
                    return;
                }
                // The tap time is recorded only after the connection check passes. A tap made
                // while offline therefore does not start the one-second window, and the retry from
                // the dialog's OK button is not swallowed as a repeat.
                lastClickTime = now;

                // The branches are tested in this order, so if more than one tagged fragment
                // reports visible, the earliest match handles the tap.
                if (addressListFragment != null && addressListFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + addressListFragment.getTag());
                    getShippingMethodsForOrder();
                    GPSManager gpsManager = GPSManager.getInstance();
                    // selectedAddress must be non-null here, because toString is called on it.
                    // Logs are pushed under a per-order key, e.g. order id 1234 gives
                    // "order-1234".
                    gpsManager.appendLogLine("addressSelected", "address", selectedAddress.toString());
                    gpsManager.pushLog(String.format("order-%d", getStoryApplication().getOrderId()),
                            gpsManager.getLog());
                } else if (upgradesListFragment != null && upgradesListFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + upgradesListFragment.getTag());
                    // With no upgrade chosen, the flow goes straight to the cart without
                    // upgrading.
                    if (selectedUpgrade != null) {
                        upgradeProduct();
                    } else {
                        ShoppingCartFragment fragment = new ShoppingCartFragment();
                        replaceFragment(fragment);
                    }
                } else if (upsellsListFragment != null && upsellsListFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + upsellsListFragment.getTag());
                    ShoppingCartFragment fragment = new ShoppingCartFragment();
                    replaceFragment(fragment);
                } else if (addNewAddressFragment != null && addNewAddressFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + addNewAddressFragment.getTag());
                    // No fragment is replaced here; moving on is left to addNewAddress.
                    addNewAddressFragment.addNewAddress();
                } else if (shippingMethodsFragment != null && shippingMethodsFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + shippingMethodsFragment.getTag());
                    ShoppingCartSummaryFragment fragment = new ShoppingCartSummaryFragment();
                    replaceFragment(fragment);
                } else if (shoppingCartFragment != null && shoppingCartFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + shoppingCartFragment.getTag());
                    // Cart products are updated before routing, so the next screen sees the
                    // current cart.
                    updateCartProducts();
                    // Pickup-only carts ask whether to pick up or deliver. Delivery-only carts go
                    // straight to the address list. Mixed carts get the combined delivery and
                    // pickup screen.
                    if (cartMode == CART_MODE_PIS_ONLY) {
                        PickupDeliveryDialog dialog = new PickupDeliveryDialog(CheckoutActivity.this,
                                new PickupDeliveryDialog.DialogListener() {
                            @Override
                            public void onPickupInStoreClicked() {
                                Log.i(TAG, "onPickupInStoreClicked: ");
                                // The pickup flag is set before the next fragment is created, so
                                // that fragment sees the chosen mode.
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
                        AddressListFragment fragment = new AddressListFragment();
                        replaceFragment(fragment);
                    } else {
                        DeliveryPickupFragment fragment = new DeliveryPickupFragment();
                        replaceFragment(fragment);
                    }
                } else if (pickUpInformationFragment != null && pickUpInformationFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + pickUpInformationFragment.getTag());
                    // The address details are taken from this fragment before it is replaced by
                    // the store list.
                    addressMeta = pickUpInformationFragment.getAddressMeta();
                    PickUpListFragment fragment = new PickUpListFragment();
                    replaceFragment(fragment);
                } else if (pickUpListFragment != null && pickUpListFragment.isVisible()) {
                    Log.i(TAG, "onClick: current fragment = " + pickUpListFragment.getTag());
                    // All three paths log the store id and name, so selectedPickUpLocation must be
                    // set before Next is pressed on this screen. In mixed mode the flow continues
                    // to the address list for the delivered items; otherwise it goes straight to
                    // the summary.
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
                                // This is the only place cashOnPickup becomes true.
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
                        Log.i(TAG, "onClick: COP not available");
                        GPSManager gpsManager = GPSManager.getInstance();
                        gpsManager.appendLogLine("pickupLocationSelected", "store id",
                                selectedPickUpLocation.getStoreId());
                        gpsManager.appendLogLine("pickupLocationSelected", "store name",
                                selectedPickUpLocation.getName());
                        gpsManager.appendLogLine("pickupLocationSelected", "payment", "Pay Online");
                        gpsManager.pushLog(String.format("order-%d", getStoryApplication().getOrderId()),
                                gpsManager.getLog());
                        // Forced to false here so that a true value left from an earlier pass
                        // through the pay-in-store dialog does not carry into the summary.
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
                    // A zero or negative total skips payment and submits at once. A positive total
                    // also skips payment only in pickup-only mode with pay in store chosen. Mixed
                    // carts always go to the payment screen when something is owed.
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        this.sharedPrefManager = new SharedPrefManager(this);

        Window window = this.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(this.getColor(R.color.colorBaseTopBarBG));

        // The intent action is applied first. restoreState runs afterward, so any field it sets
        // overrides the value taken from the intent.
        setAction(getIntent().getAction());
        if (savedInstanceState != null)
            restoreState(savedInstanceState);

        // Throwable is caught so that a failure while checking or refreshing the device token
        // never stops the checkout screen from opening.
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
        checkAndAddFirstFragment(savedInstanceState);

        // The screen always opens at the cart step, even when recreated from saved state.
        updateProgress(PROGRESS_CART);

        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS) // write timeout
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS) // read timeout
                .build();

        // registering a callback on the default network:
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // From API 24 only the default network is tracked. Older versions get callbacks for every
        // network with internet capability, so onLost can fire for one network while another is
        // still up.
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
        // Unregistering a callback that was never registered throws IllegalArgumentException. The
        // catch keeps onDestroy from failing if registration did not happen.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

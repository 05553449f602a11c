/*
 * Runs the home screen: it holds startup until runtime permissions are granted, then configures
 * the photo book engines, shows a five-page tips overlay and starts a chain of network calls. The
 * chain runs checkInternetAndInitApp, checkAppVersion, getMarkets, loadPromoBanners,
 * getProductList(Market), checkAndRestoreTheCart, checkForIncompleteOrders and checkLastProject,
 * and most steps are started from the previous step's callback, so startup dialogs appear in that
 * order. The cart lives in the StoryApplication list, a per-user cart JSON file and a per-user
 * order id preference, and several methods clear or rebuild these together. The catalogue is
 * cached in prod_products.json and parsed into ProductUtils maps, which banner taps, deep links
 * and category taps read.
 */
package ai.ixritra.aibooks.screen;

import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.Banner;
import ai.dalridex.ixritra.opencart.item.BannerResponse;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.permission.PermissionHandler;
import ai.dalridex.ixritra.screen.BookEditActivity;
import ai.dalridex.ixritra.screen.CollectionListActivity;
import ai.dalridex.ixritra.screen.PromotionAdapter;
import ai.dalridex.ixritra.screen.TipsSlideFragmentFirstLaunch;
import ai.dalridex.ixritra.screen.WebActivity;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPickerActivity;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.utils.SharedPrefManager;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;
import ai.dalridex.ixritra.utils.service.CompleteIxriTraJobService;
import ai.dalridex.ixritra.utils.service.PowerConnectionJobService;
import ai.ixritra.aibooks.account.AccountActivityV2;
import ai.ixritra.aibooks.account.OrderHistoryActivity;
import ai.ixritra.aibooks.calendar.ui.ArrangeCalActivity;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.UploadActivity;
import ai.ixritra.aibooks.checkout.adapter.MarketListAdapter;
import ai.ixritra.aibooks.checkout.dialog.FailedUploadDialog;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.gps.GetUploadRegionResponse;
import ai.ixritra.aibooks.checkout.gps.GetVersionResponse;
import ai.ixritra.aibooks.checkout.gps.UploadRegionResult;
import ai.ixritra.aibooks.checkout.gps.Version;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.OpenCartRepository;
import ai.ixritra.aibooks.checkout.opencart.item.GetCartProductResult;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.item.OrderListOrder;
import ai.ixritra.aibooks.checkout.opencart.item.StaticPage;
import ai.ixritra.aibooks.checkout.opencart.request.GetCartProductsRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetMarketsRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetOrderListRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetStaticPagesRequest;
import ai.ixritra.aibooks.checkout.opencart.request.ListProductsRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetCartProductsResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetMarketsResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetOrderListResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetStaticPagesResponse;
import ai.ixritra.aibooks.checkout.opencart.response.ListProductsResponse;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.dialog.AiBooksAlertDialog;
import ai.ixritra.aibooks.dialog.AiBooksSimpleAlertDialog;
import ai.ixritra.aibooks.dialog.ContinueEditingDialog;
import ai.ixritra.aibooks.dialog.FeedbackDialog;
import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.dialog.ResumeOrderDialog;
import ai.ixritra.aibooks.dialog.SubmitFeedbackDialog;
import ai.ixritra.aibooks.dialog.ThankYouDialog;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.imp.IMPUtils;
import ai.ixritra.aibooks.notifications.NotificationActivity;
import ai.ixritra.aibooks.notifications.NotificationHandlingActivity;
import ai.ixritra.aibooks.notifications.NotificationRepository;
import ai.ixritra.aibooks.notifications.local.entity.NotificationEntity;
import ai.ixritra.aibooks.photopicker.PhotoPickerActivity;
import ai.ixritra.aibooks.products.CategoryAdapter;
import ai.ixritra.aibooks.products.CategoryAdapterV2;
import ai.ixritra.aibooks.products.CategorySwipeAdapter;
import ai.ixritra.aibooks.products.ProductSelectionActivity;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.banner.BannerSwipeAdapter;
import ai.ixritra.aibooks.products.banner.ProductInfoActivity;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Attribute;
import ai.ixritra.aibooks.products.item.Category;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.PreviewAsset;
import ai.ixritra.aibooks.products.item.Price;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Titles;
import ai.ixritra.aibooks.screen.referafriendkt.ReferAFriendActivityV2;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.ixritra.aibooks.util.analytics.AppsFlyerUtilsV2;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.dranoto.as.ai.api.collection.MvCollectionEngine;
import com.dranoto.as.ai.api.common.MvCollection;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.CoverLayoutSetting;
import com.dranoto.os.ThreadFactory;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.dranoto.v2.ixritra.CoverLayoutEngine;
import com.dranoto.v3.collection.CollectionEngine;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.Gson;
import com.puppibook.app.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Home screen. It holds the UI back until every required permission is granted, routes
 * notification extras and deep links to other screens, and hosts the side drawer.
 *
 * Startup screen that configures the photo book engines, wires the home buttons and shows a
 * five-page first-launch tips overlay.
 *
 * Launch screen logic: restores the server-backed cart, recovers projects stuck in the cart state,
 * offers upload of paid orders not yet sent, shows the rating prompt and refreshes the product
 * list.
 *
 * Home screen that builds the category list from the cached catalogue JSON. It shows the list
 * either as a vertical grid or as horizontal pagers, chosen by the catalogue's home page display
 * style.
 *
 * Launch screen. Its navigation drawer rows and buttons all route clicks to this activity's
 * onClick. Views are cached behind weak references and looked up again with findViewById once a
 * reference is cleared.
 *
 * Launch screen holding the navigation drawer entries and the rating, permission, cart and tips
 * overlays. Every drawer tap goes through onClick. Views are held as WeakReference fields and
 * looked up lazily by the getters.
 */
public class LaunchPhotocardActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Name of the cached catalogue in getFilesDir() and of the bundled asset copied there on first
     * run; getProductList, loadJSONFromCache, saveJSONToCache and copyJSONFromAssets spell the
     * same name as a literal, so a rename has to change all of them.
     */
    public static final String PRODUCTS_JSON = "prod_products.json";

    /**
     * Request codes for screens opened with startActivityForResult; the WebActivity screens also
     * receive them as a "requestCode" extra. onActivityResult acts only on REQUEST_CODE_UPLOAD,
     * REQUEST_CODE_LOGIN and REQUEST_CODE_APP_UPDATE, so results for the other codes are dropped.
     */
    public static final int REQUEST_CODE_ABOUT = 1008;
    public static final int REQUEST_CODE_ACCOUNT = 1001;
    public static final int REQUEST_CODE_LOGIN = 1000;
    public static final int REQUEST_CODE_TRANSACTION_INFO = 1006;
    public static final int REQUEST_CODE_PRIVACY_POLICY = 1007;
    public static final int REQUEST_CODE_MY_ORDERS = 1003;
    public static final int REQUEST_CODE_SAVED_ADDRESSES = 1002;
    public static final int REQUEST_CODE_NOTIFICATIONS = 1004;
    public static final int REQUEST_CODE_CUSTOMER_SUPPORT = 1005;
    public static final int REQUEST_CODE_APP_UPDATE = 1010;
    public static final int REQUEST_CODE_UPLOAD = 1009;
    public static final int REQUEST_CODE_TERMS_AND_CONDITIONS = 1011;

    /**
     * Preference key for the tips overlay; startUI reads and writes the same literal string rather
     * than this constant.
     */
    public static final String KEY_SHOW_GUIDE_FIRST_LAUNCH = "show_guide_first_launch";
    /**
     * Preference key for the one-time aspect ratio check; startUI and validateProductRatio use the
     * same literal string directly.
     */
    public static final String KEY_VALIDATE_PRODUCT_RATIO = "validate_product_ratio";
    /**
     * Extra key for the collection list screen; goCollectionListActivity writes the same literal.
     */
    public static final String KEY_YEAR_BOOK = "key.year.book";

    /**
     * Page count of the tips overlay; TipsPagerAdapter.getCount returns 5 and the pager listeners
     * hard-code the last index 4, so all three must change together.
     */
    public static final int TOTAL_NUMBER_OF_GUIDE_PAGE = 5;

    private static final String TAG = LaunchPhotocardActivity.class.getCanonicalName();
    /**
     * Length of the permission array chosen for the running API level; onRequestPermissionsResult
     * ignores any result whose array length differs from it.
     */
    private int permissionCount;
    /**
     * Created in onCreate before any other method reads it; onResume and
     * onRequestPermissionsResult call it without a null check.
     */
    private PermissionHandler permissionHandler;

    /**
     * Set in startUI; its getCount() gives the start index of the tips pager in right-to-left
     * layouts.
     */
    private PagerAdapter mTipsPagerAdapter;

    /**
     * Heading texts from the catalogue, null until loadcategoriesFromJSON stores them;
     * updateVerticalLayout checks for null before each use.
     */
    private Titles titles;

    private WeakReference<TextView> tvCloseTips, tvStartTips;


    /**
     * Default shared preferences, assigned lazily by startUI or showRatingDialog;
     * validateProductRatio writes to it with no null check, so it must run after startUI has
     * assigned it.
     */
    private SharedPreferences preferences;
    /**
     * Built once by showProgressDialog and reused, so each show and hide pair acts on the same
     * dialog instance.
     */
    public ProgressDialog mProgressDialog;
    /**
     * Kept so that showing a new resume dialog can first dismiss a copy that is still on screen.
     */
    private ResumeOrderDialog resumeOrderDialog;
    /**
     * Kept so that a second call to showContinueEditingDialog dismisses the earlier dialog before
     * showing a new one.
     */
    private ContinueEditingDialog continueEditingDialog;

    /**
     * isStartedUI stops onResume from running startUI a second time; isRTL is read once in
     * onCreate and decides page order and dot mirroring in the tips pager.
     */
    private boolean isStartedUI = false, isRTL = false;
    /**
     * Makes checkLastProject call IMPUtils.updateDeviceAndStories at most once per activity
     * instance, even though several startup paths reach checkLastProject.
     */
    private boolean isCalledIMP = false;


    /**
     * Created on the first updateBanner call and reused; later calls only swap its banner list.
     */
    private PromotionAdapter promotionAdapter;
    /**
     * Last list given to updateBanner and null before the first call; updateVerticalLayout calls
     * banners.size(), so updateBanner must have run before any catalogue is parsed.
     */
    private List<Banner> banners;
    private WeakReference<ImageView> btnAccountSettings, btnLogout, ivMenu, btn_logout;
    private WeakReference<DrawerLayout> drawer_layout;
    private WeakReference<TextView> txt_hello, txt_sign_in, tvGoToSettings, txt_version_name, txt_logout;
    private WeakReference<RelativeLayout> frame_logout, frame_transaction_info, frame_privacy, frame_support, frame_about, frame_notifications, frame_your_orders, frame_account, frame_address_book, frmPermissionBg, frame_invite_friends, frame_feedback, frame_share_to_facebook;
    private WeakReference<RecyclerView> rvPromotion;
    private WeakReference<ConstraintLayout> frmBanners, frmContinueCheckout, frmTipsPager;
    private WeakReference<ViewPager> vpBanners, tipsPager;
    private WeakReference<RelativeLayout> frmActionbarCart;
    private WeakReference<ImageView> ivActionbarDrafts;
    private WeakReference<TextView> txtCartCount, txtNewOffers, txtNotificationCount;
    private WeakReference<LinearLayout> frmError, frmNoInternet;
    private WeakReference<RelativeLayout> frmRatingDialog;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<ToggleButton> btn_production_mode;
    private static final boolean ENABLE_RATING_DIALOG = true;
    private WeakReference<TextView> tvRatingDialogNoThankYou, tvRatingDialogRemindMeLater, tvRatingDialogRateNow;

    /**
     * True while getProductList(Market) waits for OpenCartRepository; goToProductSelectionPage
     * defers opening the product screen while it is set.
     */
    boolean isLoadingProduct = false;
    /**
     * Set when a category is tapped during that wait; the repository observer in
     * getProductList(Market) then opens ProductSelectionActivity and clears it.
     */
    boolean goToProductSelection = false;
    /**
     * Filled only by updateSavedBookCount, which observes the list with observeForever.
     */
    private LiveData<List<CollectionMediaDescriptorDatabase.IxriTra>> liveData;
    private Observer<List<CollectionMediaDescriptorDatabase.IxriTra>> observer;

    /**
     * Visible categories flagged as top sellers, refilled by each loadcategoriesFromJSON call and
     * read by both the vertical and horizontal layouts.
     */
    private List<Category> topSellers = new ArrayList<>();
    /**
     * Visible categories not flagged as top sellers, refilled and shared the same way as
     * topSellers.
     */
    private List<Category> others = new ArrayList<>();

    /**
     * Update type picked by checkAppVersion; onActivityResult compares it with 1, which is
     * AppUpdateType.IMMEDIATE, so the initial 0 behaves like FLEXIBLE.
     */
    private int updateType = 0;

    // Opens the account screen in market switching mode
    private View.OnClickListener storeClickListener = new View.OnClickListener() {
        // Shared by the store name label in loadProductsFromCache and getProductList(Market).
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(LaunchPhotocardActivity.this, AccountActivityV2.class);
            // The account screen is opened for result with REQUEST_CODE_ACCOUNT, which
            // onActivityResult has no case for; any reaction to a market change here comes through
            // the "marketChanged" extra in onNewIntent.
            intent.putExtra("switchMarket", true);
            startActivityForResult(intent, REQUEST_CODE_ACCOUNT);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Steps run in this order: crash reporting, layout, status bar, drawer wiring, permission
        // gate, referral capture, then notification extras, so the drawer exists before anything
        // can open it.
        super.onCreate(savedInstanceState);

        // Wrapped so that a failure of the crash reporting library cannot stop the home screen
        // from starting.
        try {FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);} catch (Throwable tr) {tr.printStackTrace();}

        setContentView(R.layout.activity_launch_photocard);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // setStatusBarColor has effect only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set, which is
        // why the flag is added on the line before.
        window.setStatusBarColor(getColor(R.color.colorHomeTopBarBG));

        // Read once here; the tips pager in startUI uses it to start on the last page and mirror
        // the dots.
        isRTL = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        // Runs before the permission gate so the drawer rows already have click listeners while
        // the permission overlay is up.
        createNavigationDrawer();

        permissionHandler = new PermissionHandler(this);
        Log.i(TAG, "onCreate: SDK_INT = " + Build.VERSION.SDK_INT);
        // The permission set depends on the API level: 33 and up uses the TIRAMISU array, 29 to 32
        // the Q array, anything lower the default array. On API 30, for example,
        // PERMISSIONS_ANDROID_Q is requested and permissionCount becomes its length.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissionCount = Constants.PERMISSIONS_ANDROID_TIRAMISU.length;
            permissionHandler.setPermissions(Constants.PERMISSIONS_ANDROID_TIRAMISU);
        }   else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissionCount = Constants.PERMISSIONS_ANDROID_Q.length;
            permissionHandler.setPermissions(Constants.PERMISSIONS_ANDROID_Q);
        }   else {
            permissionCount = Constants.PERMISSIONS.length;
            permissionHandler.setPermissions(Constants.PERMISSIONS);
        }

        // With every permission granted the UI starts at once; otherwise the overlay covers the
        // screen and the request goes out, and onRequestPermissionsResult starts the UI later. The
        // request code 10001 is never compared in this class.
        if(permissionHandler.hasGrantedAllPermissions()) {
            startUI();
        }   else {
            getFrmPermissionBg().setVisibility(View.VISIBLE);
            permissionHandler.requestPermissionsWithCode(10001);
        }

        // Runs whether or not permissions are granted, so a referral id from a dynamic link is
        // saved even while the permission overlay is shown.
        getRefId();

        Uri intentData = getIntent().getData();
        if (intentData != null) {
            Log.v("IntentData", String.valueOf(intentData));
            String deeplinkString = intentData.toString();
            // A plain contains() check, so the referral marker matches anywhere in the URI string;
            // other deep link data stays on the intent for checkLastProject to pass to
            // parseDeepLinkData.
            if (deeplinkString.contains("aibooks://referral")) {
                goReferActivity();
            }
        }

        try {
            // Notification extras are handled inside one try block, so a missing "reference"
            // extra, whose toString() throws, is logged and skips the rest of this handling.
            Bundle bundle = getIntent().getExtras();
            if(bundle != null) {
                Log.v("IntentData2", String.valueOf(bundle));
                // The "action" string maps to codes 0 to 5; an unknown value maps to -1 and
                // matches none of the branches below.
                if(bundle.get("action") != null) {
                    int action = 0;
                    String actionType = bundle.get("action").toString();
                    // Stays an empty string when nobody is signed in, so tracking still sends a
                    // value.
                    String email = "";
                    User user = OpenCartManager.getCurrentUser(this);
                    if(user != null) {
                        email = user.getEmail();
                    }
                    String notId = "none";
                    // Tracking runs before the dispatch, so every notification action is reported,
                    // including unknown ones.
                    IMPUtils.trackNotificatin(getStoryApplication().getFirebaseDeviceId(), actionType, email, notId);
                    switch (actionType) {
                        case "project":
                            action = 0;
                            break;
                        case "cart":
                            action = 1;
                            break;
                        case "feedback":
                            action = 2;
                            break;
                        case "upload":
                            action = 3;
                            break;
                        case "history":
                            action = 4;
                            break;
                        case "story":
                            action = 5;
                            break;
                        default:
                            action = -1;
                            break;
                    }

                    if(action == 0) {
                        // The reference is handed to openProject, which parses it as an int;
                        // showToast is true so a deleted project tells the user.
                        String projectId = bundle.get("reference").toString();
                        openProject(projectId, true);
                    }   else if(action == 1) {
                        // goToCheckoutActivity does nothing while no market is saved, so on a
                        // first launch this tap has no visible effect.
                        goToCheckoutActivity();
                    }   else if(action == 2) {
                        openFeedbackDialog();
                    }   else if(action == 3) {
                        String reference = bundle.get("reference").toString();
                        // Upload and story notifications both go to NotificationHandlingActivity,
                        // told apart by the "notification_action" code and carrying the raw
                        // reference.
                        Intent intent = new Intent(LaunchPhotocardActivity.this, NotificationHandlingActivity.class);
                        intent.putExtra("notification_action", NotificationHandlingActivity.REQUEST_CODE_UPLOAD);
                        intent.putExtra("reference", reference);
                        startActivity(intent);
                    }   else if(action == 4) {
                        String reference = bundle.get("reference").toString();
                        // The history action opens the order history screen, passing the reference
                        // as "orderId".
                        Intent intent = new Intent(LaunchPhotocardActivity.this, OrderHistoryActivity.class);
                        intent.putExtra("orderId", reference);
                        startActivity(intent);
                    } else if(action == 5) {
                        String reference = bundle.get("reference").toString();
                        Intent intent = new Intent(LaunchPhotocardActivity.this, NotificationHandlingActivity.class);
                        intent.putExtra("notification_action", NotificationHandlingActivity.REQUEST_CODE_STORY);
                        intent.putExtra("reference", reference);
                        startActivity(intent);
                    }
                }
            }
        }   catch (Exception e) {
            // Catch for the extras block; it only logs, so the home screen still shows when an
            // extra is malformed.
            Log.i(TAG, "Exception: " + e.getMessage());
        }
    }

    private void getNotifications() {
        // Counts unread notifications for this device and drives the menu icon and badge; it runs
        // on every onResume.
        String deviceId = getStoryApplication().getFirebaseDeviceId();
        // No Firebase device id yet means no query; the menu icon keeps whatever image it had.
        if(deviceId != null)    {
            NotificationRepository notificationRepository = new NotificationRepository(getStoryApplication().getNotificationDatabase());
            // The observer is bound to this activity's lifecycle, so it stops delivering once the
            // activity is destroyed.
            notificationRepository.getNotifications(deviceId).observe(LaunchPhotocardActivity.this, new Observer<List<NotificationEntity>>() {
                @Override
                public void onChanged(List<NotificationEntity> notificationEntities) {
                    Log.i(TAG, "getNotifications: notifications.size = " + notificationEntities.size());
                    // Example: five entries of which two report isNew() gives a badge of "2" and
                    // the menu icon with the notification dot.
                    int newNotifications = 0;
                    for (NotificationEntity notificationEntity : notificationEntities) {
                        if(notificationEntity.isNew())  {
                            newNotifications++;
                        }
                    }

                    Log.i(TAG, "getNotifications: newNotifications = " + newNotifications);

                    // txt_notification_count is also written by updateRecentProjectCount with the
                    // saved project count, so whichever runs last decides what the badge shows.
                    TextView txtNotificationCount = findViewById(R.id.txt_notification_count);
                    if(newNotifications > 0) {
                        getButtonMenu().setImageResource(R.drawable.ic_sidebar_menu_with_notifications);
                        txtNotificationCount.setText(String.valueOf(newNotifications));
                        txtNotificationCount.setVisibility(View.VISIBLE);
                    }   else {
                        getButtonMenu().setImageResource(R.drawable.ic_sidebar_menu);
                        txtNotificationCount.setVisibility(View.GONE);
                    }
                }
            });
        }

    }

    private void getRefId() {
        // Asks Firebase Dynamic Links for a pending link on the launch intent; the listener runs
        // later on success only, and failures are ignored.
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(LaunchPhotocardActivity
                .this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        // getBooleanQueryParameter is false when referral_id is absent or equals
                        // "false" or "0", so ?referral_id=abc saves "abc" while ?referral_id=0
                        // saves nothing.
                        if (deepLink != null && deepLink.getBooleanQueryParameter("referral_id", false)) {
                            Log.v("CheckDeeplink", String.valueOf(deepLink));
                            SharedPrefManager sharedPrefManager = new SharedPrefManager(LaunchPhotocardActivity.this);
                            // SharedPrefManager stores the referral id for later use by other
                            // screens.
                            sharedPrefManager.saveRefId(deepLink.getQueryParameter("referral_id"));
                        }


                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the permission state again through the handler instead of reading grantResults,
        // so a grant made in system settings also counts.
        if(permissionHandler.hasGrantedAllPermissions()) {
            Log.i(TAG, "onRequestPermissionsResult: GRANTED!");
            startUI();
        }   else {
            Log.i(TAG, "onRequestPermissionsResult: DENIED!");
            // An interrupted request delivers empty arrays; that case, or any length other than
            // permissionCount, leaves the overlay showing with no button and no further action.
            if(permissions == null || permissions.length != permissionCount) {
                Log.i(TAG, "onRequestPermissionsResult: permissions is invalid!");
                return;
            }

            Log.i(TAG, "onRequestPermissionsResult: permissions.length: " + permissions.length);
            // The choice between asking again and sending the user to system settings looks only
            // at WRITE_EXTERNAL_STORAGE or, from API 33, the first of the media set.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? Constants.PERMISSIONS_ANDROID_TIRAMISU[0] : Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.i(TAG, "onRequestPermissionsResult: TRUE");
                // The rationale case re-requests in place: the button hides itself and asks again
                // with the same request code.
                getButtonGoToSettings().setText(getResources().getString(R.string.txt_allow_access));// Allow Access
                getButtonGoToSettings().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getButtonGoToSettings().setVisibility(View.GONE);
                        permissionHandler.requestPermissionsWithCode(10001);
                    }
                });
            }   else {
                Log.i(TAG, "onRequestPermissionsResult: FALSE");
                // The no-rationale case cannot show the system dialog again, so the button opens
                // this app's details page in system settings instead.
                getButtonGoToSettings().setText(getResources().getString(R.string.txt_go_to_settings)); // Go to Settings
                getButtonGoToSettings().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getButtonGoToSettings().setVisibility(View.GONE);
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        // FLAG_ACTIVITY_NEW_TASK opens settings in its own task; on return
                        // onResume checks the permissions again.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }

            // Shown after its listener is set; while it is visible, onResume does not re-request
            // permissions, which avoids a prompt loop after a denial.
            getButtonGoToSettings().setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Handles three cases in turn: closing the drawer, switching market, and otherwise
        // following a deep link.
        boolean closeMenu = intent.getBooleanExtra("closeMenu", false);
        Log.i(TAG, "onNewIntent: closeMenu = " + closeMenu);

        if(closeMenu) {
            getDrawerMenu().closeDrawer(GravityCompat.START);
        }

        boolean marketChanged = intent.getBooleanExtra("marketChanged", false);
        Log.i(TAG, "onNewIntent: marketChanged = " + marketChanged);

        // A market switch drops the current cart: projects marked ADDED_TO_CART go back to SAVED,
        // the in-memory cart empties and the badge refreshes.
        if(marketChanged) {
            Market market = getStoryApplication().getMarket();

            // With no market stored the extra is ignored and nothing is reset.
            if(market != null) {
                final List<ShoppingCartItem> shoppingCartItems = getStoryApplication().getShoppingCartItems();
                for(ShoppingCartItem item : shoppingCartItems) {
                    PrintProject printProject = item.getPrintProject();
                    if(printProject.getState() == PrintProject.State.ADDED_TO_CART) {
                        printProject.setState(PrintProject.State.SAVED);
                        PrintProjectDatabaseHelper.updateProject(printProject, this); // don't pass listener
                    }
                }

                clearShoppingCart();
                updateCartIcon();

                final User user = OpenCartManager.getCurrentUser(this);
                if(user != null) {
                    SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    // Zeroing the stored order id makes a later checkAndRestoreTheCart skip the
                    // server lookup, which needs an id above 0.
                    preferences.edit().putInt(user.getEmail() + "_current_order_id", 0).apply();
                }

                // show the market selection frame
                findViewById(R.id.frame_market_selection).setVisibility(View.VISIBLE);

                getDrawerMenu().closeDrawer(GravityCompat.START);

                // banners
                loadPromoBanners(market);

                // menu
                getStaticPages(market);
            }
        }

        // Deep links are followed only when neither extra is set; getIntent() is not replaced
        // here, so checkLastProject still reads the original launch intent's data.
        if(!marketChanged && !closeMenu) {
            final Uri deepLinkUri = intent.getData();
            Log.i(TAG, "onNewIntent: data = " + deepLinkUri);

            if(deepLinkUri != null) {
                parseDeepLinkData(deepLinkUri);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Wrapped because some platform versions throw when fixing orientation; the screen is
        // forced to portrait on each resume.
        try {setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);} catch (Throwable tr) {tr.printStackTrace();}

        // Re-validates stored collections and books on every resume, before the permission check.
        IxriTraUiEngine.getInstance().validateAllCollectionAndIxriTra(this);

        try {Log.i(TAG, "onResume: app version: v3.7.45");} catch (Exception e) {e.printStackTrace();}
        // With permissions granted the permission button is hidden, the UI starts once, and the
        // saved project badge is refreshed on each resume.
        if(permissionHandler.hasGrantedAllPermissions()) {
            Log.i(TAG, "onResume: isStartedUI: " + isStartedUI);
            getButtonGoToSettings().setVisibility(View.GONE);
            if(!isStartedUI) {
                startUI();
            }

            updateRecentProjectCount();
        }   else {
            // Permissions are re-requested only while the settings button is hidden, that is,
            // before the user has denied once in this session.
            if(getButtonGoToSettings().getVisibility() == View.GONE) {
                getFrmPermissionBg().setVisibility(View.VISIBLE);
                permissionHandler.requestPermissionsWithCode(10001);
            }
        }

        // Runs even without permissions, so the cart badge matches the StoryApplication cart on
        // every resume.
        updateCartIcon();

        UserDataAnalyticsUtils.setScreenName(this,"LaunchPhotocardActivity","screen_launch");
        UserDataAnalyticsUtils.logEvent("resume_screen_launch");

        // AppsFlyer SDK
        AppsFlyerUtils.trackEvent(this, "resume_screen_launch");

        // Registers a notification observer on each resume.
        getNotifications();
    }

    public void printHashKey() {
        // Logs a Base64 SHA digest for each signing certificate of the installed package; nothing
        // reads the result, it only goes to the log.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // "SHA" names the SHA-1 digest; Base64 flag 0 is DEFAULT, which ends each output
                // with a newline.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), 0));
                Log.i(TAG, "printHashKey: Hash Key: " + hashKey);
            }
        } catch (Exception e) {
            // Any failure, such as a missing package or algorithm, is logged and the method
            // returns normally.
            Log.e(TAG, "printHashKey: error = ", e);
        }
    }


    private void startUI() {
        Log.i(TAG, "startUI: ");
        // Engine settings are applied before any collection work below, so prepareCollections and
        // the editors run with them.
        CoverLayoutEngine.setLocalTargetFromJSON(true);
        IxriTraUiEngine.getInstance().setUpdateCurrentIxriTraOnly(true);
        CollectionEngine.setEnableAutoTitle(true);

        // Removes the permission overlay; startUI is reached only once permissions are granted.
        getFrmPermissionBg().setVisibility(View.GONE);

        IxriTraUiEngine.getInstance().getResourceStore().setHideDefaultCover(true);
        // The engine's cover layout type is fixed to DALRIDEX for this app.
        IxriTraUiEngine.getInstance().setLayoutType(CoverLayoutSetting.LayoutType.DALRIDEX);

        try {
            if (getIntent() != null) {
                // A "from_notification_book_id" extra opens that book's source collection in the
                // editor. Lookup failures and missing rows are caught or skipped, so the home
                // screen still starts.
                String fromNotificationBookId = getIntent().getStringExtra("from_notification_book_id");
                Log.i(TAG, "startUI: fromNotificationBookId: " + fromNotificationBookId);
                if (fromNotificationBookId != null) {

                    final CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(getApplicationContext(), fromNotificationBookId);
                    if (ixriTra != null) {
                        final CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = CollectionMediaDescriptorDatabase.Collections.query(this, ixriTra.getSourceCollectionId(), true);
                        if (collectionWithIxriTra != null) {
                            IxriTraUiEngine.getInstance().setCurrentCollection(LaunchPhotocardActivity.this, collectionWithIxriTra, false);
                            startActivity(new Intent(LaunchPhotocardActivity.this, BookEditActivity.class));
                        }
                    }

                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Lets the media picker select a whole group with one tap.
        MediaPickerActivity.supportTapGroupSelection(true);

        // Set before the async collection work so a later onResume cannot start the UI a second
        // time.
        isStartedUI = true;

        // Only onComplete does work: each prepared collection is pushed through
        // IMPUtils.updateStory; the other callbacks are empty.
        IxriTraUiEngine.getInstance().prepareCollections(this, true, new MvCollectionEngine.Callback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(List<MvCollection> collectionList) {
                try {
                    if (collectionList != null && collectionList.size() > 0) {
                        Log.i(TAG, "prepareCollections: onComplete: collectionList.size(): " + collectionList.size());

                        for (MvCollection collection : collectionList) {
                            // Each collection has its own try, so one failing update does not stop
                            // the rest of the loop.
                            try {
                                Log.i(TAG, "prepareCollections: onComplete: collection.getCollectionId(): " + collection.getCollectionId());
                                IMPUtils.updateStory(LaunchPhotocardActivity.this, collection.getCollectionId());
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Log.i(TAG, "prepareCollections: onComplete: there is no collections!");
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
            }

            @Override
            public void onStop() {

            }

            @Override
            public void onPause() {

            }

            @Override
            public void onResume() {

            }

            @Override
            public void onProgressUpdate(float progress) {
            }
        });

        // Brings the media picker's index up to date with the device media store.
        MediaPicker.INSTANCE.syncWithMediaStore(this);

        // Connects the engine to MediaPicker, so the engine's picker requests and result parsing
        // go through it.
        IxriTraUiEngine.getInstance().setAdapter(new IxriTraUiEngine.Adapter() {
            @Override
            public String[] getPathList(Intent result) {
                return MediaPicker.getPathList(result);
            }

            @Override
            public void startPickerBySingle(Activity context, int resultCode, int minCount, int maxCount, String filterMode) {
                MediaPicker.startPickerBySingle(context, resultCode, minCount, maxCount, filterMode);
            }
        });

        // The menu button opens the drawer from the start edge.
        getButtonMenu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: getButtonMenu");
                getDrawerMenu().openDrawer(Gravity.START);
            }
        });
        // The drafts button opens RecentProjectsActivity and logs the same event to both analytics
        // utilities.
        getButtonDrafts().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: getButtonDrafts");
                goBookListActivity();
                UserDataAnalyticsUtils.logEvent("tap_saved_books");
                AppsFlyerUtils.trackEvent(LaunchPhotocardActivity.this, "tap_saved_books");
            }
        });

        try {
            // Forwards analytics events raised inside the engine to both analytics utilities;
            // select-content events go to AppsFlyerUtils under the fixed name "select_contents".
            IxriTraUiEngine.getInstance().setUserDataAnalyticsAdapter(new IxriTraUiEngine.UserDataAnalyticsAdapter() {
                @Override
                public void logEvent(String eventName) {
                    Log.i(TAG, "logEvent: from IxriTraUiEngine: eventName: " + eventName);
                    UserDataAnalyticsUtils.logEvent(eventName);
                    AppsFlyerUtils.trackEvent(LaunchPhotocardActivity.this, eventName);
                }

                @Override
                public void logEvent(String eventName, String key, String value) {
                    Log.i(TAG, "logEvent: from IxriTraUiEngine: eventName: " + eventName + ", key: " + key + ", value: " + value);
                    UserDataAnalyticsUtils.logEvent(eventName, key, value);
                    AppsFlyerUtils.trackEvent(LaunchPhotocardActivity.this, eventName, key, value);
                }

                @Override
                public void logEventSelectContent(String key, String value) {
                    Log.i(TAG, "logEventSelectContent: from IxriTraUiEngine: eventName: " + key + ", itemName: " + value);
                    UserDataAnalyticsUtils.logEventSelectContent(key, value);
                    AppsFlyerUtils.trackEvent(LaunchPhotocardActivity.this, "select_contents", key, value);
                }
            });
        } catch (Exception e){
            e.printStackTrace();
        }

        try {
            // The power-connection job is scheduled only on API 26 and above; the completion job
            // is scheduled on every version. Each call has its own try so one failure leaves the
            // other scheduled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PowerConnectionJobService.scheduleJob(LaunchPhotocardActivity.this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            CompleteIxriTraJobService.scheduleJob(LaunchPhotocardActivity.this);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Creates both analytics singletons with this context before later code logs through them.
        UserDataAnalyticsUtils.getInstance(this);
        UserDataAnalyticsUtilsV2.getInstance(this);

        Log.i(TAG, "startUI: FLAVOR = production");
        try {
            WebView.setWebContentsDebuggingEnabled(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            WebView.setWebContentsDebuggingEnabled(false);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Loaded lazily, since showRatingDialog may already have assigned it.
        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(LaunchPhotocardActivity.this);
        try {
            // A default of true makes the ratio check run on first use; validateProductRatio
            // writes false afterwards, so it normally runs once per install.
            if (preferences.getBoolean("validate_product_ratio", true)) {
                validateProductRatio();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // The in-memory cart is emptied before the network chain; checkAndRestoreTheCart refills
        // it from the server later.
        clearShoppingCart();
        // Starts the startup chain: version check, markets, banners, categories, cart restore,
        // then incomplete orders and the last project.
        checkInternetAndInitApp();
        // Counts this launch toward the rating prompt and may show it.
        showRatingDialog();
        // True until the tips overlay is closed or finished, which writes false.
        boolean showGuide = preferences.getBoolean("show_guide_first_launch", true);
        Log.i(TAG, "closeAnimation: showGuide: " + showGuide);

        mTipsPagerAdapter = new TipsPagerAdapter(getSupportFragmentManager());
        getTipsPager().setAdapter(mTipsPagerAdapter);

        // In right-to-left layouts the dot strip is mirrored with scaleX -1 and the pager starts
        // at its last index, 4 for five pages, so moving forward goes toward index 0.
        if (isRTL) {
            getTabLayout().setScaleX(-1);
            getTipsPager().setCurrentItem(mTipsPagerAdapter.getCount() - 1);
        } else {
            getTabLayout().setScaleX(1);
            getTipsPager().setCurrentItem(0);
        }

        // setupWithViewPager builds one tab per adapter page, which the icon loop further down
        // relies on.
        getTabLayout().setupWithViewPager(getTipsPager(), true);
        getTipsPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The last page in reading order is 4 left-to-right or 0 right-to-left; there the
                // main button reads Start and Close is hidden.
                if (position == (isRTL ? 0 : 4)) {
                    getButtonStartTips().setText(getString(R.string.txt_start));
                    getButtonCloseTips().setVisibility(View.INVISIBLE);
                } else {
                    getButtonStartTips().setText(getString(R.string.txt_next));
                    getButtonCloseTips().setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Consumes every touch so the home screen underneath cannot be used while the tips overlay
        // is up; both close paths remove this listener.
        getFrmTipsPager().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        getButtonCloseTips().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close hides the overlay, resets it to its first page, leaves fullscreen and
                // stores false so the tips do not come back next launch.
                getFrmTipsPager().setOnTouchListener(null);
                getFrmTipsPager().setVisibility(View.GONE);
                getTipsPager().setCurrentItem(isRTL ? mTipsPagerAdapter.getCount() - 1 : 0);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                preferences.edit().putBoolean("show_guide_first_launch", false).apply();
            }
        });
        getButtonStartTips().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i(TAG, "onClick: getTipsPager().getCurrentItem(): " + getTipsPager().getCurrentItem());

                // On the last page Start closes the overlay the same way as Close and then starts
                // the help journey for the catalogue's display style.
                if (getTipsPager().getCurrentItem() == (isRTL ? 0 : 4)) {
                    getFrmTipsPager().setOnTouchListener(null);
                    getFrmTipsPager().setVisibility(View.GONE);
                    getTipsPager().setCurrentItem(isRTL ? mTipsPagerAdapter.getCount() - 1 : 0);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    preferences.edit().putBoolean("show_guide_first_launch", false).apply();
                    // The journey is started only when ProductUtils already holds categories;
                    // otherwise the catalogue load will start it later.
                    if (ProductUtils.getCategories() != null) {
                        if (ProductUtils.getHomePageDisplayStyle().equals("horizontal")) {
                            startHelpLaunch();
                        } else if (ProductUtils.getHomePageDisplayStyle().equals("vertical")) {
                            // The vertical style rebuilds the grid, which schedules
                            // startHelpLaunch(list) after the layout pass.
                            updateVerticalLayout();
                        }
                    }
                } else {
                    // Any other page moves one step in reading order: page 2 goes to 3
                    // left-to-right or to 1 right-to-left.
                    getTipsPager().setCurrentItem(isRTL ? getTipsPager().getCurrentItem() - 1 : getTipsPager().getCurrentItem() + 1, true);
                }
            }
        });

        Log.v("TabLayout", String.valueOf(getTabLayout().getTabCount()));
        // Tabs exist only after setupWithViewPager, so icons and custom views must be set after
        // it; each tab has its own try so one failure leaves the others styled.
        for (int i = 0; i < getTabLayout().getTabCount(); ++i) {
            try {
                TabLayout.Tab tab = getTabLayout().getTabAt(i);
                tab.setIcon(R.drawable.tab_selector);
                tab.setCustomView(R.layout.item_tab_layout_tutorial_launch);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Fullscreen is set only while the overlay is visible; every close path clears it.
        if (showGuide) {
            getFrmTipsPager().setVisibility(View.VISIBLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getFrmTipsPager().setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }


          // Copies the bundled "covers" assets into files/templates on a background thread named
          // COPY_ASSETS, so startup does not wait for the copy.
          ThreadFactory.post("COPY_ASSETS", new Runnable() {
                @Override
                public void run() {
                    File coverPath = new File(getFilesDir(), "templates");
                    TemplateUtil.copyAssetsDirToTargetDir(LaunchPhotocardActivity.this, "covers", coverPath.getAbsolutePath());

                }
            });

    }

    /**
     * Serves the five tips pages; a new fragment is built per position, carrying the layout
     * direction and page number.
     */
    private class TipsPagerAdapter extends FragmentStatePagerAdapter {

        public TipsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.i(TAG, "getItem: position: " + position);
            TipsSlideFragmentFirstLaunch tipsSlideFragment = new TipsSlideFragmentFirstLaunch();
            tipsSlideFragment.setRTL(isRTL);
            // The fragment gets the raw position; the page order shown depends on setRTL.
            tipsSlideFragment.setPageNumber(position);
            return tipsSlideFragment;
        }

        @Override
        public int getCount() {
            // Must equal TOTAL_NUMBER_OF_GUIDE_PAGE and match the index 4 used by the pager
            // listeners in startUI.
            return 5;
        }
    }
    /**
     * Sent as the request key by getCartProducts, getOrderList and getProductList(); the market,
     * category and static page requests set their key inline instead.
     */
    private static final String API_KEY = "YOUR_API_KEY";

    private void checkAndRestoreTheCart(boolean isCheckForIncompleteOrders) {
        // Rebuilds the cart after a restart by comparing the local cart file with the server. The
        // flag is true when called from getProductList(Market) and false after login, so only the
        // startup path moves on to the incomplete-order check.
        Log.i(TAG, "checkAndRestoreTheCart+");
        User user = OpenCartManager.getCurrentUser(LaunchPhotocardActivity.this);
        Log.i(TAG, "checkAndRestoreTheCart: currentUser = " + user);

        // Signed-out users have no server cart, so startup goes straight to the last-project
        // check.
        if (user == null) {
            hideProgressDialog();
            checkLastProject();
            return;
        }

        File myContextCacheDir = getFilesDir();
        // The cart file is "<email>_cart.json" in getFilesDir().
        final File cartJSONFile = new File(myContextCacheDir, user.getEmail() + "_cart.json");
        Log.i(TAG, "checkAndRestoreTheCart cart JSON exists = " + cartJSONFile.exists());

        SharedPreferences preferences = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // The current order id is stored under "<email>_current_order_id"; it reads 0 when absent
        // or after a market change or failed checkout.
        int order_id = preferences.getInt(user.getEmail() + "_current_order_id", 0);
        Log.i(TAG, "checkAndRestoreTheCart: currentOrderId = " + order_id);

        // The server is asked only when there is both a positive order id and a cart file;
        // otherwise only local crash recovery runs.
        if (order_id > 0 && cartJSONFile.exists()) {
            //check if an order is completed with the server
            showProgressDialog();
            // Cleared before the request so the restored cart is built from scratch and never
            // doubles up with older items.
            clearShoppingCart();
            GetCartProductsRequest request = new GetCartProductsRequest();
            request.setEmail(user.getEmail());
            request.setKey(API_KEY);
            request.setEnv("prod");
            request.setOrderId(order_id);
            OpenCartManagerV2.getInstance().getOpenCartInterface().getCartProducts(request).enqueue(new Callback<GetCartProductsResponse>() {
                @Override
                public void onResponse(Call<GetCartProductsResponse> call, Response<GetCartProductsResponse> response) {
                    Log.i(TAG, "checkAndRestoreTheCart: onResponse: " + response);
                    // The incomplete-order check starts before the body is read and keeps the
                    // progress dialog up, hiding it in its own callback; it also runs on an
                    // unsuccessful response.
                    if (isCheckForIncompleteOrders) {
                        checkForIncompleteOrders();
                    } else {
                        hideProgressDialog();
                    }
                    // An unsuccessful response ends here: no cart is restored and
                    // restoreCrashedProjects is skipped.
                    if (response.isSuccessful()) {
                        List<GetCartProductResult> results = response.body().getResults();
                        Log.i(TAG, "checkAndRestoreTheCart: results.size = " + results.size());
                        List<Integer> cartItemIds = new ArrayList<>();
                        boolean bookExpired = false;
                        boolean isOrderPlaced = false;
                        for (GetCartProductResult productResult :
                                results) {
                            Log.i(TAG, "checkAndRestoreTheCart: " +
                                    " bookId = " + productResult.getBookId() +
                                    " bookStatus = " + productResult.getBookStatus() +
                                    " bookCode = " + productResult.getBookCode() +
                                    " orderStatus = " + productResult.getOrderStatusId());
                            // Server cart item ids, later matched against the ids stored in the
                            // local file.
                            cartItemIds.add(productResult.getId());
                            // Any result with a book code from 100 up to 799 sets bookExpired, and
                            // any order status id above 1 sets isOrderPlaced. Results with codes
                            // 50 and 150 therefore give bookExpired true.
                            if (productResult.getBookCode() >= 100 && productResult.getBookCode() < 800) {
                                bookExpired = true;
                            }
                            if (productResult.getOrderStatusId() > 1) {
                                isOrderPlaced = true;
                            }
                        }
                        Log.i(TAG, "checkAndRestoreTheCart: cartExpired " + bookExpired);
                        Log.i(TAG, "checkAndRestoreTheCart: orderPaid " + isOrderPlaced);
                        Log.i(TAG, "checkAndRestoreTheCart: cartItemIds " + cartItemIds);

                        // A placed order marks every project in the cart file PAID and deletes the
                        // file, so it will not be restored again.
                        if (isOrderPlaced) {    // set projects to PAID
                            try (FileReader cartReader = new FileReader(cartJSONFile)) {
                                Gson gson = new Gson();
                                ShoppingCartItem[] shoppingCartItems = gson.fromJson(cartReader, ShoppingCartItem[].class);
                                if (shoppingCartItems != null) {
                                    for (ShoppingCartItem cartItem :
                                            shoppingCartItems) {
                                        PrintProject printProject = cartItem.getPrintProject();
                                        printProject.setState(PrintProject.State.PAID);
                                        PrintProjectDatabaseHelper.updateProject(printProject, LaunchPhotocardActivity.this);
                                    }
                                }
                                cartJSONFile.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // An expired cart puts its projects back to SAVED and deletes the file.
                        // When isOrderPlaced was also set, the file is already gone, opening it
                        // throws, the catch swallows it and the projects stay PAID.
                        if (bookExpired) {  // set projects to SAVED
                            try (FileReader cartReader = new FileReader(cartJSONFile)) {
                                Gson gson = new Gson();
                                ShoppingCartItem[] shoppingCartItems = gson.fromJson(cartReader, ShoppingCartItem[].class);
                                if (shoppingCartItems != null) {
                                    for (ShoppingCartItem cartItem :
                                            shoppingCartItems) {
                                        PrintProject printProject = cartItem.getPrintProject();
                                        printProject.setState(PrintProject.State.SAVED);
                                        PrintProjectDatabaseHelper.updateProject(printProject, LaunchPhotocardActivity.this);
                                    }
                                }
                                cartJSONFile.delete();
                                // Refreshes the saved project badge, since projects just returned
                                // to SAVED.
                                updateRecentProjectCount();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Only a cart that is neither paid nor expired is loaded back into memory.
                        if (!bookExpired && !isOrderPlaced) {
                            // load Shopping cart details
                            try (FileReader cartReader = new FileReader(cartJSONFile)) {
                                Gson gson = new Gson();
                                ShoppingCartItem[] shoppingCartItems = gson.fromJson(cartReader, ShoppingCartItem[].class);
                                if (shoppingCartItems != null) {
                                    Log.i(TAG, "checkAndRestoreTheCart: shoppingCartItems.length = " + shoppingCartItems.length);
                                    Log.i(TAG, "checkAndRestoreTheCart: cartItemIds.size = " + cartItemIds.size());
                                    // Items are restored only when the file and the server list
                                    // have the same count; 3 local items against 2 server ids
                                    // restores nothing and leaves the cart empty.
                                    if (shoppingCartItems.length == cartItemIds.size()) {
                                        StoryApplication myApp = getStoryApplication();
                                        // The restored order id goes back on the application so
                                        // checkout continues the same server order.
                                        myApp.setOrderId(order_id);
                                        for (ShoppingCartItem cartItem :
                                                shoppingCartItems) {
                                            Log.i(TAG, "checkAndRestoreTheCart: cartItem state = " + cartItem.getState() + " id = " + cartItem.getOcCartItem().getId());
                                            // Items that were neither completed nor reorders are
                                            // set to UPLOAD_PAUSED with the layout flag cleared,
                                            // so their upload starts again from the beginning.
                                            if (cartItem.getState() != ShoppingCartItem.State.UPLOADING_COMPLETED && cartItem.getState() != ShoppingCartItem.State.REORDER_ITEM) {
                                                cartItem.setState(ShoppingCartItem.State.UPLOAD_PAUSED);
                                                cartItem.setLayOutUploaded(false);
                                            }
                                            // An item is added only if the server still lists its
                                            // cart item id.
                                            if (cartItemIds.contains(cartItem.getOcCartItem().getId())) {
                                                myApp.getShoppingCartItems().add(cartItem);
                                            }
                                        }
                                    }
                                } else {
                                    Log.i(TAG, "checkAndRestoreTheCart: shoppingCartItems NULL");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            updateCartIcon();
                        }

                        // Runs after all three branches, so projects left in ADDED_TO_CART without
                        // a cart entry are released.
                        restoreCrashedProjects();

                    }
                }

                @Override
                public void onFailure(Call<GetCartProductsResponse> call, Throwable t) {
                    // A failed request only hides the dialog; neither the incomplete-order check
                    // nor checkLastProject follows.
                    Log.i(TAG, "checkAndRestoreTheCart: onFailure: error = " + t.getMessage());
                    hideProgressDialog();
                }
            });
        } else {
            // Restore the local crashed projects that are in ADDED_TO_CART_STATE
            restoreCrashedProjects();
            if (isCheckForIncompleteOrders) {
                // The dialog stays up until checkForIncompleteOrders gets its response.
                showProgressDialog();
                checkForIncompleteOrders();
            } else {
                hideProgressDialog();
            }
        }
    }

    /**
     * Mark locally saved projects that are in ADDED_TO_CART_STATE
     * but not in the cart as SAVED.
     */
    private void restoreCrashedProjects() {
        Log.i(TAG, "restoreCrashedProjects+");
        // Works on the in-memory cart, so it must run after any cart restore or it would release
        // projects that are about to be restored.
        List<ShoppingCartItem> shoppingCartItems = getStoryApplication().getShoppingCartItems();
        List<PrintProject> shoppingCartProjects = new ArrayList<>();
        for (ShoppingCartItem shoppingCartItem :
                shoppingCartItems) {
            shoppingCartProjects.add(shoppingCartItem.getPrintProject());
        }
        Log.i(TAG, "restoreCrashedProjects: shoppingCartProjects = " + shoppingCartProjects.size());
        List<PrintProject> addedToCartProjects = PrintProjectDatabaseHelper.getProjectsForState(LaunchPhotocardActivity.this, PrintProject.State.ADDED_TO_CART);

        Log.i(TAG, "restoreCrashedProjects: addedToCart projects = " + addedToCartProjects.size());
        // removeAll relies on PrintProject.equals matching database rows to cart projects.
        // Example: rows A and B in ADDED_TO_CART with only A in the cart leaves B, which is set
        // back to SAVED.
        addedToCartProjects.removeAll(shoppingCartProjects);
        Log.i(TAG, "restoreCrashedProjects: crashed projects = " + addedToCartProjects.size());
        for (PrintProject crashedProject :
                addedToCartProjects) {
            Log.i(TAG, "restoreCrashedProjects: --crashed project.id = " + crashedProject.getId());
            crashedProject.setState(PrintProject.State.SAVED);
            PrintProjectDatabaseHelper.updateProject(crashedProject, LaunchPhotocardActivity.this);
        }
        // The badge counts saved projects, so it is refreshed after the state changes.
        updateRecentProjectCount();
    }

    /**
     * Check if there are any items with backend payment status but are not sent to GPS yet.
     */
    private void checkForIncompleteOrders() {
        Log.i(TAG, "checkForIncompleteOrders+");
        User user = OpenCartManager.getCurrentUser(LaunchPhotocardActivity.this);
        // Signed-out users have no orders; startup continues with the last-project check.
        if (user == null) {
            hideProgressDialog();
            checkLastProject();
            return;
        }
        String email = user.getEmail();
        Log.i(TAG, "checkForIncompleteOrders: email = " + email);
        // All local projects are read only to be logged.
        List<PrintProject> allProjectsOnLocalDB = PrintProjectDatabaseHelper.getAllProjects(LaunchPhotocardActivity.this);
        for (PrintProject project :
                allProjectsOnLocalDB) {
            Log.i(TAG, "checkForIncompleteOrders: " + project);
        }
        // Maps order id to the book ids in that order that still need an upload.
        final Map<String, List<String>> incompleteOrders = new HashMap<>();  // order id and book ids

        GetOrderListRequest getOrderListRequest = new GetOrderListRequest();
        getOrderListRequest.setEmail(email);
        getOrderListRequest.setKey(API_KEY);

        OpenCartManagerV2.getInstance().getOpenCartInterface().getOrderList(getOrderListRequest).enqueue(new Callback<GetOrderListResponse>() {
            @Override
            public void onResponse(Call<GetOrderListResponse> call, Response<GetOrderListResponse> response) {
                Log.i(TAG, "checkForIncompleteOrders:onResponse: " + response);
                // Hidden at once because either the upload dialog or checkLastProject follows.
                hideProgressDialog();
                if (response.isSuccessful()) {
                    GetOrderListResponse rp = response.body();
                    if (rp != null) {
                        List<OrderListOrder> orders = rp.getOrders();
                        for (OrderListOrder order :
                                orders) {
                            // Rows without a book id are skipped. A row counts when payment status
                            // code is 1, book status code is below 100 and not 2; codes 1 and 5
                            // are collected, codes 1 and 2 are not.
                            if (order.getBookId() != null) {
                                Log.i(TAG, "checkForIncompleteOrders: [OrderId]: " + order.getOrderId() + " [BookId]: " + order.getBookId() + " [BookStatus]: " + order.getBookStatus() + " [paymentStatus]: " + order.getPaymentStatus());
                                if (order.getPaymentStatusCode() == 1 && order.getBookStatusCode() < 100 && order.getBookStatusCode() != 2) {
                                    // this book has paid but not sent to GPS yet
                                    List<String> bookIds = incompleteOrders.get(order.getOrderId());
                                    if (bookIds == null) {
                                        bookIds = new ArrayList<>();
                                        incompleteOrders.put(order.getOrderId(), bookIds);
                                    }
                                    bookIds.add(order.getBookId());
                                }
                            }
                        }
                    }
                }

                // Order ids are sorted by number (a shorter id is smaller) and then reversed, so
                // the order is descending: ["9", "10"] sorts to ["9", "10"] and reverses to
                // ["10", "9"].
                final List<String> orderList = new ArrayList<>(incompleteOrders.keySet());
                Collections.sort(orderList, (a, b) -> a.length() != b.length() ? Integer.compare(a.length(), b.length()) : a.compareTo(b));
                Collections.reverse(orderList);
                Log.i(TAG, "checkForIncompleteOrders: onResponse: orderList: " + orderList);

                // Nothing pending, including a failed or empty response, so startup goes on to the
                // last-project check.
                if (orderList.size() <= 0) {
                    checkLastProject();
                }

                // Orders are tried newest first; the first order whose books all exist locally
                // gets the upload dialog, and any others wait for a later launch.
                for (String orderId :
                        orderList) {
                    Log.i(TAG, "checkForIncompleteOrders:onResponse: failedOrder orderId = " + orderId);
                    boolean localOrderExists = false;
                    List<String> bookIds = incompleteOrders.get(orderId);
                    for (String bookId :
                            bookIds) {
                        Log.i(TAG, "--checkForIncompleteOrders:onResponse: failedOrder bookId = " + bookId);
                        // A single missing local project marks the order as not local and ends its
                        // scan; books X and Y with only X local give false.
                        PrintProject projectByGPSBookId = PrintProjectDatabaseHelper.getProjectByGPSBookId(getApplicationContext(), bookId);
                        if (projectByGPSBookId == null) {
                            localOrderExists = false;
                            break;
                        } else {
                            localOrderExists = true;
                        }
                    }
                    Log.i(TAG, "--checkForIncompleteOrders:onResponse: localOrderExists = " + localOrderExists);
                    if (localOrderExists) {
                        // Copied to an array because the intent extra is a String array.
                        final String[] books = new String[bookIds.size()];
                        bookIds.toArray(books);
                        Log.i(TAG, "checkForIncompleteOrdersV2:onResponse: to upload bookIds = " + bookIds);
                        FailedUploadDialog.DialogListener failedUploadDialogListener = new FailedUploadDialog.DialogListener() {
                            @Override
                            public void onUploadNowClicked() {
                                Log.i(TAG, "onUploadNowClicked+");
                                Intent intent = new Intent(LaunchPhotocardActivity.this, UploadActivity.class);
                                // UploadActivity gets the order id and book ids; a RESULT_OK
                                // return makes onActivityResult run checkLastProject.
                                intent.putExtra("orderId", orderId);
                                intent.putExtra("bookIds", books);
                                startActivityForResult(intent, REQUEST_CODE_UPLOAD);
                            }

                            @Override
                            public void onCancelClicked() {
                                Log.i(TAG, "onCancelClicked+");
                                // Declining the upload continues startup with the last-project
                                // check.
                                checkLastProject();
                            }
                        };
                        FailedUploadDialog failedUploadDialog = new FailedUploadDialog(LaunchPhotocardActivity.this, failedUploadDialogListener);
                        failedUploadDialog.show();
                        // Returns so that only one upload dialog is shown and checkLastProject
                        // does not also run now.
                        return;
                    }
                }
                // No qualifying order was offered, so startup goes on to the last-project check.
                if (orderList.size() > 0) {
                    checkLastProject();
                }
            }

            @Override
            public void onFailure(Call<GetOrderListResponse> call, Throwable t) {
                // A failed order query still lets startup continue.
                Log.i(TAG, "checkForIncompleteOrdersV2:onFailure: error = " + t.getMessage());
                hideProgressDialog();
                checkLastProject();
            }
        });
    }


    public void showProgressDialog() {
        // The dialog is built once, cannot be cancelled by back or an outside touch, and is
        // reused; errors from show are only logged.
        try {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(
                        LaunchPhotocardActivity.this,
                        R.style.aiBooksProgressDialogStyle);
                mProgressDialog.setMessage(getString(R.string.txt_please_wait___));
                mProgressDialog.setCancelable(false);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setIndeterminate(true);
            }
            mProgressDialog.show();
        } catch (Exception e) {
            Log.i(TAG, "showProgressDialog: error = " + e.getMessage());
        }
    }

    public void hideProgressDialog() {
        try {
            // Dismisses only a dialog that is showing, so extra hide calls are harmless.
            if (mProgressDialog != null && mProgressDialog.isShowing())
                mProgressDialog.dismiss();
        } catch (Exception e) {
            Log.i(TAG, "hideProgressDialog: error = " + e.getMessage());
        }
    }

    public void showProgressBar() {
        // The progress bar is looked up by an id declared in com.facebook.R, so the home layout
        // must use that id.
        ProgressBar progressBar = findViewById(com.facebook.R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        ProgressBar progressBar = findViewById(com.facebook.R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
    }

    public void clearShoppingCart() {
        // Resets the application's order id to 0, empties the in-memory cart and resets
        // GPSManager's log; the cart file and stored order id are left untouched.
        Log.i(TAG, "clearShoppingCart+");
        StoryApplication myApp = getStoryApplication();
        myApp.setOrderId(0);
        myApp.getShoppingCartItems().clear();
        GPSManager.getInstance().resetLog();
    }

    private void showRatingDialog() {
        // The rating overlay appears only when not disabled, from the second launch on, and after
        // at least 10 collection presses counted elsewhere.
        try {
            if (preferences == null) {
                preferences = PreferenceManager.getDefaultSharedPreferences(this);
            }
            boolean showRatingDialog = preferences.getBoolean("show_rating_dialog", true);
            // The stored launch count is written only while it is 2 or less, so it stays at 2:
            // first launch stores 1, second stores 2, and every later launch computes 3 without
            // storing it.
            int numberOfLaunching = preferences.getInt("num_of_launching", 0) + 1;
            if (numberOfLaunching <= 2) {
                preferences.edit().putInt("num_of_launching", numberOfLaunching).apply();
            }
            int numberOfPressingCollection = preferences.getInt("num_of_pressing_collection", 0);

            Log.i(TAG, "startUI: showRatingDialog: " + showRatingDialog + ", numberOfLaunching: " + numberOfLaunching + ", numberOfPressingCollection: " + numberOfPressingCollection);
            if (showRatingDialog && numberOfLaunching >= 2 && numberOfPressingCollection >= 10) {
                getFrmRatingDialog().setVisibility(View.VISIBLE);
                // Consumes touches so the home screen underneath cannot be used while the overlay
                // is up.
                getFrmRatingDialog().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                // Rate Now disables the prompt for good and opens the store listing; a device
                // without a store app only logs the ActivityNotFoundException.
                getButtonRatingDialogRateNow().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFrmRatingDialog().setVisibility(View.GONE);

                        preferences.edit().putBoolean("show_rating_dialog", false).apply();

                        String url = "market://details?id=" + getPackageName();
                        Log.i(TAG, "onClick: url: " + url);
                        try {
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
                        } catch (ActivityNotFoundException ex) {
                            Log.i(TAG, "onClick: error = " + ex.getMessage());
                        }

                    }
                });

                // No Thanks disables the prompt for good without opening anything.
                getButtonRatingDialogNoThankYou().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getFrmRatingDialog().setVisibility(View.GONE);
                        preferences.edit().putBoolean("show_rating_dialog", false).apply();
                    }
                });

                // Remind Me Later only hides the overlay, so the prompt returns on the next launch
                // that meets the conditions.
                getButtonRatingDialogRemindMeLater().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        getFrmRatingDialog().setVisibility(View.GONE);
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void getProductList() {
        // Ensures a cached catalogue exists, parses it into the screen, then fetches the catalogue
        // and replaces the cache only when the new content differs.
        Log.i(TAG, "getProductList+");
        File myContextCacheDir = getFilesDir();
        // On first run the bundled catalogue asset is copied in so loadJSONFromCache has a file to
        // read.
        if (!new File(myContextCacheDir, "prod_products.json").exists()) {
            copyJSONFromAssets();
        }
        // Also runs the category and product parsing, so cached content shows before the network
        // answers.
        final String initCachedString = loadJSONFromCache();

        OpenCartManagerV2 openCartManagerV2 = OpenCartManagerV2.getInstance();
        ListProductsRequest listProductsRequest = new ListProductsRequest();
        // Uses the class API key with version 2 and the device language, without a market id.
        listProductsRequest.setKey(API_KEY);
        listProductsRequest.setEnv("prod");
        listProductsRequest.setVersion(2);
        listProductsRequest.setLanguage(Locale.getDefault().getLanguage());
        openCartManagerV2.getOpenCartInterface().listProducts(listProductsRequest).enqueue(new Callback<ListProductsResponse>() {
            @Override
            public void onResponse(Call<ListProductsResponse> call, Response<ListProductsResponse> response) {
                Log.i(TAG, "getProductList:onResponse: " + response);
                if (response.isSuccessful()) {
                    ListProductsResponse rp = response.body();
                    if (rp != null) {
                        String jsonString = new Gson().toJson(rp);
                        // Both strings come from Gson.toJson of a parsed response, so equal
                        // strings mean an unchanged catalogue and nothing is rewritten.
                        if (initCachedString == null || !initCachedString.equals(jsonString)) {
                            // Write the json string to cache
                            saveJSONToCache(jsonString);
                            // Only the products are reloaded here; categories keep their cached
                            // version until the next cache load.
                            loadProductsFromJSON(rp);
                        } else {
                            Log.i(TAG, "getProductList:onResponse: [No changes found]");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<ListProductsResponse> call, Throwable t) {
                Log.i(TAG, "getProductList:onFailure: " + t.getMessage());
            }
        });

    }

    private String loadJSONFromCache() {
        // Reads the cached catalogue, parses categories and products into the screen, and returns
        // the catalogue serialized again, or null after any failure such as a missing file, bad
        // JSON or an error while building the layouts.
        Log.i(TAG, "loadJSONFromCache+");

        String json = null;

        try {
            Gson gson = new Gson();
            File file = new File(getFilesDir(), "prod_products.json");
            FileReader fileReader = new FileReader(file);
            ListProductsResponse response;
            try {
                response = gson.fromJson(fileReader, ListProductsResponse.class);
            } finally {
                fileReader.close();
            }

            // These build views, so the method must run on the main thread.
            loadcategoriesFromJSON(response);
            loadProductsFromJSON(response);

            // Serialized again so callers compare strings produced by the same Gson output.
            json = gson.toJson(response);

        } catch (Exception ex) {
            Log.i(TAG, "loadJSONFromCache: ex = " + ex.getMessage());
            Log.i(TAG, "loadJSONFromCache-");
        }

        return json;
    }

    private void saveJSONToCache(String json) {
        // Overwrites the whole cache file; an IOException is only printed, leaving the old or a
        // partial file.
        Log.i(TAG, "saveJSONToCache+");
        try {
            File file = new File(getFilesDir(), "prod_products.json");
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write(json);
            fileWriter.flush();
            fileWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "saveJSONToCache-");
    }

    private void copyJSONFromAssets() {
        // Copies the bundled catalogue into the cache the first time getProductList runs.
        Log.i(TAG, "copyJSONFromAssets+");
        String json = null;
        try {
            InputStream is = getAssets().open("prod_products.json");
            // The buffer is sized from available(), and the whole asset is read in one call, then
            // decoded as UTF-8.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
            saveJSONToCache(json);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "copyJSONFromAssets-");
    }

    /*******************************************************************************

     Functions used to parse the product catalogue

     *******************************************************************************/

    private synchronized void loadcategoriesFromJSON(ListProductsResponse response) {

        // Splits the catalogue's visible categories into top sellers and others, stores shared
        // settings in ProductUtils, and builds both category layouts. It is synchronized on this
        // activity, as is loadProductsFromJSON.
        Log.i(TAG, "loadcategoriesFromJSON+");

        // The same ProductUtils settings are written by loadProductsFromJSON, so either method can
        // run first.
        ProductUtils.setBaseURL(response.getBaseUrl());
        ProductUtils.setCurrency(response.getCurrency());
        ProductUtils.setPricesIncludeTax(response.getPricesIncludeTax());
        ProductUtils.setPayInStore(response.isPayInStore());
        ProductUtils.setHomePageDisplayStyle(response.getHomePageDisplayStyle());


        List<Category> allCategories = new ArrayList<>();

        // Cleared first so repeated loads do not duplicate categories.
        topSellers.clear();
        others.clear();

        for (Category category : response.getCategories()) {
            Log.i(TAG, "loadcategoriesFromJSON: category = " + category.getName()
                    + " thumbnail = " + category.getThumbnail()
                    + " hidden = " + category.isHidden()
            );

            // Hidden categories are dropped; the others go to one of two lists. A as top seller, B
            // hidden and C gives allCategories [A, C], topSellers [A] and others [C].
            if (!category.isHidden()) {
                allCategories.add(category);
                if (category.getTopSeller()) {
                    topSellers.add(category);
                } else {
                    others.add(category);
                }
            }
        }

        ProductUtils.setCategories(allCategories);

        // Headings are stored before updateTitles and the layouts, which read them.
        titles = response.getTitles();

        updateTitles();

        Log.i(TAG, "loadcategoriesFromJSON: allCategories.size = " + allCategories.size());
        Log.i(TAG, "loadcategoriesFromJSON: topSellers.size = " + topSellers.size());
        Log.i(TAG, "loadcategoriesFromJSON: others.size = " + others.size());

        final ConstraintLayout frmCategoriesHorizontal = findViewById(R.id.frm_categories_horizontal);
        final ConstraintLayout frmCategoriesVertical = findViewById(R.id.frm_categories_vertical);
        final SwitchCompat switchLayout = findViewById(R.id.switch_layout);

        // The layout switch is hidden, but its listener below stays wired.
        switchLayout.setVisibility(View.GONE);

        // "vertical" shows the grid and hides the banner frame, since the grid has its own banner
        // row; any other style shows the horizontal pagers.
        if (ProductUtils.getHomePageDisplayStyle().equals("vertical")) {
            frmCategoriesHorizontal.setVisibility(View.GONE);
            frmCategoriesVertical.setVisibility(View.VISIBLE);
            getFrameBanners().setVisibility(View.GONE);
            switchLayout.setChecked(true);
        } else {
            frmCategoriesHorizontal.setVisibility(View.VISIBLE);
            frmCategoriesVertical.setVisibility(View.GONE);
            switchLayout.setChecked(false);
        }

        // Both layouts are built whichever one is visible, so switching needs no rebuild; each
        // call schedules its own help journey.
        updateVerticalLayout();
        updateHorizontalLayout();

        switchLayout.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(TAG, "onCheckedChanged: vertical layout = " + isChecked);
                if (isChecked) {
                    frmCategoriesHorizontal.setVisibility(View.GONE);
                    frmCategoriesVertical.setVisibility(View.VISIBLE);
                    getFrameBanners().setVisibility(View.GONE);
                    updateVerticalLayout();
                } else {
                    frmCategoriesHorizontal.setVisibility(View.VISIBLE);
                    frmCategoriesVertical.setVisibility(View.GONE);

                    // In horizontal mode the banner frame shows only when saved banners exist.
                    List<Banner> banners = OpenCartManager.getBanners(getApplicationContext());

                    if (banners.isEmpty()) {
                        getFrameBanners().setVisibility(View.GONE);
                    } else {
                        getFrameBanners().setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        Log.i(TAG, "loadcategoriesFromJSON-");
    }

    private synchronized void loadProductsFromJSON(ListProductsResponse response) {

        // Indexes every product by id and by SKU in ProductUtils for deep links, banners and
        // editors.
        Log.i(TAG, "loadProductsFromJSON+");

        ProductUtils.setBaseURL(response.getBaseUrl());
        ProductUtils.setCurrency(response.getCurrency());
        ProductUtils.setPricesIncludeTax(response.getPricesIncludeTax());
        ProductUtils.setPayInStore(response.isPayInStore());
        ProductUtils.setHomePageDisplayStyle(response.getHomePageDisplayStyle());

        // Cleared first so products removed from the catalogue disappear from both maps.
        ProductUtils.getProductMap().clear();
        ProductUtils.getProductSkuMap().clear();

        List<Product> products = response.getProducts();
        if (products != null) {
            // Collects asset paths keyed by source name, with the catalogue base URL put in front;
            // base "B/" and source "o.png" give "B/o.png". A source shared by two products keeps a
            // single entry.
            Map<String, String> assetMap = new HashMap<>();
            for (Product product : products) {

                Log.i(TAG, "loadProductsFromJSON: product id = " + product.getId()
                        + " name = " + product.getName()
                );

                // A later product with the same id or SKU replaces the earlier one in the map.
                ProductUtils.getProductMap().put(product.getId(), product);

                ProductUtils.getProductSkuMap().put(product.getSku(), product);

                List<Attribute> attributes = product.getAttributes();
                if (attributes != null) {
                    for (Attribute attribute : attributes) {
                        // Logging is wrapped so one bad attribute cannot stop the catalogue load.
                        try {
                            Log.i(TAG, "-loadProductsFromJSON: attribute name = " + attribute.getName()
                                    + " thumbnail = " + attribute.getThumbnail()
                            );
                        } catch (
                                Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }

                List<Overlay> overlays = product.getOverlays();
                if (overlays != null) {
                    for (Overlay overlay : overlays) {
                        Log.i(TAG, "-loadProductsFromJSON: overlay name = " + overlay.getName());
                        List<Asset> assets = overlay.getAssets();
                        for (Asset asset : assets) {
                            Log.i(TAG, "--loadProductsFromJSON: asset type = " + asset.getType()
                                    + " source = " + asset.getSource()
                            );
                            assetMap.put(asset.getSource(), response.getBaseUrl() + asset.getSource());
                        }
                    }
                }

                List<Preview> previews = product.getPreview();
                if (previews != null) {
                    for (Preview preview : previews) {
                        Log.i(TAG, "-loadProductsFromJSON: preview type = " + preview.getType()
                                + " source = " + preview.getSource()
                        );
                        assetMap.put(preview.getSource(), response.getBaseUrl() + preview.getSource());

                        // Portrait and landscape previews are optional and added only when
                        // present.
                        if(preview.getPortrait() != null) {
                            Log.i(TAG, "-loadProductsFromJSON: preview potrait source = " + preview.getPortrait().getSource()
                            );
                            assetMap.put(preview.getPortrait().getSource(), response.getBaseUrl() + preview.getPortrait().getSource());
                        }


                        if(preview.getLandscape() != null) {
                            Log.i(TAG, "-loadProductsFromJSON: preview landscape source = " + preview.getLandscape().getSource()
                            );
                            assetMap.put(preview.getLandscape().getSource(), response.getBaseUrl() + preview.getLandscape().getSource());
                        }

                        if(preview.getAssets() != null) {
                            for (PreviewAsset previewAsset : preview.getAssets()) {
                                Log.i(TAG, "-loadProductsFromJSON: preview asset type = " + previewAsset.getType()
                                        + " source = " + previewAsset.getName());

                                assetMap.put(previewAsset.getName(), response.getBaseUrl() + previewAsset.getName());
                            }
                        }

                    }
                }


            }

        }

        Log.i(TAG, "loadProductsFromJSON-");

    }

    private void updateVerticalLayout() {
        final List<Category> allCategories = new ArrayList<>();
        // Builds one flat list for the grid: optional banner heading, banner row, title1 heading,
        // top sellers, title2 heading, then others. With 2 banners, all headings, 3 top sellers
        // and 4 others that is 11 rows.
        if (banners.size() > 0) {
            if (titles != null && titles.getBannerTitle() != null) {
                Category category = new Category();
                category.setName(titles.getBannerTitle());
                // Grid type 0 marks a heading row and grid type 3 the banner row, as
                // startHelpLaunch(list) also expects.
                category.setGridType(0);
                allCategories.add(category);
            }
            Category category = new Category();
            category.setBanners(banners);
            category.setGridType(3);
            allCategories.add(category);
        }

        if (titles != null && titles.getTitle1() != null) {
            Category category = new Category();
            category.setName(titles.getTitle1());
            category.setGridType(0);
            allCategories.add(category);
        }

        allCategories.addAll(topSellers);

        if (titles != null && titles.getTitle2() != null) {
            Category category = new Category();
            category.setName(titles.getTitle2());
            category.setGridType(0);
            allCategories.add(category);
        }

        allCategories.addAll(others);

        // A new adapter is built on every call and replaces the previous one.
        final CategoryAdapterV2 categoryAdapterV2 = new CategoryAdapterV2(this);
        categoryAdapterV2.setCategories(allCategories);
        categoryAdapterV2.setOnItemClickListener(new CategoryAdapterV2.OnItemClickListener() {
            @Override
            public void onItemClicked(int position, Category category) {
                Log.i(TAG, "onItemClicked: category = " + category.getName());
                Log.i(TAG, "onItemClicked: products = " + category.getProducts().size());

                UserDataAnalyticsUtilsV2.logSelectItemEvent(category.getName());

                AppsFlyerUtilsV2.trackSelectCategoryEvent(LaunchPhotocardActivity.this, category.getName());

                goToProductSelectionPage(category);
            }
        });
        categoryAdapterV2.setBannerClickListener(new BannerSwipeAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(View view, int position) {

                Log.i(TAG, "onItemClicked:");
                try {
                    // Indexes into the banners field as it is at tap time; an out-of-range
                    // position is caught and logged.
                    Banner banner = banners.get(position);
                    onBannerClicked(banner);
                } catch (Exception ex) {
                    Log.i(TAG, "onItemClicked: " + ex.getMessage());
                }

            }
        });


        RecyclerView rvAllCategoriesGrid = findViewById(R.id.rvAllCategoriesGrid);
        rvAllCategoriesGrid.setHasFixedSize(true);
        rvAllCategoriesGrid.setAdapter(categoryAdapterV2);
        // The layout manager comes from the adapter, so span sizes for headings, banners and
        // categories follow the grid types.
        rvAllCategoriesGrid.setLayoutManager(categoryAdapterV2.createLayoutManager(this));

        // Schedules the vertical help journey on this exact list, after a delay so the rows are
        // laid out.
        startHelpLaunch(allCategories);
    }

    private void updateHorizontalLayout() {
        // The RecyclerView adapters are built and then hidden; the visible horizontal rows are the
        // two ViewPagers. All four click listeners do the same thing.
        CategoryAdapter topSellersAdapter = new CategoryAdapter(this, true);
        topSellersAdapter.setCategories(topSellers);
        topSellersAdapter.setOnItemClickListener(new CategoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int position, Category category) {
                Log.i(TAG, "onItemClicked: category = " + category.getName());
                Log.i(TAG, "onItemClicked: products = " + category.getProducts().size());

                UserDataAnalyticsUtilsV2.logSelectItemEvent(category.getName());

                AppsFlyerUtilsV2.trackSelectCategoryEvent(LaunchPhotocardActivity.this, category.getName());

                goToProductSelectionPage(category);
            }
        });
        RecyclerView rvTopSellers = findViewById(R.id.rvTopSellers);
        rvTopSellers.setAdapter(topSellersAdapter);
        rvTopSellers.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        rvTopSellers.setVisibility(View.GONE);

        CategorySwipeAdapter topSellersSwipeAdapter = new CategorySwipeAdapter(this, topSellers);
        topSellersSwipeAdapter.setOnItemClickListener(new CategorySwipeAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int position, Category category) {
                Log.i(TAG, "onItemClicked: category = " + category.getName());
                Log.i(TAG, "onItemClicked: products = " + category.getProducts().size());

                UserDataAnalyticsUtilsV2.logSelectItemEvent(category.getName());

                AppsFlyerUtilsV2.trackSelectCategoryEvent(LaunchPhotocardActivity.this, category.getName());

                goToProductSelectionPage(category);
            }
        });
        ViewPager vpTopSellers = findViewById(R.id.vpTopSellers);
        vpTopSellers.setAdapter(topSellersSwipeAdapter);

        CategoryAdapter othersAdapter = new CategoryAdapter(this, true);
        othersAdapter.setCategories(others);
        othersAdapter.setOnItemClickListener(new CategoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int position, Category category) {
                Log.i(TAG, "onItemClicked: category = " + category.getName());
                Log.i(TAG, "onItemClicked: products = " + category.getProducts().size());

                UserDataAnalyticsUtilsV2.logSelectItemEvent(category.getName());

                AppsFlyerUtilsV2.trackSelectCategoryEvent(LaunchPhotocardActivity.this, category.getName());

                goToProductSelectionPage(category);
            }
        });
        RecyclerView rvOthers = findViewById(R.id.rvOthers);
        rvOthers.setAdapter(othersAdapter);
        rvOthers.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));

        rvOthers.setVisibility(View.GONE);

        CategorySwipeAdapter othersSwipeAdapter = new CategorySwipeAdapter(this, others);
        othersSwipeAdapter.setOnItemClickListener(new CategorySwipeAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int position, Category category) {
                Log.i(TAG, "onItemClicked: category = " + category.getName());
                Log.i(TAG, "onItemClicked: products = " + category.getProducts().size());

                UserDataAnalyticsUtilsV2.logSelectItemEvent(category.getName());

                AppsFlyerUtilsV2.trackSelectCategoryEvent(LaunchPhotocardActivity.this, category.getName());

                goToProductSelectionPage(category);
            }
        });

        final ViewPager vpOthers = findViewById(R.id.vpOthers);
        vpOthers.setAdapter(othersSwipeAdapter);

        // Schedules the horizontal help journey; it runs only when the style is "horizontal".
        startHelpLaunch();
    }

    private void updateTitles() {

        // A missing heading hides its label and shows a spacer in its place; with titles null
        // nothing changes.
        if (titles != null) {
            View viewBannerTopMargin = findViewById(R.id.view_banner_top_margin);
            View viewTopSellersTopMargin = findViewById(R.id.view_top_sellers_top_margin);
            View viewOthersTopMargin = findViewById(R.id.view_others_top_margin);
            final TextView txtNewOffers = findViewById(R.id.txt_new_offers);
            final TextView txtTopSellers = findViewById(R.id.txt_top_sellers);
            final TextView txtYouMightAlsoLike = findViewById(R.id.txt_you_might_also_like);
            Log.i(TAG, "updateTitles: bannerTitle = " + titles.getBannerTitle());
            Log.i(TAG, "updateTitles: title1 = " + titles.getTitle1());
            Log.i(TAG, "updateTitles: title2 = " + titles.getTitle2());
            if (titles.getBannerTitle() != null) {
                txtNewOffers.setText(titles.getBannerTitle());
            } else {
                txtNewOffers.setVisibility(View.GONE);
                viewBannerTopMargin.setVisibility(View.VISIBLE);
            }
            if (titles.getTitle1() != null) {
                txtTopSellers.setText(titles.getTitle1());
            } else {
                txtTopSellers.setVisibility(View.GONE);
                viewTopSellersTopMargin.setVisibility(View.VISIBLE);
            }

            if (titles.getTitle2() != null) {
                txtYouMightAlsoLike.setText(titles.getTitle2());
            } else {
                txtYouMightAlsoLike.setVisibility(View.GONE);
                viewOthersTopMargin.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the given banners in the promotion list and the banner pager.
     *
     * @param banners the banners to show
     */
    private void updateBanner(final List<Banner> banners) {

        // Both the hidden promotion list and the visible banner pager are refreshed here.
        Log.i(TAG, "updateBanner: banners.size = " + banners.size());

        // Stored for the vertical grid, which reads this list to build its banner row and resolve
        // taps.
        this.banners = banners;

        // The promotion list is created once and kept hidden; banners are shown through the pager
        // below.
        if (promotionAdapter == null) {
            promotionAdapter = new PromotionAdapter(this);
            promotionAdapter.setOnItemClickListener(new PromotionAdapter.OnItemClickListener() {
                @Override
                public void OnPromotionItemClick(View view, int position) {
                    Log.i(TAG, "OnPromotionItemClick:");
                    Banner banner = promotionAdapter.getBanners().get(position);
                    onBannerClicked(banner);
                }
            });
            getRecyclerViewPromotion().setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
            getRecyclerViewPromotion().setLayoutManager(linearLayoutManager);
            getRecyclerViewPromotion().setAdapter(promotionAdapter);
            getRecyclerViewPromotion().setVisibility(View.GONE);
        }

        promotionAdapter.setBanners(banners);
        promotionAdapter.notifyDataSetChanged();

        // A new pager adapter is built on every call with the given list.
        final BannerSwipeAdapter adapter = new BannerSwipeAdapter(this, banners);
        adapter.setOnItemClickListener(new BannerSwipeAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(View view, int position) {

                Log.i(TAG, "onItemClicked:");

                Banner banner = adapter.getBanners().get(position);
                onBannerClicked(banner);

            }
        });
        getViewPagerBanners().setAdapter(adapter);
        // The vertical style hides the frame because banners appear as a grid row; an empty list
        // also hides it.
        if (ProductUtils.getHomePageDisplayStyle().equals("vertical")) {
            getFrameBanners().setVisibility(View.GONE);
        } else if (banners.isEmpty()) {
            getFrameBanners().setVisibility(View.GONE);
        } else {
            getFrameBanners().setVisibility(View.VISIBLE);
        }

        final SwitchCompat switchBanners = findViewById(R.id.switch_banners);
        switchBanners.setVisibility(View.GONE);

        // The hidden banner switch reloads saved banners when on or shows none when off, calling
        // this method again.
        switchBanners.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(TAG, "onCheckedChanged: Banners = " + isChecked);
                if (isChecked) {
                    List<Banner> banners = OpenCartManager.getBanners(getApplicationContext());
                    updateBanner(banners);
                } else {
                    updateBanner(new ArrayList<Banner>());
                }
            }
        });
    }
    /**
     * Passed to PhotoPickerActivity only as the "request_code" extra, not with
     * startActivityForResult.
     */
    private static final int REQUEST_CODE_PHOTO_PICKER_PHOTO_BOOK = 1001;
    private static final int REQUEST_CODE_PHOTO_PICKER_CALENDAR = 1002;
    /**
     * Banner links with this scheme are handled inside the app by onBannerClicked.
     */
    private static final String STR_PROTOCOL_PBAI = "pbai";

    private void loadPromoBanners(final Market market) {
        Log.i(TAG, "loadPromoBanners+");

        // Saved banners show at once, then the server copy for this market and the device language
        // replaces and re-saves them.
        final List<Banner> banners = OpenCartManager.getBanners(this.getApplicationContext());
        updateBanner(banners);

        OpenCartManagerV2.getInstance().getOpenCartInterface().getBanners(Locale.getDefault().getLanguage(), market.getMarketId()).enqueue(new Callback<BannerResponse>() {
            @Override
            public void onResponse(Call<BannerResponse> response, Response<BannerResponse> retrofitResponse) {
                Log.i(TAG, "loadPromoBanners:onResponse: " + retrofitResponse);
                if(retrofitResponse.isSuccessful()){
                    BannerResponse bannerResponse = retrofitResponse.body();
                    // An empty body keeps the saved banners on screen.
                    if(bannerResponse!=null) {
                        List<Banner> banners = bannerResponse.getBanner();
                        updateBanner(banners);
                        OpenCartManager.saveBanners(LaunchPhotocardActivity.this.getApplicationContext(), banners);
                    }
                }
                // Success or not, the chain continues to the category and product load for this
                // market.
                getProductList(market);
            }

            @Override
            public void onFailure(Call<BannerResponse> call, Throwable t) {
                Log.i(TAG, "loadPromoBanners:onFailure: " + t.getMessage());
                getProductList(market);
            }
        });
    }

    private void onBannerClicked(Banner banner) {
        // A "pbai" link opens a product by SKU or else a category by slug, and can also open the
        // referral screen; http and https links open in a Custom Tab; any other scheme is ignored.
        String link = banner.getLink();
        Log.i(TAG, "onBannerClicked: link = " + link);

        Uri uri = Uri.parse(link);
        String protocol = uri.getScheme();
        Log.i(TAG, "onBannerClicked: protocol = " + protocol);
        if(protocol!=null && protocol.equals(STR_PROTOCOL_PBAI)){
            String productSKU = uri.getQueryParameter("sku");
            String discountedPrice = uri.getQueryParameter("price");
            String promoCode = uri.getQueryParameter("promoCode");
            String categorySlug = uri.getQueryParameter("category");
            Log.i(TAG, "onBannerClicked: productSKU = " + productSKU);
            Log.i(TAG, "onBannerClicked: discountedPrice = " + discountedPrice);
            Log.i(TAG, "onBannerClicked: promoCode = " + promoCode);
            Log.i(TAG, "onBannerClicked: category = " + categorySlug);

            Product product = ProductUtils.getProductSkuMap().get(productSKU);
            if(product!=null){
                getStoryApplication().setSelectedProduct(product);
                Intent intent = new Intent(this, ProductInfoActivity.class);
                intent.putExtra("promoPrice", discountedPrice);
                intent.putExtra("promoCode", promoCode);
                startActivity(intent);
            }
            else{
                Category category = ProductUtils.getCategoryForSlug(categorySlug);
                if(category!=null) {
                    goToProductSelectionPage(category);
                }
            }

            // Checked independently of the product and category, so one link can open both a
            // product page and the referral screen.
            String view = uri.getQueryParameter("view");
            Log.i(TAG, "onBannerClicked: view = " + view);
            if(view!=null){
                switch (view){
                    case "referral":
                        goReferActivity();
                        break;
                }
            }
        }
        else if(protocol!=null && protocol.startsWith("http")){
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setColorScheme(CustomTabsIntent.COLOR_SCHEME_LIGHT);
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(this, uri);
        }
    }

    protected void goToPhotoPicker(Product product, Price price) {
        Log.i(TAG, "goToPhotoPicker: ");
        ((StoryApplication)getApplication()).setSelectedProduct(product);

        // Photo book products send the photo book code; every other product sends the calendar
        // code.
        int request = ProductUtils.isIxriTra(product) ? REQUEST_CODE_PHOTO_PICKER_PHOTO_BOOK : REQUEST_CODE_PHOTO_PICKER_CALENDAR;

        int minSelection = product.getSpecifications().getMin().getPhotos();
        int maxSelection = product.getSpecifications().getMax().getPhotos();
        Log.i(TAG, "goToPhotoPicker: minPhotos = " + minSelection + " maxPhotos = " + maxSelection);

        try {
            Intent intent = new Intent(this, PhotoPickerActivity.class);
            intent.putExtra("request_code", request);
            // Print width and height in millimetres are rounded to whole numbers before being
            // passed.
            intent.putExtra("print_width", Math.round(ProductUtils.getTargetWidthMMForProduct(product)));
            intent.putExtra("print_height", Math.round(ProductUtils.getTargetHeightMMForProduct(product)));
            intent.putExtra("print_dpi", product.getSpecifications().getBase().getDpi());
            intent.putExtra("min_selection", minSelection);
            intent.putExtra("max_selection", maxSelection);
            startActivity(intent);
        }catch (Exception e){
            Log.i(TAG, "onClick: exception = " + e.getMessage());
        }
    }



    //_______________________________________________________________________________________________
    //
    // LIFECYCLE
    //_______________________________________________________________________________________________

    @Override
    protected void onStart() {
        // The drawer is refreshed on every start so it shows the sign-in state after returning
        // from login or account screens.
        super.onStart();

        updateNavigationDrawer();
    }

    //_______________________________________________________________________________________________
    //
    // GETTER
    //_______________________________________________________________________________________________

    public RecyclerView getRecyclerViewPromotion() {
        // Each view getter reads its weak reference and calls findViewById again only when the
        // reference is unset or cleared.
        if (rvPromotion == null || rvPromotion.get() == null) {
            rvPromotion = new WeakReference<RecyclerView>((RecyclerView) findViewById(R.id.rvPromotion));
        }
        return rvPromotion.get();
    }

    public ViewPager getViewPagerBanners(){
        if (vpBanners == null || vpBanners.get() == null) {
            vpBanners = new WeakReference<>((ViewPager)findViewById(R.id.vpBanners));
        }
        return vpBanners.get();
    }

    public ConstraintLayout getFrameBanners() {
        if (frmBanners == null || frmBanners.get() == null) {
            frmBanners = new WeakReference<ConstraintLayout>((ConstraintLayout) findViewById(R.id.frm_banners));
        }
        return frmBanners.get();
    }

    public LinearLayout getFrameNoInternet() {
        if (frmNoInternet == null || frmNoInternet.get() == null) {
            frmNoInternet = new WeakReference<LinearLayout>((LinearLayout) this.findViewById(R.id.frm_no_internet));
        }
        return frmNoInternet.get();
    }

    public LinearLayout getFrameError() {
        if (frmError == null || frmError.get() == null) {
            frmError = new WeakReference<LinearLayout>((LinearLayout) this.findViewById(R.id.frm_error));
        }
        return frmError.get();
    }

    public TextView getTextNewOffers(){
        if(txtNewOffers == null || txtNewOffers.get() == null){
            txtNewOffers = new WeakReference<TextView>((TextView)this.findViewById(R.id.txt_new_offers));
        }
        return txtNewOffers.get();
    }

    public ImageView getButtonDrafts() {
        if (ivActionbarDrafts == null || ivActionbarDrafts.get() == null){
            // The drafts button, used by the drafts click listener and as the target of the drafts
            // help spotlight.
            ivActionbarDrafts = new WeakReference<ImageView>((ImageView)findViewById(R.id.ivActionbarDrafts));
        }
        return ivActionbarDrafts.get();
    }

    //_______________________________________________________________________________________________
    //
    // NAVIGATION
    //_______________________________________________________________________________________________

    private void goCollectionListActivity(){
        Log.i(TAG, "goCollectionListActivity: ");
        Intent intent = new Intent(this, CollectionListActivity.class);
        // The year book flag is always false from this screen.
        intent.putExtra("key.year.book", false);
        startActivity(intent);
    }

    private void goBookListActivity() {
        Log.i(TAG, "goBookListActivity: ");
        // Opens the saved projects list, from the drafts button and from the continue-editing
        // dialog.
        Intent intent = new Intent(this, RecentProjectsActivity.class);
        startActivity(intent);
    }

    //_______________________________________________________________________________________________
    //
    // NAVIGATION DRAWER
    //_______________________________________________________________________________________________

    private void updateNavigationDrawer() {
        // Switches the drawer between signed-out and signed-in states and writes the version
        // label.
        Log.i(TAG, "updateNavigationDrawer+");

        User currentUser = OpenCartManager.getCurrentUser(this);
        Log.i(TAG, "updateNavigationDrawer: currentUser = " + currentUser);

        // The label is formatted as "<app name> v<version>".
        getTvVersionName().setText(String.format("%s v%s", getString(R.string.txt_app_name), "3.7.45"));

        if(currentUser==null){
            // Signed out: account, logout, orders, invite, feedback and share rows are hidden, and
            // the login row shows the login text and icon.
            getButtonAccountSettings().setVisibility(View.GONE);
            getButtonLogout().setVisibility(View.GONE);
            getFrmYourOrder().setVisibility(View.GONE);
            getFrmSupport().setVisibility(View.VISIBLE);
            getFrmInviteFriends().setVisibility(View.GONE);
            getFrmFeedback().setVisibility(View.GONE);
            getFrmShareToFacebook().setVisibility(View.GONE);

            getFrmLogout().setVisibility(View.VISIBLE);
            getTvSignIn().setText("");
            getTvSignIn().setText(getString(R.string.txt_it_s_good_to_see_you_));
            getTvHello().setText(getString(R.string.txt_hello_there_));
            getTvLogout().setText(getString(R.string.txt_login));
            getIvLogout().setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_login));
        }
        else{
            // Signed in: the account rows show and the login row is hidden; the greeting uses the
            // user's display name.
            getButtonAccountSettings().setVisibility(View.VISIBLE);
            getButtonLogout().setVisibility(View.VISIBLE);
            getFrmYourOrder().setVisibility(View.VISIBLE);
            getFrmSupport().setVisibility(View.VISIBLE);
            getFrmInviteFriends().setVisibility(View.VISIBLE);
            getFrmFeedback().setVisibility(View.VISIBLE);
            getFrmShareToFacebook().setVisibility(View.VISIBLE);

            getFrmLogout().setVisibility(View.GONE);

            getTvSignIn().setText(currentUser.getDisplayName());
            getTvHello().setText(getString(R.string.txt_welcome) + ",");
            getTvLogout().setText(getString(R.string.txt_logout));
            getIvLogout().setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_logout));
        }
    }

    private void createNavigationDrawer() {
        // Every drawer row and both header buttons send their clicks to this activity's onClick.
        Log.i(TAG, "createNavigationDrawer+");

        getFrmAccount().setOnClickListener(this);
        getFrmYourOrder().setOnClickListener(this);
        getFrmAddressBook().setOnClickListener(this);
        getFrmNotifications().setOnClickListener(this);
        getFrmSupport().setOnClickListener(this);
        getFrmPrivacy().setOnClickListener(this);
        getFrmAbout().setOnClickListener(this);
        getFrmTransacioinInfo().setOnClickListener(this);
        getFrmLogout().setOnClickListener(this);
        getFrmInviteFriends().setOnClickListener(this);
        getFrmFeedback().setOnClickListener(this);
        getFrmShareToFacebook().setOnClickListener(this);
        getTvSignIn().setOnClickListener(this);

        getButtonAccountSettings().setOnClickListener(this);
        getButtonLogout().setOnClickListener(this);

        User currentUser = OpenCartManager.getCurrentUser(this);
        Log.i(TAG, "createNavigationDrawer: currentUser = " + currentUser);
        // The sign-in analytics event is sent once per activity creation while a user is signed
        // in.
        if(currentUser!=null){
            UserDataAnalyticsUtils.logEvent("user_logged_in_on_launch");
            AppsFlyerUtils.trackEvent(this, "user_logged_in_on_launch");
        }

        // The build mode toggle only logs its new state.
        getButtonProduction().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.i(TAG, "onCheckedChanged: checked = " + b);
            }
        });

        // Privacy and Terms labels are underlined across their whole text and open WebActivity
        // with a title and a matching request code.
        String strPrivacyPolicy = getString(R.string.txt_privacy_policy);
        SpannableString privacyPolicyString = new SpannableString(strPrivacyPolicy);
        privacyPolicyString.setSpan(new UnderlineSpan(),0, privacyPolicyString.length(), 0);
        TextView txtPrivacyPolicy = (TextView)findViewById(R.id.btn_privacy);
        txtPrivacyPolicy.setText(privacyPolicyString);
        txtPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: Privacy policy");

                Intent intent = new Intent(LaunchPhotocardActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.txt_privacy_policy));
                intent.putExtra("requestCode", REQUEST_CODE_PRIVACY_POLICY);
                startActivityForResult(intent, REQUEST_CODE_PRIVACY_POLICY);
            }
        });

        String strTerms = getString(R.string.txt_terms);
        SpannableString termsString = new SpannableString(strTerms);
        termsString.setSpan(new UnderlineSpan(),0, termsString.length(), 0);
        TextView txtTerms = (TextView)findViewById(R.id.btn_terms);
        txtTerms.setText(termsString);
        txtTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: Terms");

                Intent intent = new Intent(LaunchPhotocardActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.txt_terms_and_conditions));
                intent.putExtra("requestCode", REQUEST_CODE_TERMS_AND_CONDITIONS);
                startActivityForResult(intent, REQUEST_CODE_TERMS_AND_CONDITIONS);
            }
        });
    }

    public DrawerLayout getDrawerMenu(){
        if (drawer_layout == null || drawer_layout.get() == null) {
            drawer_layout = new WeakReference<DrawerLayout>((DrawerLayout)findViewById(R.id.drawer_layout));
        }
        return drawer_layout.get();
    }

    public RelativeLayout getFrmAccount(){
        if (frame_account == null || frame_account.get() == null) {
            frame_account = new WeakReference<RelativeLayout>((RelativeLayout) findViewById(R.id.frame_account));
        }
        return frame_account.get();
    }

    public ImageView getButtonAccountSettings(){
        if (btnAccountSettings == null || btnAccountSettings.get() == null) {
            btnAccountSettings = new WeakReference<ImageView>((ImageView) findViewById(R.id.btnAccountSettings));
        }
        return btnAccountSettings.get();
    }

    public ImageView getButtonLogout(){
        if (btnLogout == null || btnLogout.get() == null) {
            btnLogout = new WeakReference<ImageView>((ImageView) findViewById(R.id.btnLogout));
        }
        return btnLogout.get();
    }

    public RelativeLayout getFrmYourOrder(){
        if (frame_your_orders == null || frame_your_orders.get() == null) {
            frame_your_orders = new WeakReference<RelativeLayout>((RelativeLayout) findViewById(R.id.frame_your_orders));
        }
        return frame_your_orders.get();
    }

    public RelativeLayout getFrmInviteFriends(){
        if (frame_invite_friends == null || frame_invite_friends.get() == null) {
            frame_invite_friends = new WeakReference<RelativeLayout>((RelativeLayout) findViewById(R.id.frame_invite_friends));
        }
        return frame_invite_friends.get();
    }

    public RelativeLayout getFrmFeedback(){
        if (frame_feedback == null || frame_feedback.get() == null) {
            frame_feedback = new WeakReference<RelativeLayout>((RelativeLayout) findViewById(R.id.frame_feedback));
        }
        return frame_feedback.get();
    }

    public RelativeLayout getFrmShareToFacebook(){
        if (frame_share_to_facebook == null || frame_share_to_facebook.get() == null) {
            frame_share_to_facebook = new WeakReference<RelativeLayout>((RelativeLayout) findViewById(R.id.frame_share_to_facebook));
        }
        return frame_share_to_facebook.get();
    }

    public RelativeLayout getFrmAddressBook(){
        if (frame_address_book == null || frame_address_book.get() == null) {
            frame_address_book = new WeakReference<RelativeLayout>((RelativeLayout) findViewById(R.id.frame_address_book));
        }
        return frame_address_book.get();
    }

    public RelativeLayout getFrmNotifications(){
        if (frame_notifications == null || frame_notifications.get() == null) {
            frame_notifications = new WeakReference<RelativeLayout>((RelativeLayout) findViewById(R.id.frame_notifications));
        }
        return frame_notifications.get();
    }

    public RelativeLayout getFrmSupport(){
        if (frame_support == null || frame_support.get() == null) {
            frame_support = new WeakReference<RelativeLayout>((RelativeLayout) findViewById(R.id.frame_support));
        }
        return frame_support.get();
    }

    public RelativeLayout getFrmPrivacy(){
        if (frame_privacy == null || frame_privacy.get() == null) {
            frame_privacy = new WeakReference<RelativeLayout>((RelativeLayout) findViewById(R.id.frame_privacy));
        }
        return frame_privacy.get();
    }

    public RelativeLayout getFrmAbout(){
        if (frame_about == null || frame_about.get() == null) {
            frame_about = new WeakReference<RelativeLayout>((RelativeLayout) findViewById(R.id.frame_about));
        }
        return frame_about.get();
    }

    public RelativeLayout getFrmTransacioinInfo(){
        if (frame_transaction_info == null || frame_transaction_info.get() == null) {
            frame_transaction_info = new WeakReference<RelativeLayout>((RelativeLayout) findViewById(R.id.frame_transaction_info));
        }
        return frame_transaction_info.get();
    }

    @Nullable
    public RelativeLayout getFrmLogout() {
        if (frame_logout == null || frame_logout.get() == null) {
            frame_logout = new WeakReference<>(findViewById(R.id.frame_logout));
        }
        return frame_logout.get();
    }

    @Nullable
    public ToggleButton getButtonProduction() {
        if (btn_production_mode == null || btn_production_mode.get() == null) {
            btn_production_mode = new WeakReference<>(findViewById(R.id.btn_build_mode));
        }
        return btn_production_mode.get();
    }

    @Nullable
    public TextView getTvSignIn() {
        if (txt_sign_in == null || txt_sign_in.get() == null) {
            txt_sign_in = new WeakReference<>(findViewById(R.id.txt_sign_in));
        }
        return txt_sign_in.get();
    }

    @Nullable
    public TextView getTvHello() {
        if (txt_hello == null || txt_hello.get() == null) {
            txt_hello = new WeakReference<>(findViewById(R.id.txt_hello));
        }
        return txt_hello.get();
    }

    @Nullable
    public TextView getTvVersionName() {
        if (txt_version_name == null || txt_version_name.get() == null) {
            txt_version_name = new WeakReference<>(findViewById(R.id.txt_version_name));
        }
        return txt_version_name.get();
    }

    @Nullable
    public ImageView getIvLogout() {
        if (btn_logout == null || btn_logout.get() == null) {
            btn_logout = new WeakReference<>(findViewById(R.id.btn_logout));
        }
        return btn_logout.get();
    }

    @Nullable
    public TextView getTvLogout() {
        if (txt_logout == null || txt_logout.get() == null) {
            txt_logout = new WeakReference<>(findViewById(R.id.txt_logout));
        }
        return txt_logout.get();
    }

    @Nullable
    public ImageView getButtonMenu() {
        if (ivMenu == null || ivMenu.get() == null) {
            ivMenu = new WeakReference<>(findViewById(R.id.ivMenu));
        }
        return ivMenu.get();
    }

    @Nullable
    public RelativeLayout getFrmRatingDialog() {
        if (frmRatingDialog == null || frmRatingDialog.get() == null) {
            frmRatingDialog = new WeakReference<>(findViewById(R.id.frmRatingDialog));
        }
        return frmRatingDialog.get();
    }

    @Nullable
    public TextView getButtonRatingDialogRateNow() {
        if (tvRatingDialogRateNow == null || tvRatingDialogRateNow.get() == null) {
            tvRatingDialogRateNow = new WeakReference<>(findViewById(R.id.tvRatingDialogRateNow));
        }
        return tvRatingDialogRateNow.get();
    }

    @Nullable
    public TextView getButtonRatingDialogNoThankYou() {
        if (tvRatingDialogNoThankYou == null || tvRatingDialogNoThankYou.get() == null) {
            tvRatingDialogNoThankYou = new WeakReference<>(
                    findViewById(R.id.tvRatingDialogNoThankYou));
        }
        return tvRatingDialogNoThankYou.get();
    }

    @Nullable
    public TextView getButtonRatingDialogRemindMeLater() {
        if (tvRatingDialogRemindMeLater == null || tvRatingDialogRemindMeLater.get() == null) {
            tvRatingDialogRemindMeLater = new WeakReference<>(
                    findViewById(R.id.tvRatingDialogRemindMeLater));
        }
        return tvRatingDialogRemindMeLater.get();
    }

    @Nullable
    public RelativeLayout getFrmPermissionBg() {
        if (frmPermissionBg == null || frmPermissionBg.get() == null) {
            frmPermissionBg = new WeakReference<>(findViewById(R.id.frmPermissionBg));
        }
        return frmPermissionBg.get();
    }

    @Nullable
    public TextView getButtonGoToSettings() {
        if (tvGoToSettings == null || tvGoToSettings.get() == null) {
            tvGoToSettings = new WeakReference<>(findViewById(R.id.tvGoToSettings));
        }
        return tvGoToSettings.get();
    }

    @Nullable
    public TextView getTextCartCount() {
        if (txtCartCount == null || txtCartCount.get() == null) {
            txtCartCount = new WeakReference<>(findViewById(R.id.txtCartCount));
        }
        return txtCartCount.get();
    }

    @Nullable
    public RelativeLayout getFrmCartCount() {
        if (frmActionbarCart == null || frmActionbarCart.get() == null) {
            frmActionbarCart = new WeakReference<>(findViewById(R.id.frmActionbarCart));
        }
        return frmActionbarCart.get();
    }

    @Nullable
    public ConstraintLayout getFrmContinueCheckout() {
        if (frmContinueCheckout == null || frmContinueCheckout.get() == null) {
            frmContinueCheckout = new WeakReference<>(findViewById(R.id.frm_continue_checkout));
        }
        return frmContinueCheckout.get();
    }

    @Nullable
    public ConstraintLayout getFrmTipsPager() {
        if (frmTipsPager == null || frmTipsPager.get() == null) {
            frmTipsPager = new WeakReference<>(findViewById(R.id.frmTipsPager));
        }
        return frmTipsPager.get();
    }

    @Nullable
    public ViewPager getTipsPager() {
        if (tipsPager == null || tipsPager.get() == null) {
            tipsPager = new WeakReference<>(findViewById(R.id.tipsPager));
        }
        return tipsPager.get();
    }

    @Nullable
    public TabLayout getTabLayout() {
        if (tabDots == null || tabDots.get() == null) {
            tabDots = new WeakReference<>(findViewById(R.id.tabDots));
        }
        return tabDots.get();
    }

    @Nullable
    public TextView getButtonCloseTips() {
        if (tvCloseTips == null || tvCloseTips.get() == null) {
            tvCloseTips = new WeakReference<>(findViewById(R.id.tvCloseTips));
        }
        return tvCloseTips.get();
    }

    @Nullable
    public TextView getButtonStartTips() {
        if (tvStartTips == null || tvStartTips.get() == null) {
            tvStartTips = new WeakReference<>(findViewById(R.id.tvStart));
        }
        return tvStartTips.get();
    }

    @Override
    public void onClick(View view) {

        // Drawer and header clicks are dispatched on the view id.
        Locale current = Locale.getDefault();
        String language = current.getLanguage();

        switch (view.getId()) {

            // Sign-in opens the sign-in options screen for result; a RESULT_OK return restores the
            // cart for the new user.
            case R.id.txt_sign_in:
                Log.i(TAG, "onClick: Sign-in");
                Intent intent_sign_in = new Intent(this, SignInOptionsActivity.class);
                startActivityForResult(intent_sign_in, REQUEST_CODE_LOGIN);
                UserDataAnalyticsUtils.logEvent("tap_login");
                AppsFlyerUtils.trackEvent(this, "tap_login");
                break;

            case R.id.frame_account:
            case R.id.btnAccountSettings:
                Log.i(TAG, "onClick: Account");
                Intent intent_account = new Intent(this, AccountActivityV2.class);
                startActivityForResult(intent_account, REQUEST_CODE_ACCOUNT);
                UserDataAnalyticsUtils.logEvent("tap_account");
                AppsFlyerUtils.trackEvent(this, "tap_account");
                break;

            case R.id.frame_your_orders:
                Log.i(TAG, "onClick: Orders");
                Intent intent_orders = new Intent(this, OrderHistoryActivity.class);
                startActivityForResult(intent_orders, REQUEST_CODE_MY_ORDERS);
                UserDataAnalyticsUtils.logEvent("tap_your_orders");
                AppsFlyerUtils.trackEvent(this, "tap_your_orders");
                break;

            case R.id.frame_address_book:
                Log.i(TAG, "onClick: Saved Address");
                Intent intent_address_book = new Intent(this, WebActivity.class);
                intent_address_book.putExtra("title",
                        getString(R.string.txt_saved_addresses));
                intent_address_book.putExtra("requestCode", REQUEST_CODE_SAVED_ADDRESSES);
                startActivityForResult(intent_address_book, REQUEST_CODE_SAVED_ADDRESSES);
                UserDataAnalyticsUtils.logEvent("tap_saved_addresses");
                AppsFlyerUtils.trackEvent(this, "tap_saved_addresses");
                break;

            case R.id.frame_invite_friends:
                Log.i(TAG, "onClick: Refer a friend");
                // Offline, a no-internet dialog appears whose OK button runs onClick again with
                // the same view, so the check repeats and the dialog returns while still offline.
                if (NetworkUtils.isConnected(this)) {
                    goReferActivity();
                } else {
                    new NoInternetDialog(this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onOkClicked() {
                            LaunchPhotocardActivity.this.onClick(view);
                        }
                    }).show();
                }
                break;

            case R.id.frame_share_to_facebook:
                Log.i(TAG, "onClick: Share to Facebook");
                if (NetworkUtils.isConnected(this)) {
                    // Shares the store listing link with a quote and hashtag through the Facebook
                    // share dialog.
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse("https://play" +
                                    ".google.com/store/apps/details?id=com.puppibook.app"))
                            .setQuote(getString(R.string.txt_share_to_facebook_message))
                            .setShareHashtag(
                                    new ShareHashtag.Builder().setHashtag("#puppibook").build())
                            .build();
                    ShareDialog.show(this, content);
                } else {
                    new NoInternetDialog(this, new NoInternetDialog.DialogListener() {
                        @Override
                        public void onOkClicked() {
                            LaunchPhotocardActivity.this.onClick(view);
                        }
                    }).show();
                }
                break;

            case R.id.frame_notifications:
                Log.i(TAG, "onClick: Notifications");
                // Without a device id the notifications screen cannot open; the token is requested
                // again so a later tap can succeed.
                if (getStoryApplication().getFirebaseDeviceId() == null) {
                    ToastUtils.showToast(this, "Unable to enter the Notification page.");
                    try {
                        getStoryApplication().getDeviceTokenId(this);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                } else {
                    Intent intent_notifications =
                            new Intent(this, NotificationActivity.class);
                    intent_notifications.putExtra("title",
                            getString(R.string.txt_notifications));
                    intent_notifications.putExtra("requestCode", REQUEST_CODE_NOTIFICATIONS);
                    startActivityForResult(intent_notifications, REQUEST_CODE_NOTIFICATIONS);
                    UserDataAnalyticsUtils.logEvent("tap_notifications");
                    AppsFlyerUtils.trackEvent(this, "tap_notifications");

                }

                break;

            case R.id.frame_support:
                Log.i(TAG, "onClick: Customer Support");
                Intent intent_customer_support = new Intent(this, WebActivity.class);
                intent_customer_support.putExtra("title",
                        getString(R.string.txt_customer_support));
                intent_customer_support.putExtra("requestCode", REQUEST_CODE_CUSTOMER_SUPPORT);
                startActivityForResult(intent_customer_support, REQUEST_CODE_CUSTOMER_SUPPORT);
                UserDataAnalyticsUtils.logEvent("tap_customer_support");
                AppsFlyerUtils.trackEvent(this, "tap_customer_support");
                break;

            case R.id.frame_transaction_info:
                Log.i(TAG, "onClick: Commercial Transaction Info");
                Intent intent_transaction_info = new Intent(this, WebActivity.class);
                intent_transaction_info.putExtra("title",
                        getString(R.string.txt_commercial_transaction_info));
                intent_transaction_info.putExtra("requestCode", REQUEST_CODE_TRANSACTION_INFO);
                startActivityForResult(intent_transaction_info, REQUEST_CODE_TRANSACTION_INFO);
                UserDataAnalyticsUtils.logEvent("tap_commercial_transaction");
                AppsFlyerUtils.trackEvent(this, "tap_commercial_transaction");
                break;

            case R.id.frame_privacy:
                Log.i(TAG, "onClick: Privacy");
                Intent intent_privacy = new Intent(this, WebActivity.class);
                intent_privacy.putExtra("title",
                        getString(R.string.txt_privacy_policy));
                intent_privacy.putExtra("requestCode", REQUEST_CODE_PRIVACY_POLICY);
                startActivityForResult(intent_privacy, REQUEST_CODE_PRIVACY_POLICY);
                UserDataAnalyticsUtils.logEvent("tap_privacy_policy");
                AppsFlyerUtils.trackEvent(this, "tap_privacy_policy");
                break;

            case R.id.frame_about:
                Log.i(TAG, "onClick: About");
                Intent intent_about = new Intent(this, WebActivity.class);
                intent_about.putExtra("title",
                        getString(R.string.txt_about));
                intent_about.putExtra("requestCode", REQUEST_CODE_ABOUT);
                startActivityForResult(intent_about, REQUEST_CODE_ABOUT);
                UserDataAnalyticsUtils.logEvent("tap_about");
                AppsFlyerUtils.trackEvent(this, "tap_about");
                break;

            case R.id.frame_feedback:
                Log.i(TAG, "onClick: Feedback");
                openFeedbackDialog();
                break;

            case R.id.btnLogout:
            case R.id.frame_logout:
                // The same rows act as login when signed out and logout when signed in.
                User currentUser = OpenCartManager.getCurrentUser(this);
                Log.i(TAG, "onClick: currentUser = " + currentUser);
                if (currentUser == null) {
                    Log.i(TAG, "onClick: Login");
                    // Login needs a connection; offline it shows the retry dialog instead.
                    if (NetworkUtils.isConnected(this)) {
                        Intent intent_login = new Intent(this, SignInOptionsActivity.class);
                        startActivityForResult(intent_login, REQUEST_CODE_LOGIN);
                        UserDataAnalyticsUtils.logEvent("tap_login");
                        AppsFlyerUtils.trackEvent(this, "tap_login");
                    } else {
                        new NoInternetDialog(this, new NoInternetDialog.DialogListener() {
                            @Override
                            public void onOkClicked() {
                                LaunchPhotocardActivity.this.onClick(view);
                            }
                        }).show();
                    }
                } else {
                    Log.i(TAG, "onClick: Logout");
                    // Logout clears WebView storage and the in-memory cart, refreshes the badge,
                    // then signs out; the cart file and stored order id stay on disk.
                    WebStorage.getInstance().deleteAllData();
                    clearShoppingCart();
                    updateCartIcon();
                    signOut();
                    UserDataAnalyticsUtils.logEvent("tap_logout");
                    AppsFlyerUtils.trackEvent(this, "tap_logout");
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only upload, login and app update results; every other request code falls
        // through to the default.
        switch (requestCode) {
            case REQUEST_CODE_UPLOAD:
                if (resultCode == RESULT_OK) {
                    // A finished upload continues startup with the last-project check.
                    checkLastProject();
                }
                break;
            case REQUEST_CODE_LOGIN:
                if (resultCode == RESULT_OK) {
                    // After login the cart is restored without the incomplete-order check.
                    checkAndRestoreTheCart(false);
                }
                break;
            case REQUEST_CODE_APP_UPDATE:
                // A cancelled or failed update closes the app when the update was IMMEDIATE and
                // otherwise continues to the market load; a RESULT_OK return does nothing here.
                if (resultCode != RESULT_OK) {
                    Log.i(TAG, "onActivityResult: Updated failed! code = " + resultCode);
                    if (updateType == 1) {
                        finish();
                    } else {
                        getMarkets();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void signOut() {
        // Signs out of Firebase Auth, updates the device and stories record, then redraws the
        // drawer for the signed-out state.
        Log.i(TAG, "signOut+");
        // update device and user
        FirebaseAuth.getInstance().signOut();
        IMPUtils.updateDeviceAndStories(this);
        // update UI
        updateNavigationDrawer();
    }

    @Nullable
    public TextView getTextNotificationCount() {
        if (txtNotificationCount == null || txtNotificationCount.get() == null) {
            txtNotificationCount = new WeakReference<>(
                    findViewById(R.id.txt_notification_count));
        }
        return txtNotificationCount.get();
    }

    private void updateRecentProjectCount() {
        // Shows the number of validated saved projects on the shared badge: 3 projects show "3",
        // and 0 hides it.
        Log.i(TAG, "updateRecentProjectCount+");
        List<PrintProject> list =
                PrintProjectDatabaseHelper.loadAndValidateSavedProjects(this);
        if (list.size() > 0) {
            getTextNotificationCount().setVisibility(View.VISIBLE);
        } else {
            getTextNotificationCount().setVisibility(View.GONE);
        }
        getTextNotificationCount().setText(String.valueOf(list.size()));
    }

    private void updateSavedBookCount() {
        // Observes the saved book list with observeForever, which stays active whatever the
        // activity's lifecycle, and writes the count to the shared badge.
        Log.i(TAG, "updateSavedBookCount+");
        liveData = IxriTraUiEngine.getInstance().getIxriTraListLiveData(this, 24, true, true);
        observer = new androidx.lifecycle.Observer<List<CollectionMediaDescriptorDatabase.IxriTra>>() {
            @Override
            public void onChanged(@Nullable final List<CollectionMediaDescriptorDatabase.IxriTra> photoBooks) {
                if(photoBooks != null) {
                    Log.i(TAG, "updateSavedBookCount:onChanged: photoBooks.size = " + photoBooks.size());
                    for (CollectionMediaDescriptorDatabase.IxriTra ixriTra : photoBooks) {
                        Log.i(TAG, "updateSavedBookCount: title = " + ixriTra.getTitle() + " pages = " + ixriTra.getNumberOfPages());
                        Log.i(TAG, "updateSavedBookCount: ixritraId = " + ixriTra.getIxriTraId() + " lastModified = " + ixriTra.getLastModified() + " status = " + ixriTra.getCurrentStatus());
                    }
                    // Posted to the badge view so the UI update runs on the main thread.
                    getTextNotificationCount().post(new Runnable() {
                        @Override
                        public void run() {
                            if (photoBooks.size() > 0) {
                                getTextNotificationCount().setVisibility(View.VISIBLE);
                            } else {
                                getTextNotificationCount().setVisibility(View.GONE);
                            }
                            getTextNotificationCount().setText(String.valueOf(photoBooks.size()));
                        }
                    });
                }
            }
        };
        liveData.observeForever(observer);
    }

    private StoryApplication getStoryApplication() {
        return ((StoryApplication) getApplication());
    }
    private void updateCartIcon() {
        // Reads the cart size from the application; a non-empty cart shows both the badge and the
        // continue-checkout bar.
        Log.i(TAG, "updateCartIcon+");
        int cartItemCount = getStoryApplication().getShoppingCartItems().size();
        Log.i(TAG, "updateCartIcon cartItemCount = " + cartItemCount);
        getTextCartCount().setText(String.valueOf(cartItemCount));
        if (cartItemCount > 0) {
            getFrmCartCount().setVisibility(View.VISIBLE);
            getFrmContinueCheckout().setVisibility(View.VISIBLE);
        } else {
            getFrmCartCount().setVisibility(View.GONE);
            getFrmContinueCheckout().setVisibility(View.GONE);
        }

        // Listeners are set again on each call; both open checkout.
        getFrmCartCount().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToCheckoutActivity();
            }
        });
        getFrmContinueCheckout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToCheckoutActivity();
            }
        });
    }

    private void checkLastProject() {
        // Decides what to show after the startup checks: a pending deep link first, else a
        // non-empty cart offers to resume the order, else saved projects offer to continue
        // editing.
        try {
            Uri data = getIntent().getData();
            Log.i(TAG, "checkLastProject: data = " + data);
            final List<ShoppingCartItem> shoppingCartItems = getStoryApplication().getShoppingCartItems();
            int cartItemCount = shoppingCartItems.size();
            Log.i(TAG, "checkLastProject: cartItemCount = " + cartItemCount);
            if (data != null) {
                parseDeepLinkData(data);
                // The deep link is cleared after use, so later calls do not open it again.
                getIntent().setData(null);
            } else {
                if (cartItemCount > 0) {
                    // The resume dialog shows the first cart item's project.
                    PrintProject printProject = shoppingCartItems.get(0).getPrintProject();
                    showResumeOrderDialog(printProject);
                }  else {
                    List<PrintProject> projects = PrintProjectDatabaseHelper.loadAndValidateSavedProjects(this);
                    if (projects != null && projects.size() > 0) {
                        try {
                            // Products are loaded from cache when the map is empty, so the dialog
                            // and editors can resolve the project's product.
                            if(ProductUtils.getProductMap().isEmpty())
                                ProductUtils.loadProductsFromCache(LaunchPhotocardActivity.this);
                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                        try {
                            // If resetting the cover counter throws, the catch still shows the
                            // dialog.
                            TemplateUtil.setNumOfInvalidCover(0);
                            showContinueEditingDialog(projects, projects.get(0));
                        }catch (Throwable throwable){
                            showContinueEditingDialog(projects, projects.get(0));
                            throwable.printStackTrace();
                        }
                    }
                }
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
        try{
            // Runs after any of the branches above and at most once per activity instance.
            if (!isCalledIMP) {
                IMPUtils.updateDeviceAndStories(this);
                isCalledIMP = true;
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    private void openLastProject(PrintProject printProject) {
        // Opens a saved project in the editor that matches its product type.
        try {
            Log.i(TAG, "openLastProject: ");
            if (printProject != null) {
                // Photo book projects reopen through the engine: a completed collection opens the
                // editor in saved-project mode with the category hidden, any other status opens
                // the plain editor.
                if(ProductUtils.isIxriTra(printProject.getProduct())) {
                    CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = CollectionMediaDescriptorDatabase.Collections.query(this, ixriTra.getSourceCollectionId(), true);
                    IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                    if(collectionWithIxriTra.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                        getStoryApplication().setSelectedProduct(printProject.getProduct());
                        Intent intent = new Intent(LaunchPhotocardActivity.this, BookEditActivity.class);
                        intent.putExtra("hide_book_category", true);
                        intent.putExtra("open_saved_project", true);
                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(LaunchPhotocardActivity.this, BookEditActivity.class);
                        startActivity(intent);
                    }
                }else {
                    getStoryApplication().setSelectedProduct(printProject.getProduct());
                    // Checks run in this order and the first match wins: MPSS, or templates that
                    // are also SPSS, go to ArrangeActivity, then QuikPrints, then calendars, and
                    // anything else goes to EditPhotosActivityV2, each with REQUEST_CODE_LOAD.
                    if(ProductUtils.isMPSS(printProject.getProduct()) || (ProductUtils.isTemplates(printProject.getProduct()) && ProductUtils.isSPSS(printProject.getProduct()))) {
                        Intent intent = new Intent(LaunchPhotocardActivity.this, ArrangeActivity.class);
                        intent.putExtra("project_id", printProject.getId());
                        intent.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_LOAD);
                        startActivity(intent);
                    }else if(ProductUtils.isQuikPrints(printProject.getProduct())) {
                        Intent intent = new Intent(LaunchPhotocardActivity.this, QuikPrintsActivity.class);
                        intent.putExtra("project_id", printProject.getId());
                        intent.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_LOAD);
                        startActivity(intent);
                    }else if(ProductUtils.isCalendar(printProject.getProduct())) {
                        Intent intent = new Intent(LaunchPhotocardActivity.this, ArrangeCalActivity.class);
                        intent.putExtra("project_id", printProject.getId());
                        intent.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_LOAD);
                        startActivity(intent);
                    }
                    else{
                        Intent intent = new Intent(LaunchPhotocardActivity.this, EditPhotosActivityV2.class);
                        intent.putExtra("project_id", printProject.getId());
                        intent.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_LOAD);
                        startActivity(intent);
                    }
                }
            }
        }catch (Throwable throwable){
            // A missing book or collection, whose lookup throws, is caught here, so nothing opens.
            throwable.printStackTrace();
        }
    }

    private void checkInternetAndInitApp() {
        Log.i(TAG, "checkInternetAndInitApp+");
        // Online, both error frames are hidden and the version check starts the chain; the upload
        // region and device token are fetched alongside. Offline, the cached catalogue is used.
        if (NetworkUtils.isConnected(this)) {
            getFrameNoInternet().setVisibility(View.GONE);
            getFrameError().setVisibility(View.GONE);
            checkAppVersion();
            getUploadRegion();
            try{
                getStoryApplication().getDeviceTokenId(this);
            }catch (Throwable throwable){
                throwable.printStackTrace();
            }
        } else {
            loadProductsFromCache();
        }
    }

    private void loadProductsFromCache(){
        // Needs a saved market; without one only an error or no-internet frame is shown.
        final Market store = getStoryApplication().getMarket();
        Log.i(TAG, "loadProductsFromCache: market = " + store);
        if(store != null) {
            // Saved banners are applied before loadJSONFromCache because the vertical grid built
            // there reads the banners field.
            updateBanner(OpenCartManager.getBanners(getApplicationContext()));
            getStaticPages(store);
            // A parsed cache shows the home frame; the store name is shown only when more than one
            // market is known.
            if(loadJSONFromCache() != null) {
                TextView txtMarket = findViewById(R.id.txtStoreName);
                txtMarket.setOnClickListener(storeClickListener);
                SpannableString spannableString = new SpannableString(store.getStoreName());
                spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                txtMarket.setText(spannableString);
                if(getStoryApplication().getMarkets().size() > 1)
                    txtMarket.setVisibility(View.VISIBLE);

                final ConstraintLayout frm_home = findViewById(R.id.frm_home);
                frm_home.setVisibility(View.VISIBLE);
                final ConstraintLayout frame_market_selection = findViewById(R.id.frame_market_selection);
                frame_market_selection.setVisibility(View.GONE);

            } else {
                // With no cache the frame depends on connectivity: error when online, no-internet
                // when offline; both retry buttons run checkInternetAndInitApp again.
                if(NetworkUtils.isConnected(this))
                {
                    getFrameError().setVisibility(View.VISIBLE);
                    final TextView btnRetry2 = findViewById(R.id.btn_retry2);
                    btnRetry2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkInternetAndInitApp();
                        }
                    });
                } else {
                    getFrameNoInternet().setVisibility(View.VISIBLE);
                    final TextView btnRetry = findViewById(R.id.btn_retry);
                    btnRetry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkInternetAndInitApp();
                        }
                    });
                }
            }
        } else {
            // With no saved market the same two frames and retry buttons apply.
            if(NetworkUtils.isConnected(this))
            {
                getFrameError().setVisibility(View.VISIBLE);
                final TextView btnRetry2 = findViewById(R.id.btn_retry2);
                btnRetry2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkInternetAndInitApp();
                    }
                });
            } else {
                getFrameNoInternet().setVisibility(View.VISIBLE);
                final TextView btnRetry = findViewById(R.id.btn_retry);
                btnRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkInternetAndInitApp();
                    }
                });
            }
        }
    }

    private void checkAppVersion() {
        // Compares the server's minimum version with 30745; a higher minimum starts the store's
        // in-app update flow, and any other result continues to getMarkets. Example: a minimum of
        // 30800 starts the update flow, 30745 does not.
        Log.i(TAG, "checkAppVersion:");
        showProgressBar();
        GPSManager gpsManager = GPSManager.getInstance();
        Call<GetVersionResponse> call = gpsManager.getGpsInterface().getVersion(gpsManager.getGpsAuth());
        call.enqueue(new Callback<GetVersionResponse>() {
            @Override
            public void onResponse(Call<GetVersionResponse> call, Response<GetVersionResponse> response) {
                Log.i(TAG, "checkAppVersion:onResponse: response = " + response);
                if(response.isSuccessful()) {
                    GetVersionResponse getVersionResponse = response.body();
                    if(getVersionResponse != null) {
                        final Version version = getVersionResponse.getAos();
                        final int minVersion = version.getVersion();
                        Log.i(TAG, "checkAppVersion:onResponse: minVersion = " + minVersion + " appVersion = 30745");
                        Log.i(TAG, "checkAppVersion:onResponse: mandatory = " + version.getMandatory());
                        if(minVersion > 30745) {
                            // Initiates the request to the update server.
                            final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(LaunchPhotocardActivity.this);
                            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
                            // A mandatory update uses IMMEDIATE, otherwise FLEXIBLE;
                            // onActivityResult reads the same field.
                            if(version.getMandatory())
                                updateType = AppUpdateType.IMMEDIATE;
                            else
                                updateType = AppUpdateType.FLEXIBLE;
                            Log.i(TAG, "checkAppVersion:onResponse: updateType = " + updateType);
                            appUpdateInfoTask.addOnSuccessListener(new com.google.android.play.core.tasks.OnSuccessListener<AppUpdateInfo>() {
                                @Override
                                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                                    Log.i(TAG, "checkAppVersion:addOnSuccessListener: installStatus = " + appUpdateInfo.installStatus());
                                    Log.i(TAG, "checkAppVersion:addOnSuccessListener: updateAvailability = " + appUpdateInfo.updateAvailability());
                                    Log.i(TAG, "checkAppVersion:addOnSuccessListener: updateType allowed = " + appUpdateInfo.isUpdateTypeAllowed(updateType));
                                    // An update already downloaded either shows the restart
                                    // snackbar and carries on for FLEXIBLE, or is installed at
                                    // once for IMMEDIATE.
                                    if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                                        // After the update is downloaded, show a notification
                                        // and request user confirmation to restart the app.
                                        if (updateType == AppUpdateType.FLEXIBLE) {
                                            popupSnackbarForCompleteUpdate();
                                            getMarkets();
                                        }else {
                                            hideProgressBar();
                                            appUpdateManager.completeUpdate();
                                        }
                                    } else if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                                            || appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) &&  appUpdateInfo.isUpdateTypeAllowed(updateType)) {
                                        hideProgressBar();
                                        if(updateType == AppUpdateType.FLEXIBLE) {
                                            // For FLEXIBLE, progress is logged and the restart
                                            // snackbar appears once the download finishes; the
                                            // listener removes itself on DOWNLOADED, FAILED or
                                            // CANCELED.
                                            appUpdateManager.registerListener(new InstallStateUpdatedListener() {
                                                @Override
                                                public void onStateUpdate(InstallState state) {
                                                    if (state.installStatus() == InstallStatus.DOWNLOADING) {
                                                        long bytesDownloaded = state.bytesDownloaded();
                                                        long totalBytesToDownload = state.totalBytesToDownload();
                                                        Log.i(TAG, "checkAppVersion:addOnSuccessListener: download progress = " + bytesDownloaded + "/" + totalBytesToDownload);
                                                    }
                                                    if (state.installStatus() == InstallStatus.DOWNLOADED) {
                                                        popupSnackbarForCompleteUpdate();
                                                    }
                                                    if (state.installStatus() == InstallStatus.DOWNLOADED
                                                            || state.installStatus() == InstallStatus.FAILED
                                                            || state.installStatus() == InstallStatus.CANCELED) {
                                                        appUpdateManager.unregisterListener(this);
                                                    }
                                                }
                                            });
                                        }
                                        // Request the update.
                                        try {
                                            // The result comes back to onActivityResult under
                                            // REQUEST_CODE_APP_UPDATE.
                                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, LaunchPhotocardActivity.this, REQUEST_CODE_APP_UPDATE);
                                        } catch (IntentSender.SendIntentException ex) {
                                            ex.printStackTrace();
                                        }
                                    }else{
                                        // The store has no usable update, so the app's own update
                                        // dialog is shown.
                                        Log.i(TAG, "checkAppVersion:addOnSuccessListener: No update in play store!");
                                        hideProgressBar();
                                        showUpdateDialogs(version.getMandatory());
                                    }
                                }
                            });
                            appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // A failed store lookup also falls back to the app's own
                                    // update dialog.
                                    Log.i(TAG, "checkAppVersion:addOnFailureListener: failure = " + e.getMessage());
                                    hideProgressBar();
                                    showUpdateDialogs(version.getMandatory());
                                }
                            });
                        }else {
                            Log.i(TAG, "checkAppVersion:onResponse: No update is required.");
                            getMarkets();
                        }
                    }else {
                        getMarkets();
                    }
                }else {
                    // An unsuccessful response or a missing body skips the update and continues to
                    // the market load.
                    getMarkets();
                }
            }

            @Override
            public void onFailure(Call<GetVersionResponse> call, Throwable t) {
                Log.i(TAG, "checkAppVersion:onFailure: error = " + t.getMessage());
                getMarkets();
            }
        });
    }

    /**
     * Displays the snackbar notification and call to action.
     * Needed only for Flexible app update
     */
    private void popupSnackbarForCompleteUpdate() {
        // A new AppUpdateManager is created here; its completeUpdate installs the downloaded
        // update and restarts the app.
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(R.id.drawer_layout),
                        R.string.txt_an_update_has_just_been_downloaded,
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.txt_big_restart, view -> appUpdateManager.completeUpdate());
        snackbar.setTextColor(getResources().getColor(R.color.color_white));
        snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimaryCTA));
        snackbar.show();
    }

    private void showUpdateDialogs(boolean mandatory) {
        // A mandatory update shows a single-button dialog that cannot be dismissed and only opens
        // the store, so the market load never starts.
        if(mandatory) {
            AiBooksSimpleAlertDialog dialog = new AiBooksSimpleAlertDialog(LaunchPhotocardActivity.this, getString(R.string.txt_update_required), String.format(getString(R.string.txt_update_message_mandatory), getString(R.string.txt_app_name)), getString(R.string.txt_update_now), new AiBooksSimpleAlertDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    Log.i(TAG, "checkAppVersion:onOkClicked: Update now");
                    final String appPackageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException ex) {
                        Log.i(TAG, "checkAppVersion:onOkClicked: error = " + ex.getMessage());
                    }
                }
            }, false);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else{
            // A recommended update lets the user pick Not Now, which continues to the market load.
            AiBooksAlertDialog dialog = new AiBooksAlertDialog(LaunchPhotocardActivity.this, getString(R.string.txt_update_required), String.format(getString(R.string.txt_update_message_recommended), getString(R.string.txt_app_name)), getString(R.string.txt_update), getString(R.string.txt_not_now), new AiBooksAlertDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    Log.i(TAG, "checkAppVersion:onOkClicked: Update");
                    final String appPackageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException ex) {
                        Log.i(TAG, "checkAppVersion:onOkClicked: error = " + ex.getMessage());
                    }
                }
                @Override
                public void onCancelClicked() {
                    Log.i(TAG, "checkAppVersion:onCancelClicked: Not now");
                    getMarkets();
                }
            }, false);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }
    private void showResumeOrderDialog(PrintProject printProject) {
        // Dismisses any resume dialog still showing, then offers checkout or later; Later and
        // cancel both start the cart spotlight.
        try {
            if(resumeOrderDialog != null && resumeOrderDialog.isShowing()) {
                resumeOrderDialog.dismiss();
            }
            (resumeOrderDialog = new ResumeOrderDialog(this, printProject, new ResumeOrderDialog.ClickListener() {
                @Override
                public void onClickGoToCart() {
                    Log.i(TAG, "onClickGoToCart:");
                    goToCheckoutActivity();
                }

                @Override
                public void onClickMayBeLater() {
                    Log.i(TAG, "onClickMayBeLater:");
                    startHelpCart();
                }
            })).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    startHelpCart();
                }
            });
            resumeOrderDialog.show();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void goToCheckoutActivity() {
        // Without a saved market nothing happens. Otherwise products are refreshed first, and the
        // cart opens only when every cart project still resolves to a product.
        Market market = getStoryApplication().getMarket();
        if(market != null) {
            showProgressDialog();
            OpenCartRepository.getInstance(this).getProductsFromOC(market.getMarketId()).observe(this, new Observer<ListProductsResponse>() {
                @Override
                public void onChanged(ListProductsResponse listProductsResponse) {
                    hideProgressDialog();
                    boolean allProductsAvailable = true;
                    List<ShoppingCartItem> items = getStoryApplication().getShoppingCartItems();
                    for(ShoppingCartItem item : items) {
                        PrintProject printProject = item.getPrintProject();
                        if(printProject.getProduct() == null) {
                            allProductsAvailable = false;
                        }
                    }
                    Log.i(TAG, "goToCheckoutActivity: allProductsAvailable = " + allProductsAvailable);
                    // CheckoutActivity is opened with ACTION_SHOW_CART.
                    if(allProductsAvailable) {
                        Intent intent = new Intent(LaunchPhotocardActivity.this, CheckoutActivity.class);
                        intent.setAction("ACTION_SHOW_CART");
                        startActivity(intent);
                    }else {
                        // A project with no product invalidates the cart: it is cleared, and since
                        // the cart is now empty restoreCrashedProjects sets every ADDED_TO_CART
                        // project back to SAVED; the stored order id is also zeroed.
                        clearShoppingCart();
                        updateCartIcon();
                        restoreCrashedProjects();

                        User user = OpenCartManager.getCurrentUser(LaunchPhotocardActivity.this);
                        if (user != null) {
                            getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putInt(user.getEmail() + "_current_order_id", 0).apply();
                        }
                    }
                }
            });
        }
    }
    private void showContinueEditingDialog(List<PrintProject> printProjects, PrintProject nearestEditProjec) {
        // Dismisses any earlier continue-editing dialog, then offers to resume the given project,
        // start new or see all saved projects.
        try {
            Log.i(TAG, "checkLastProject: continueEditingDialog: " + continueEditingDialog);
            try {
                if(continueEditingDialog != null && continueEditingDialog.isShowing()) {
                    continueEditingDialog.dismiss();
                }
            }catch (Throwable e) {
                e.printStackTrace();
            }
            (continueEditingDialog = new ContinueEditingDialog(this, nearestEditProjec, printProjects.size(), new ContinueEditingDialog.ClickListener() {
                @Override
                public void onClickContinueEditing() {
                    final PrintProject printProject = nearestEditProjec;
                    // Continue editing refreshes products for the saved market before opening the
                    // project; without a market it does nothing.
                    Market market = getStoryApplication().getMarket();
                    if(market != null) {
                        showProgressDialog();
                        OpenCartRepository.getInstance(LaunchPhotocardActivity.this).getProductsFromOC(market.getMarketId()).observe(LaunchPhotocardActivity.this, new Observer<ListProductsResponse>() {
                            @Override
                            public void onChanged(ListProductsResponse listProductsResponse) {
                                hideProgressDialog();
                                openLastProject(printProject);
                            }
                        });
                    }
                }

                @Override
                public void onClickStartNewProject() {
                    // Starting a new project or cancelling both point the drafts spotlight at the
                    // drafts button.
                    startHelpDrafts();
                }

                @Override
                public void onClickSeeAllRecentProject() {
                    goBookListActivity();
                }
            })).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    startHelpDrafts();
                }
            });
            if(continueEditingDialog != null) {
                continueEditingDialog.show();
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }
    private void goReferActivity() {
        // Opens the referral screen from deep links, banners and the drawer.
        Log.i(TAG, "goCollectionListActivity: ");
        startActivity(new Intent(this, ReferAFriendActivityV2.class));
    }

    public boolean isRTL() {
        return isRTL;
    }

    /**
     * The pager listeners read the field on each event, so a change also alters which page counts
     * as last.
     */
    public void setRTL(boolean RTL) {
        isRTL = RTL;
    }

    private void validateProductRatio() {
        // Finds books whose cover ratio is exactly 1.0 while the page ratio differs, and sets the
        // cover to the page ratio; a cover of 1.0 with pages of 0.75 becomes 0.75.
        try {
            Log.i(TAG, "validateProductRatio: +");
            List<CollectionMediaDescriptorDatabase.IxriTra> ixriTraList = CollectionMediaDescriptorDatabase.PhotoBooks.queryAll(this);
            if(ixriTraList != null && ixriTraList.size() > 0) {
                for(CollectionMediaDescriptorDatabase.IxriTra ixriTra : ixriTraList) {
                    // Each book has its own try, so one failing book does not block the others.
                    try {
                        if (ixriTra != null && ixriTra.getIxriTraParameters() != null) {
                            float coverAspectRatio = ixriTra.getIxriTraParameters().getCoverAspectRatio();
                            float pageAspectRatio = ixriTra.getIxriTraParameters().getPageAspectRatio();
                            if(coverAspectRatio == 1.0f && coverAspectRatio != pageAspectRatio) {
                                Log.i(TAG, "validateProductRatio: ixriTra: " + ixriTra.getIxriTraId() + ", coverAspectRatio: " + coverAspectRatio + ", pageAspectRatio: " + pageAspectRatio);
                                ixriTra.editor().updateCoverAspectRatio(this, pageAspectRatio);
                            }
                        }
                    }catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            // Written after the loop even if some books failed, so the check does not run again.
            preferences.edit().putBoolean("validate_product_ratio", false).apply();
            Log.i(TAG, "validateProductRatio: -");
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }
    private void getMarkets() {
        // With a saved market, banners and static pages load at once while the market list is
        // fetched; without one, the market selection frame is shown.
        showProgressBar();
        Market market = getStoryApplication().getMarket();
        if(market != null) {
            loadPromoBanners(market);
            getStaticPages(market);
        }else {
            ConstraintLayout frame_market_selection = findViewById(R.id.frame_market_selection);
            frame_market_selection.setVisibility(View.VISIBLE);
        }
        OpenCartManagerV2 openCartManagerV2 = OpenCartManagerV2.getInstance();
        GetMarketsRequest getMarketsRequest = new GetMarketsRequest();
        getMarketsRequest.setKey("YOUR_OPENCART_API_KEY");
        getMarketsRequest.setEnv("prod");
        openCartManagerV2.getOpenCartInterface().getMarkets(getMarketsRequest).enqueue(new Callback<GetMarketsResponse>() {
            @Override
            public void onResponse(Call<GetMarketsResponse> call, Response<GetMarketsResponse> response) {
                Log.i(TAG, "getMarkets:onResponse: " + response);
                if(response.isSuccessful()) {
                    GetMarketsResponse getMarketsResponse = response.body();
                    if(getMarketsResponse != null) {
                        final List<Market> marketList = getMarketsResponse.getResults();
                        // The full list is stored on the application whether or not a market is
                        // already selected.
                        getStoryApplication().setMarkets(marketList);
                        for(Market market : marketList) {
                            Log.i(TAG, "getMarkets:onResponse: market = " + market);
                        }
                        Market market = getStoryApplication().getMarket();
                        Log.i(TAG, "getMarkets: market = " + market);
                        // With no saved market, a single market is chosen automatically and
                        // loaded; several markets show a picker with the first preselected; an
                        // empty list leaves the selection frame with nothing to pick.
                        if(market == null) {
                            if(marketList.size() == 1) {
                                market = marketList.get(0);
                                getStoryApplication().setMarket(market);
                                loadPromoBanners(market);
                                getStaticPages(market);
                            }else {
                                // Show Markets
                                hideProgressBar();
                                if(marketList.size() > 0) {
                                    final MarketListAdapter marketListAdapter = new MarketListAdapter(LaunchPhotocardActivity.this);
                                    marketListAdapter.setMarkets(marketList);
                                    marketListAdapter.setSelectedMarket(marketList.get(0));
                                    marketListAdapter.setOnItemClickListener(new MarketListAdapter.OnItemClickListener() {

                                        @Override
                                        public void onMarketCLicked(int position) {
                                            Log.i(TAG, "getMarkets: onMarketCLicked: position = " + position);
                                        }
                                    });
                                    RecyclerView recyclerView = findViewById(R.id.rv_markets);
                                    recyclerView.setAdapter(marketListAdapter);
                                    recyclerView.setHasFixedSize(true);

                                    LinearLayoutManager layoutManager
                                            = new LinearLayoutManager(LaunchPhotocardActivity.this, LinearLayoutManager.VERTICAL, false);
                                    recyclerView.setLayoutManager(layoutManager);

                                    marketListAdapter.notifyDataSetChanged();

                                    TextView btnStart = findViewById(R.id.btn_start);
                                    // Start stores the market picked in the list and loads its
                                    // banners, categories and static pages.
                                    btnStart.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Market selectedMarket = marketListAdapter.getSelectedMarket();
                                            getStoryApplication().setMarket(selectedMarket);
                                            loadPromoBanners(selectedMarket);
                                            getStaticPages(selectedMarket);
                                        }
                                    });
                                    ConstraintLayout frame_markets = findViewById(R.id.frame_markets);
                                    frame_markets.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                    else {
                        // An empty body, a failed response or a network failure fall back to the
                        // cached catalogue.
                        hideProgressBar();
                        loadProductsFromCache();
                    }
                }else {
                    hideProgressBar();
                    loadProductsFromCache();
                }
            }
            @Override
            public void onFailure(Call<GetMarketsResponse> call, Throwable t) {
                Log.i(TAG, "getMarkets:onFailure: " + t.getMessage());
                hideProgressBar();
                loadProductsFromCache();
            }
        });
    }
    private void getProductList(Market market) {
        // Hides the market list, labels the store (visible only with more than one market), then
        // sends two requests: categories for the home screen and full products for the cache.
        Log.i(TAG, "getProductList marketId = " + market.getMarketId());
        ConstraintLayout frame_markets = findViewById(R.id.frame_markets);
        frame_markets.setVisibility(View.GONE);

        TextView txtStoreName  = findViewById(R.id.txtStoreName);
        // Tapping the store name opens the account screen in market switching mode.
        txtStoreName.setOnClickListener(storeClickListener);
        SpannableString content = new SpannableString(market.getStoreName());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        txtStoreName.setText(content);
        showProgressBar();
        if(getStoryApplication().getMarkets().size() > 1) {
            txtStoreName.setVisibility(View.VISIBLE);
        }
        OpenCartManagerV2 openCartManagerV2 = OpenCartManagerV2.getInstance();
        ListProductsRequest listProductsRequest = new ListProductsRequest();
        listProductsRequest.setKey("YOUR_OPENCART_API_KEY");
        listProductsRequest.setEnv("prod");
        listProductsRequest.setVersion(2);
        listProductsRequest.setLanguage(Locale.getDefault().getLanguage());
        listProductsRequest.setMarketId(market.getMarketId());
        openCartManagerV2.getOpenCartInterface().listCategories(listProductsRequest).enqueue(new Callback<ListProductsResponse>() {
            @Override
            public void onResponse(Call<ListProductsResponse> call, Response<ListProductsResponse> response) {
                Log.i(TAG, "listCategories:onResponse: " + response);
                hideProgressBar();
                if(response.isSuccessful()) {
                    ListProductsResponse listProductsResponse = response.body();
                    if(listProductsResponse != null) {
                        // The category response builds the home layouts, refreshes the badge and
                        // starts the cart restore with the incomplete-order check.
                        loadcategoriesFromJSON(listProductsResponse);
                        updateRecentProjectCount();
                        checkAndRestoreTheCart(true);

                        ConstraintLayout frm_home = findViewById(R.id.frm_home);
                        frm_home.setVisibility(View.VISIBLE);

                        ConstraintLayout frame_market_selection = findViewById(R.id.frame_market_selection);
                        frame_market_selection.setVisibility(View.GONE);

                    }
                }
            }
            @Override
            public void onFailure(Call<ListProductsResponse> call, Throwable t) {
                hideProgressBar();
            }
        });
        // Set before the repository call; category taps made until the observer fires are
        // deferred.
        isLoadingProduct = true;
        OpenCartRepository.getInstance(LaunchPhotocardActivity.this).getProductsFromOC(market.getMarketId()).observe(this, new Observer<ListProductsResponse>() {
            @Override
            public void onChanged(ListProductsResponse listProductsResponse) {
                Log.i(TAG, "getProductsFromOC:onChanged:");
                isLoadingProduct = false;
                if(listProductsResponse != null) {
                    Gson gson = new Gson();
                    String json = gson.toJson(listProductsResponse);

                    // The product response replaces the cached catalogue file.
                    saveJSONToCache(json);
                }
                // A deferred category tap now opens the product screen and hides the dialog
                // goToProductSelectionPage showed.
                if(goToProductSelection) {
                    hideProgressDialog();
                    goToProductSelection = false;
                    Intent intent = new Intent(LaunchPhotocardActivity.this, ProductSelectionActivity.class);
                    startActivity(intent);
                }
            }
        });
    }
    private void getStaticPages(Market market) {
        Log.i(TAG, "getStaticPages marketId = " + market.getMarketId());
        // Cleared first, so pages from a previous market disappear; a failed request leaves the
        // map empty.
        OpenCartManager.getStaticPagesMap().clear();
        GetStaticPagesRequest getStaticPagesRequest = new GetStaticPagesRequest();
        getStaticPagesRequest.setKey("YOUR_OPENCART_API_KEY");
        getStaticPagesRequest.setMarketId(market.getMarketId());
        OpenCartManagerV2 openCartManagerV2 = OpenCartManagerV2.getInstance();

        openCartManagerV2.getOpenCartInterface().getStaticPages(getStaticPagesRequest).enqueue(new Callback<GetStaticPagesResponse>() {
            @Override
            public void onResponse(Call<GetStaticPagesResponse> call, Response<GetStaticPagesResponse> response) {
                Log.i(TAG, "getStaticPages:onResponse: " + response);
                if(response.isSuccessful()) {
                    GetStaticPagesResponse getStaticPagesResponse = response.body();
                    List<StaticPage> staticPageList = getStaticPagesResponse.getResults();
                    if(staticPageList != null) {
                        Log.i(TAG, "getStaticPages:onResponse: staticPages.size = " + staticPageList.size());
                        for(StaticPage staticPage : staticPageList) {
                            Log.i(TAG, "getStaticPages:onResponse: marketId = " + staticPage.getMarketId() + " slug = " + staticPage.getSlug() + " url = " + staticPage.getUrl());
                            // Pages are keyed by slug; a repeated slug keeps the last page.
                            OpenCartManager.getStaticPagesMap().put(staticPage.getSlug(), staticPage);
                        }
                    }
                }
            }
            @Override
            public void onFailure(Call<GetStaticPagesResponse> call, Throwable t) {
                Log.i(TAG, "getStaticPages:onFailure: error = " + t.getMessage());
            }
        });
    }
    private void getUploadRegion() {
        // Stores the server's upload region on GPSManager; a failed request keeps the current
        // region.
        GPSManager gpsManager = GPSManager.getInstance();


        gpsManager.getGpsInterface().getUploadRegion(gpsManager.getGpsAuth()).enqueue(new Callback<GetUploadRegionResponse>() {
            @Override
            public void onResponse(Call<GetUploadRegionResponse> call, Response<GetUploadRegionResponse> response) {
                Log.i(TAG, "getUploadRegion:onResponse: " + response);
                if(response.isSuccessful()) {
                    GetUploadRegionResponse getUploadRegionResponse = response.body();
                    if(getUploadRegionResponse != null) {
                        UploadRegionResult uploadRegionResult = getUploadRegionResponse.getResult();
                        Log.i(TAG, "getUploadRegion:onResponse: region = " + uploadRegionResult.getTargetRegion());
                        GPSManager.getInstance().setRegion(uploadRegionResult.getTargetRegion());
                    }
                }
            }
            @Override
            public void onFailure(Call<GetUploadRegionResponse> call, Throwable t) {
                Log.i(TAG, "getUploadRegion:onFailure: error = " + t.getMessage());
            }
        });
    }

    private void openProject(String projectId, boolean showToast) {
        // Opens a project by its database id, from a notification or a deep link.
        Log.i(TAG, "openProject: projectId = " + projectId);
        try {
            // A non-numeric id throws NumberFormatException, which the catch below logs.
            int pId = Integer.parseInt(projectId);
            PrintProject project = PrintProjectDatabaseHelper.getProjectById(this, pId);

            if (project != null) {
                Log.i(TAG, "openProject: project state = " + project.getState());
                Log.i(TAG, "openProject: printType = " + project.getProduct().getPrintType());
                if (ProductUtils.isIxriTra(project.getProduct())) {
                    // open book edit activity
                    CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, project.getIxritraId());
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collection = CollectionMediaDescriptorDatabase.Collections.query(this, ixriTra.getSourceCollectionId(), true);
                    if (collection != null) {
                        IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                        if (collection.getCurrentStatus() == CollectionMediaDescriptorDatabase.Status.COMPLETED) {
                            getStoryApplication().setSelectedProduct(project.getProduct());
                            Intent i = new Intent(this, BookEditActivity.class);
                            i.putExtra("hide_book_category", true);
                            // A paid photo book still opens, but without the saved-project flag.
                            if (project.getState() != PrintProject.State.PAID) {
                                i.putExtra("open_saved_project", true);
                            }
                            startActivity(i);
                        } else {
                            startActivity(new Intent(this, BookEditActivity.class));
                        }
                    }
                } else {
                    // A paid non-book project is cloned into a new SAVED project and the copy is
                    // opened, leaving the paid order unchanged.
                    if (project.getState() == PrintProject.State.PAID) {
                        // save project as new entry
                        PrintProject newPrintProject = project.clone();
                        newPrintProject.setTitle(project.getTitle());
                        newPrintProject.setProductId(project.getProduct().getId());
                        newPrintProject.setState(PrintProject.State.SAVED);
                        PrintProjectDatabaseHelper.saveProject(newPrintProject, this);
                        Log.i(TAG, "openProject: new project id = " + newPrintProject.getId());
                        project = newPrintProject;
                    }

                    getStoryApplication().setSelectedProduct(project.getProduct());

                    // The editor is picked in the same order as in openLastProject.
                    if (ProductUtils.isMPSS(project.getProduct()) || (ProductUtils.isTemplates(project.getProduct()) && ProductUtils.isSPSS(project.getProduct()))) {
                        Intent i = new Intent(this, ArrangeActivity.class);
                        i.putExtra("project_id", project.getId());
                        i.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_LOAD);
                        startActivity(i);
                    } else if (ProductUtils.isQuikPrints(project.getProduct())) {
                        Intent i = new Intent(this, QuikPrintsActivity.class);
                        i.putExtra("project_id", project.getId());
                        i.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_LOAD);
                        startActivity(i);
                    } else if(ProductUtils.isCalendar(project.getProduct())){
                        //open calendar upload photo activity
                        Intent i = new Intent(this, ArrangeCalActivity.class);
                        i.putExtra("project_id", project.getId());
                        i.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_LOAD);
                        startActivity(i);
                    }else {
                        Intent i = new Intent(this, EditPhotosActivityV2.class);
                        i.putExtra("project_id", project.getId());
                        i.putExtra("request_code", EditPhotosActivityV2.REQUEST_CODE_LOAD);
                        startActivity(i);
                    }
                }
            } else {
                // Only notification opens show the toast; deep links pass false.
                if (showToast) {
                    ToastUtils.showToast(this, "The project no longer exist");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openFeedbackDialog() {
        // Love It opens the store listing; Give Feedback opens the submit dialog, and submitting
        // shows the thank-you dialog.
        new FeedbackDialog(this, new FeedbackDialog.ClickListener() {
            @Override
            public void onClickLoveIt() {
                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException ex) {
                    Log.i(TAG, "onClickLoveIt: error = " + ex.getMessage());
                }
            }

            @Override
            public void onClickGiveFeed() {
                new SubmitFeedbackDialog(LaunchPhotocardActivity.this, new SubmitFeedbackDialog.ClickListener() {
                    @Override
                    public void onSubmit() {
                        new ThankYouDialog(LaunchPhotocardActivity.this).show();
                    }
                }).show();
            }
        }).show();
    }

    private void parseDeepLinkData(Uri uri) {
        // Only the first parameter present is used, in the order projectId, category, sku;
        // ?category=c&sku=s opens category c only.
        String projectId = uri.getQueryParameter("projectId");
        String category = uri.getQueryParameter("category");
        String productSKU = uri.getQueryParameter("sku");

        Log.i(TAG, "parseDeepLinkData: projectId = " + projectId);
        Log.i(TAG, "parseDeepLinkData: category = " + category);
        Log.i(TAG, "parseDeepLinkData: productSKU = " + productSKU);

        if (projectId != null) {
            // open deep linked project
            openProject(projectId, false);
        } else if (category != null) {
            // open deep linked category
            Category cat = ProductUtils.getCategoryForSlug(category);
            if (cat != null) {
                goToProductSelectionPage(cat);
            }
        } else if (productSKU != null) {
            // open deep linked product details page
            Product product = ProductUtils.getProductSkuMap().get(productSKU);
            if (product != null) {

                // A product link also passes optional promo price and code to the info screen.
                String price = uri.getQueryParameter("price");
                String promoCode = uri.getQueryParameter("promoCode");

                Log.i(TAG, "parseDeepLinkData: promoPrice = " + price);
                Log.i(TAG, "parseDeepLinkData: promoCode = " + promoCode);

                getStoryApplication().setSelectedProduct(product);
                Intent i = new Intent(this, ProductInfoActivity.class);
                i.putExtra("promoPrice", price);
                i.putExtra("promoCode", promoCode);
                startActivity(i);
            }
        }
    }


    private void startHelpLaunch(final List<Category> categories) {

        Log.i(TAG, "startHelpLaunch:");
        final SpotLightView targetView = findViewById(R.id.spotlight);


        // Delayed 250 ms so the grid has laid out rows that findViewByPosition can return.
        targetView.postDelayed(new Runnable() {
            @Override
            public void run() {

                List<HelpJourneyItem> list = new ArrayList<>();

                int bannerIndex = -1;
                int firstCategoryIndex = -1;

                // grid type 3 is a banner, any other non-zero type is a category
                for (Category item : categories) {
                    // indexOf returns the first equal item. For [heading, banner, heading,
                    // category A], bannerIndex is 1 and firstCategoryIndex is 3.
                    if (item.getGridType() == 3) {
                        bannerIndex = categories.indexOf(item);
                        continue;
                    }
                    if (item.getGridType() != 0) {
                        firstCategoryIndex = categories.indexOf(item);
                        break;
                    }
                }

                Log.i(TAG, "startHelpLaunch: bannerIndex = " + bannerIndex);
                Log.i(TAG, "startHelpLaunch: firstCategoryIndex = " + firstCategoryIndex);

                RecyclerView rvAllCategoriesGrid = findViewById(R.id.rvAllCategoriesGrid);

                final RecyclerView.LayoutManager layoutManager = rvAllCategoriesGrid.getLayoutManager();
                if (layoutManager != null) {
                    Log.i(TAG, "startHelpLaunch: childCount = " + layoutManager.getChildCount());
                    // An index left at -1, or a row not laid out, gives null and its step is
                    // skipped.
                    View view = layoutManager.findViewByPosition(bannerIndex);
                    if (view != null) {
                        list.add(new HelpJourneyItem(view,
                                getString(R.string.txt_watch_this_space_for_current_promos),
                                "home_vertical_banners"));
                    }

                    View view1 = layoutManager.findViewByPosition(firstCategoryIndex);
                    if (view1 != null) {
                        list.add(new HelpJourneyItem(view1,
                                getString(R.string.txt_choose_any_product_category_and_get_started),
                                "home_vertical_categories"));
                    }
                } else {
                    Log.i(TAG, "startHelpLaunch: layoutManager null");
                }


                // Runs only for the vertical style and once the tips overlay is gone, so on a
                // first launch the Start button in the tips starts it instead.
                if (ProductUtils.getHomePageDisplayStyle().equals("vertical") && getFrmTipsPager().getVisibility() == View.GONE) {
                    HelpUtils.startHelpJourney(LaunchPhotocardActivity.this, list, targetView);
                }
            }
        }, 250);
    }

    private void startHelpLaunch() {
        // Builds spotlight steps for the horizontal banner pager and the top seller pager.
        Log.i(TAG, "startHelpLaunch:");
        final SpotLightView targetView = findViewById(R.id.spotlight);


        targetView.postDelayed(new Runnable() {
            @Override
            public void run() {

                List<HelpJourneyItem> list = new ArrayList<>();

                ViewPager vpBanners = findViewById(R.id.vpBanners);
                // A pager with no child views yet gives null, and that step is skipped.
                View view = vpBanners.getChildAt(0);
                if (view != null) {
                    list.add(new HelpJourneyItem(view,
                            getString(R.string.txt_watch_this_space_for_current_promos),
                            "home_horizontal_banners"));
                }

                ViewPager vpTopSellers = findViewById(R.id.vpTopSellers);
                View view1 = vpTopSellers.getChildAt(0);
                if (view1 != null) {
                    list.add(new HelpJourneyItem(view1,
                            getString(R.string.txt_choose_any_product_category_and_get_started),
                            "home_horizontal_categories"));
                }


                // Runs only for the horizontal style with the tips overlay gone.
                if (ProductUtils.getHomePageDisplayStyle().equals("horizontal") && getFrmTipsPager().getVisibility() == View.GONE) {
                    HelpUtils.startHelpJourney(LaunchPhotocardActivity.this, list, targetView);
                }
            }
        }, 250);
    }

    private void startHelpDrafts() {
        // A single spotlight step on the drafts button.
        Log.i(TAG, "startHelpJourney:");
        List<HelpJourneyItem> list = new ArrayList<>();
        list.add(new HelpJourneyItem(getButtonDrafts(),
                getString(R.string.txt_find_ongoing_projects_here_when_you_are_ready_to_continue),
                "home_drafts"));
        HelpUtils.startHelpJourney(this, list, findViewById(R.id.spotlight));
    }

    private void startHelpCart() {
        // A single spotlight step on the cart badge.
        Log.i(TAG, "startHelpCart:");
        List<HelpJourneyItem> list = new ArrayList<>();
        list.add(new HelpJourneyItem(getFrmCartCount(),
                getString(R.string.txt_find_all_finished_projects_here_when_you_are_ready_to_checkout),
                "home_cart"));
        HelpUtils.startHelpJourney(this, list, findViewById(R.id.spotlight));
    }

    private void goToProductSelectionPage(Category category) {
        // The category is stored before either path, so ProductSelectionActivity reads it whether
        // it opens now or after the deferred load.
        ProductUtils.setSelectedCategory(category);
        if (isLoadingProduct) {
            // show loader
            goToProductSelection = true;
            showProgressDialog();
        } else {
            startActivity(new Intent(this, ProductSelectionActivity.class));
        }
    }

    /**
     * First copies bundled overlay assets into getFilesDir(), then downloads each mapped file; a
     * file that already exists by name is never copied or downloaded again.
     */
    private class DownloadOverlaysTask extends AsyncTask<Void, Void, Void> {

        private Map<String, String> downloadMap;

        public DownloadOverlaysTask(Map<String, String> downloadMap) {
            this.downloadMap = downloadMap;
        }

        @Override
        protected Void doInBackground(Void... values) {

            long start = System.currentTimeMillis();

            List<String> asssetList = new ArrayList<>();

            try {
                // A failed asset listing leaves the list empty, and the copy step is skipped.
                asssetList = Arrays.asList(getAssets().list("overlays"));
            } catch (IOException e) {
                e.printStackTrace();
            }


            Log.i(TAG, "DownloadOverlaysTask: asssetList.size = " + asssetList.size());

            for (String fileName : asssetList) {
                Log.i(TAG, "DownloadOverlaysTask: assset fileName = " + fileName);
                // check if file already exists
                File file = new File(getFilesDir(), fileName);
                if (!file.exists()) {
                    try {
                        FileOutputStream outputStream = new FileOutputStream(file);

                        // Copies in 1 KB chunks until read returns no data.
                        byte[] buffer = new byte[1024];
                        int length;
                        InputStream inputStream = getAssets().open("overlays" +"/" + fileName);
                        while ((length = inputStream.read(buffer)) > 0) {
                            outputStream.write(buffer, 0, length);
                        }
                        inputStream.close();

                        outputStream.flush();
                        outputStream.close();

                        Log.i(TAG, "DownloadOverlaysTask: -- copied file.path = " + file.getAbsolutePath());
                        Log.i(TAG, "DownloadOverlaysTask: -- copied file.exists = " + file.exists());

                    } catch (Exception e) {
                        // A failed copy is logged and the loop moves on to the next file.
                        Log.e(TAG, "DownloadOverlaysTask: -- copy error");
                    }
                }
            }

            long end1 = System.currentTimeMillis();
            Log.i(TAG, "DownloadOverlaysTask: assets copied in = " + (end1 - start));


            Log.i(TAG, "DownloadOverlaysTask: downloadMap.size = " + downloadMap.keySet().size());
            // Keys are file names under getFilesDir() and values are the URLs they are downloaded
            // from.
            for (String fileName : downloadMap.keySet()) {
                Log.i(TAG, "DownloadOverlaysTask: download fileName = " + fileName);
                // check if file already exists
                File file = new File(getFilesDir(), fileName);
                if (!file.exists()) {
                    try {
                        String fileUrl = downloadMap.get(fileName);
                        Log.i(TAG, "DownloadOverlaysTask: -- URL = " + fileUrl);

                        URL url = new URL(fileUrl);
                        // The image is decoded into a Bitmap, then written back out, not copied
                        // byte for byte.
                        Bitmap bitmap = BitmapFactory.decodeStream(FirebasePerfUrlConnection.openStream(url));

                        FileOutputStream outputStream = new FileOutputStream(file);

                        // Names ending in "png" are written as PNG, where the quality value has no
                        // effect; every other name is written as JPEG at quality 90.
                        if (fileName.endsWith("png")) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream);
                        } else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                        }

                        outputStream.close();

                        Log.i(TAG, "DownloadOverlaysTask: -- downloaded file.path = " + file.getAbsolutePath());
                        Log.i(TAG, "DownloadOverlaysTask: -- downloaded file.exists = " + file.exists());

                    } catch (Exception e) {
                        // A failed download is logged and the loop moves on to the next entry.
                        Log.e(TAG, "DownloadOverlaysTask: -- download error");
                    }
                }
            }
            long end2 = System.currentTimeMillis();
            Log.i(TAG, "DownloadOverlaysTask: all completed in = " + (end2 - start));
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // No progress is published, so this only calls through to the superclass.
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Nothing runs after completion beyond the superclass call.
            super.onPostExecute(aVoid);
        }
    }}

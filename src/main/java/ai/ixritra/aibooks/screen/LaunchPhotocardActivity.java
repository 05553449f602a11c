package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.account.AccountActivityV2;
import ai.ixritra.aibooks.account.OrderHistoryActivity;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.dialog.ContinueEditingDialog;
import ai.ixritra.aibooks.dialog.ResumeOrderDialog;
import ai.ixritra.aibooks.imp.IMPUtils;
import ai.ixritra.aibooks.notifications.NotificationHandlingActivity;
import ai.ixritra.aibooks.notifications.NotificationRepository;
import ai.ixritra.aibooks.notifications.local.entity.NotificationEntity;
import ai.ixritra.aibooks.products.item.Category;
import ai.ixritra.aibooks.products.item.Titles;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.Banner;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.permission.PermissionHandler;
import ai.dalridex.ixritra.screen.PromotionAdapter;
import ai.dalridex.ixritra.utils.SharedPrefManager;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Home screen. It holds the UI back until every required permission is granted, routes
 * notification extras and deep links to other screens, and hosts the side drawer.
 */
public class LaunchPhotocardActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String PRODUCTS_JSON = "prod_products.json";

    /**
     * Results from started screens are told apart only by these codes, so each value in 1000–1011
     * must stay unique.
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

    public static final String KEY_SHOW_GUIDE_FIRST_LAUNCH = "show_guide_first_launch";
    public static final String KEY_VALIDATE_PRODUCT_RATIO = "validate_product_ratio";
    public static final String KEY_YEAR_BOOK = "key.year.book";

    public static final int TOTAL_NUMBER_OF_GUIDE_PAGE = 5;

    private static final String TAG = LaunchPhotocardActivity.class.getCanonicalName();
    private int permissionCount;
    private PermissionHandler permissionHandler;

    private PagerAdapter mTipsPagerAdapter;

    private Titles titles;

    private WeakReference<TextView> tvCloseTips, tvStartTips;


    private SharedPreferences preferences;
    public ProgressDialog mProgressDialog;
    private ResumeOrderDialog resumeOrderDialog;
    private ContinueEditingDialog continueEditingDialog;

    private boolean isStartedUI = false, isRTL = false;
    private boolean isCalledIMP = false;


    private PromotionAdapter promotionAdapter;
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

    boolean isLoadingProduct = false;
    boolean goToProductSelection = false;
    private LiveData<List<CollectionMediaDescriptorDatabase.IxriTra>> liveData;
    private Observer<List<CollectionMediaDescriptorDatabase.IxriTra>> observer;

    private List<Category> topSellers = new ArrayList<>();
    private List<Category> others = new ArrayList<>();

    private int updateType = 0;

    // Opens the account screen in market switching mode
    private View.OnClickListener storeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(LaunchPhotocardActivity.this, AccountActivityV2.class);
            intent.putExtra("switchMarket", true);
            startActivityForResult(intent, REQUEST_CODE_ACCOUNT);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure here is printed and ignored so that Crashlytics setup cannot stop the screen
        // from being created.
        try {FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);} catch (Throwable tr) {tr.printStackTrace();}

        setContentView(R.layout.activity_launch_photocard);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getColor(R.color.colorHomeTopBarBG));

        isRTL = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        createNavigationDrawer();

        permissionHandler = new PermissionHandler(this);
        Log.i(TAG, "onCreate: SDK_INT = " + Build.VERSION.SDK_INT);
        // Checks run from the highest API level down, because a TIRAMISU device also passes the Q
        // check. permissionCount records the size of the chosen set so the result handler can skip
        // results of a different length.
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

        // If access is already granted, the UI starts here. Otherwise it starts later from
        // onRequestPermissionsResult or onResume. The same request code 10001 is used on every
        // request path.
        if(permissionHandler.hasGrantedAllPermissions()) {
            startUI();
        }   else {
            getFrmPermissionBg().setVisibility(View.VISIBLE);
            permissionHandler.requestPermissionsWithCode(10001);
        }

        // The referral lookup runs whether or not permissions are granted.
        getRefId();

        Uri intentData = getIntent().getData();
        if (intentData != null) {
            Log.v("IntentData", String.valueOf(intentData));
            String deeplinkString = intentData.toString();
            // This is a substring match, so the prefix counts anywhere in the URI, including
            // inside a query value.
            if (deeplinkString.contains("aibooks://referral")) {
                goReferActivity();
            }
        }

        try {
            Bundle bundle = getIntent().getExtras();
            if(bundle != null) {
                Log.v("IntentData2", String.valueOf(bundle));
                // Notification payload. Tracking is sent for every action type, including unknown
                // ones. The email is empty when no user is signed in. Unknown types map to -1 and
                // open nothing.
                if(bundle.get("action") != null) {
                    int action = 0;
                    String actionType = bundle.get("action").toString();
                    String email = "";
                    User user = OpenCartManager.getCurrentUser(this);
                    if(user != null) {
                        email = user.getEmail();
                    }
                    String notId = "none";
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
                        // Actions 0, 3, 4 and 5 need a "reference" extra. If it is missing,
                        // toString() throws, the outer catch logs it, and no screen opens. Cart
                        // and feedback need no reference.
                        String projectId = bundle.get("reference").toString();
                        openProject(projectId, true);
                    }   else if(action == 1) {
                        goToCheckoutActivity();
                    }   else if(action == 2) {
                        openFeedbackDialog();
                    }   else if(action == 3) {
                        String reference = bundle.get("reference").toString();
                        Intent intent = new Intent(LaunchPhotocardActivity.this, NotificationHandlingActivity.class);
                        intent.putExtra("notification_action", 999);
                        intent.putExtra("reference", reference);
                        startActivity(intent);
                    }   else if(action == 4) {
                        String reference = bundle.get("reference").toString();
                        Intent intent = new Intent(LaunchPhotocardActivity.this, OrderHistoryActivity.class);
                        intent.putExtra("orderId", reference);
                        startActivity(intent);
                    } else if(action == 5) {
                        String reference = bundle.get("reference").toString();
                        Intent intent = new Intent(LaunchPhotocardActivity.this, NotificationHandlingActivity.class);
                        intent.putExtra("notification_action", 997);
                        intent.putExtra("reference", reference);
                        startActivity(intent);
                    }
                }
            }
        }   catch (Exception e) {
            Log.i(TAG, "Exception: " + e.getMessage());
        }
    }

    /**
     * This runs on every onResume. The LiveData is bound to this activity's lifecycle. With no
     * device id the badge is left as it is. With zero new items the plain menu icon is shown and
     * the count is hidden.
     */
    private void getNotifications() {
        String deviceId = getStoryApplication().getFirebaseDeviceId();
        if(deviceId != null)    {
            NotificationRepository notificationRepository = new NotificationRepository(getStoryApplication().getNotificationDatabase());
            notificationRepository.getNotifications(deviceId).observe(LaunchPhotocardActivity.this, new Observer<List<NotificationEntity>>() {
                @Override
                public void onChanged(List<NotificationEntity> notificationEntities) {
                    Log.i(TAG, "getNotifications: notifications.size = " + notificationEntities.size());
                    int newNotifications = 0;
                    for (NotificationEntity notificationEntity : notificationEntities) {
                        if(notificationEntity.isNew())  {
                            newNotifications++;
                        }
                    }

                    Log.i(TAG, "getNotifications: newNotifications = " + newNotifications);

                    TextView txtNotificationCount = findViewById(R.id.txtNotificationCount);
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

    /**
     * getBooleanQueryParameter is false when the parameter is absent or its value is "false" or
     * "0". So "?referral_id=0" stores nothing, while "?referral_id=abc" stores "abc".
     */
    private void getRefId() {
        FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener(LaunchPhotocardActivity
                .this, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }
                        if (deepLink != null && deepLink.getBooleanQueryParameter("referral_id", false)) {
                            Log.v("CheckDeeplink", String.valueOf(deepLink));
                            SharedPrefManager sharedPrefManager = new SharedPrefManager(LaunchPhotocardActivity.this);
                            sharedPrefManager.saveRefId(deepLink.getQueryParameter("referral_id"));
                        }


                    }
                });
    }

    /**
     * The request code is not checked. Every result re-tests the full permission set.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(permissionHandler.hasGrantedAllPermissions()) {
            Log.i(TAG, "onRequestPermissionsResult: GRANTED!");
            startUI();
        }   else {
            Log.i(TAG, "onRequestPermissionsResult: DENIED!");
            // A result whose length differs from the requested set returns here without showing
            // the settings button.
            if(permissions == null || permissions.length != permissionCount) {
                Log.i(TAG, "onRequestPermissionsResult: permissions is invalid!");
                return;
            }

            Log.i(TAG, "onRequestPermissionsResult: permissions.length: " + permissions.length);
            // The choice between asking again and sending the user to system settings looks only
            // at WRITE_EXTERNAL_STORAGE, whichever permission set was requested.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Log.i(TAG, "onRequestPermissionsResult: TRUE");
                getButtonGoToSettings().setText(getResources().getString(R.string.txt_allow_access));// Allow Access
                getButtonGoToSettings().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hiding the button first matters. onResume only re-requests while the
                        // button is GONE, so a visible button waits for a tap instead of prompting
                        // on every resume.
                        getButtonGoToSettings().setVisibility(View.GONE);
                        permissionHandler.requestPermissionsWithCode(10001);
                    }
                });
            }   else {
                Log.i(TAG, "onRequestPermissionsResult: FALSE");
                getButtonGoToSettings().setText(getResources().getString(R.string.txt_go_to_settings)); // Go to Settings
                getButtonGoToSettings().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getButtonGoToSettings().setVisibility(View.GONE);
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        // Application details settings are opened in their own task. Returning
                        // from them triggers onResume, which re-checks the grants.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }

            getButtonGoToSettings().setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Three cases: closeMenu, marketChanged, or neither. A deep link is only parsed when both
        // flags are false.
        boolean closeMenu = intent.getBooleanExtra("closeMenu", false);
        Log.i(TAG, "onNewIntent: closeMenu = " + closeMenu);

        if(closeMenu) {
            getDrawerMenu().closeDrawer(GravityCompat.START);
        }

        boolean marketChanged = intent.getBooleanExtra("marketChanged", false);
        Log.i(TAG, "onNewIntent: marketChanged = " + marketChanged);

        if(marketChanged) {
            Market market = getStoryApplication().getMarket();

            // With no market set, nothing is reset even though marketChanged was true.
            if(market != null) {
                final List<ShoppingCartItem> shoppingCartItems = getStoryApplication().getShoppingCartItems();
                // Cart projects are moved back to SAVED before the cart is cleared, because the
                // items can only be read from the cart while it still holds them.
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
                    // This resets the per-user key "<email>_current_order_id" to 0, so no order id
                    // from the previous market carries over.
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

        // Portrait is requested on every resume. Any failure is printed and ignored.
        try {setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);} catch (Throwable tr) {tr.printStackTrace();}

        IxriTraUiEngine.getInstance().validateAllCollectionAndIxriTra(this);

        try {Log.i(TAG, "onResume: app version: v3.7.45");} catch (Exception e) {e.printStackTrace();}
        // When access is granted, the settings button is hidden and startUI runs only once,
        // guarded by isStartedUI. The recent project count is refreshed on every resume.
        if(permissionHandler.hasGrantedAllPermissions()) {
            Log.i(TAG, "onResume: isStartedUI: " + isStartedUI);
            getButtonGoToSettings().setVisibility(View.GONE);
            if(!isStartedUI) {
                startUI();
            }

            updateRecentProjectCount();
        }   else {
            // When access is denied, permissions are asked for again only if the button is hidden.
            // See the click handlers in onRequestPermissionsResult.
            if(getButtonGoToSettings().getVisibility() == View.GONE) {
                getFrmPermissionBg().setVisibility(View.VISIBLE);
                permissionHandler.requestPermissionsWithCode(10001);
            }
        }

        // The cart icon, analytics and notification badge are refreshed on every resume, whether
        // or not permissions are granted.
        updateCartIcon();

        UserDataAnalyticsUtils.setScreenName(this,"LaunchPhotocardActivity","screen_launch");
        UserDataAnalyticsUtils.logEvent("resume_screen_launch");

        // AppsFlyer SDK
        AppsFlyerUtils.trackEvent(this, "resume_screen_launch");

        getNotifications();
    }

    /**
     * Logs one hash per signing certificate. "SHA" gives a 20-byte SHA-1 digest, which encodes to
     * 28 Base64 characters. Flag 0 is Base64.DEFAULT, so the logged string ends with a line break.
     */
    public void printHashKey() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), 0));
                Log.i(TAG, "printHashKey: Hash Key: " + hashKey);
            }
        } catch (Exception e) {
            Log.e(TAG, "printHashKey: error = ", e);
        }
    }

}

/*
 * Runs the app's home screen. It first checks for an immediate in-app update and for runtime
 * permissions, and it builds the real UI in startUI only once every permission is granted. startUI
 * sets up the side drawer, the horizontal promotion list, the first-launch tips pager and the
 * notice for orders whose upload did not finish. The lifecycle callbacks share one isStartedUI
 * flag: onCreate, onRequestPermissionsResult and onResume can each reach startUI, but onResume
 * skips it once the flag is set. Views are found lazily through getters that cache weak
 * references, and screens opened from here report back through onActivityResult under the
 * REQUEST_CODE_* values.
 */
package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.database.OrderDatabaseHelper;
import ai.dalridex.ixritra.database.OrderEntity;
import ai.dalridex.ixritra.opencart.OpenCartInterface;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.Banner;
import ai.dalridex.ixritra.opencart.item.BannerResponse;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.permission.PermissionHandler;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPicker;
import ai.dalridex.ixritra.screen.mediapickerV3.MediaPickerActivity;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;
import ai.dalridex.ixritra.utils.service.PowerConnectionJobService;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.asset.ixritra.ui.screen.CoverLayoutSetting;
import com.dranoto.v3.gps.GpsClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Also serves as the click listener for the drawer rows wired in createNavigationDrawer, so one
 * onClick handles them all by dispatching on the view id.
 */
public class LaunchActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = LaunchActivity.class.getName();

    /**
     * Intent extra key read by the collection list screen; goCollectionListActivity always sends
     * false under it from this screen.
     */
    public static final String KEY_YEAR_BOOK = "key.year.book";
    /**
     * Default-preferences key for the tips overlay: a missing value reads as true, so the tips
     * show on every startUI until the close button stores false.
     */
    public static final String KEY_SHOW_GUIDE_FIRST_LAUNCH = "show_guide_first_launch";

    /**
     * Codes 1000 to 1012 are all distinct, so onActivityResult can tell which screen returned; the
     * web screens also get their code as a "requestCode" extra. The permission request uses 10001,
     * which is outside this range and is not checked when its result arrives.
     */
    public static final int REQUEST_CODE_LOGIN = 1000;
    public static final int REQUEST_CODE_ACCOUNT = 1001;
    public static final int REQUEST_CODE_SAVED_ADDRESSES = 1002;
    public static final int REQUEST_CODE_MY_ORDERS = 1003;
    public static final int REQUEST_CODE_NOTIFICATIONS = 1004;
    public static final int REQUEST_CODE_CUSTOMER_SUPPORT = 1005;
    public static final int REQUEST_CODE_TRANSACTION_INFO = 1006;
    public static final int REQUEST_CODE_PRIVACY_POLICY = 1007;
    public static final int REQUEST_CODE_ABOUT = 1008;
    public static final int REQUEST_CODE_UPLOAD = 1009;
    public static final int REQUEST_CODE_APP_UPDATE = 1010;
    public static final int REQUEST_CODE_TERMS_AND_CONDITIONS = 1011;
    public static final int REQUEST_CODE_SURVEY = 1012;

    /**
     * Set in checkForAppUpdates during onCreate; resumeAppUpdate runs from onResume and
     * dereferences it, so onCreate must keep creating it first.
     */
    private AppUpdateManager appUpdateManager;
    /**
     * Set to true inside startUI and never cleared in this class, so onResume calls startUI at
     * most once per activity instance; onCreate and onRequestPermissionsResult call startUI
     * without reading it.
     */
    private boolean isStartedUI = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        // The update lookup is asynchronous and does not wait for the permission check below; if
        // an immediate update is found, its full-screen flow can cover this screen at any point.
        checkForAppUpdates();

        // Must be created here because onResume and onRequestPermissionsResult both call into it
        // without a null check.
        permissionHandler = new PermissionHandler(this);
        // From API 33 the storage permissions are never granted; the media one stands for them.
        permissionHandler.setPermissions(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Constants.PERMISSIONS_ANDROID_TIRAMISU : Constants.PERMISSIONS);

        // With everything granted the UI starts at once; otherwise the system dialog is shown, and
        // its answer comes back through onRequestPermissionsResult, which starts the UI on a
        // grant.
        if(permissionHandler.hasGrantedAllPermissions()){
            startUI();
        }else{
            permissionHandler.requestPermissionsWithCode(10001);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible, including after returning from the login
        // screen, so the greeting and the signed-in rows follow the current user without a
        // separate refresh step.
        updateNavigationDrawer();
    }

    /**
     * Asks Play for update information and, only when an update is available and the immediate
     * type is allowed, starts the blocking update flow. Its result is reported under
     * REQUEST_CODE_APP_UPDATE. No failure listener is attached, so a failed lookup leaves the
     * screen running as it is.
     */
    private void checkForAppUpdates(){
        Log.i(TAG, "checkForAppUpdates version = 3.7.45");
        appUpdateManager = AppUpdateManagerFactory.create(this);
        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                Log.i(TAG, "checkForAppUpdates: updateAvailability = " + appUpdateInfo.updateAvailability());
                // Both conditions must hold. For example, an available update that allows only the
                // flexible type fails the second test, and nothing is shown.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)){
                    try {
                        // If the update intent cannot be sent, the stack trace is printed and the
                        // app goes on with the installed build.
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, LaunchActivity.this, REQUEST_CODE_APP_UPDATE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Called on every resume. If an immediate update was already started and the user left it,
     * Play reports DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, and the flow is started again so that
     * the update screen comes back. Any other availability does nothing here.
     */
    private void resumeAppUpdate(){
        Log.i(TAG, "resumeAppUpdate+");
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                Log.i(TAG, "resumeAppUpdate: updateAvailability = " + appUpdateInfo.updateAvailability());
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS){
                    try {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, LaunchActivity.this, REQUEST_CODE_APP_UPDATE);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Switches the drawer between its signed-out and signed-in forms, depending on whether
     * OpenCartManager returns a stored user. Signed out: the account, order and address rows are
     * hidden and the last row is shown with the login label. Signed in: those three rows are
     * shown, the last row is hidden, and the greeting carries the user's name.
     */
    private void updateNavigationDrawer(){
        Log.i(TAG, "updateNavigationDrawer+");
        User currentUser = OpenCartManager.getCurrentUser(LaunchActivity.this);
        Log.i(TAG, "updateNavigationDrawer: currentUser = " + currentUser);
        if(currentUser == null){
            getFrmAccount().setVisibility(View.GONE);
            getFrmYourOrder().setVisibility(View.GONE);
            getFrmAddressBook().setVisibility(View.GONE);
            getTvSignIn().setText("");
            getTvSignIn().setText(getString(R.string.txt_it_s_good_to_see_you_));
            getTvHello().setText(getString(R.string.txt_hello_there_));
            getTvLogout().setText(getString(R.string.txt_login));
            getFrmLogout().setVisibility(View.VISIBLE);
        }else{
            getFrmAccount().setVisibility(View.VISIBLE);
            getFrmYourOrder().setVisibility(View.VISIBLE);
            getFrmAddressBook().setVisibility(View.VISIBLE);
            getTvHello().setText(getString(R.string.txt_welcome));
            getTvLogout().setText(getString(R.string.txt_logout));
            getFrmLogout().setVisibility(View.GONE);
            // A signed-in user must have a non-null display name, because concat is called on it
            // directly; the honorific suffix is appended after the name.
            getTvSignIn().setText(currentUser.getDisplayName().concat(" 様"));
        }
    }

    /**
     * Registers this activity as the click listener for all nine drawer rows, and logs a launch
     * event to both analytics utilities when a user is already signed in. It only wires listeners;
     * row visibility and labels come from updateNavigationDrawer.
     */
    private void createNavigationDrawer() {
        Log.i(TAG, "createNavigationDrawer+");
        getFrmAccount().setOnClickListener(LaunchActivity.this);
        getFrmYourOrder().setOnClickListener(LaunchActivity.this);
        getFrmAddressBook().setOnClickListener(LaunchActivity.this);
        getFrmNotifications().setOnClickListener(LaunchActivity.this);
        getFrmSupport().setOnClickListener(LaunchActivity.this);
        getFrmPrivacy().setOnClickListener(LaunchActivity.this);
        getFrmAbout().setOnClickListener(LaunchActivity.this);
        getFrmTransacioinInfo().setOnClickListener(LaunchActivity.this);
        getFrmLogout().setOnClickListener(LaunchActivity.this);

        User currentUser = OpenCartManager.getCurrentUser(LaunchActivity.this);
        Log.i(TAG, "createNavigationDrawer: currentUser = " + currentUser);
        if(currentUser != null){
            UserDataAnalyticsUtils.logEvent("user_logged_in_on_launch");
            AppsFlyerUtils.trackEvent(LaunchActivity.this, "user_logged_in_on_launch");
        }

        getButtonProduction().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i(TAG, "onCheckedChanged: checked = " + isChecked);
            }
        });
    }

    /**
     * Created in onCreate with the permission list that matches the API level; all later checks
     * ask this handler rather than reading grantResults.
     */
    private PermissionHandler permissionHandler;
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(permissionHandler.hasGrantedAllPermissions()){
            Log.i(TAG, "onRequestPermissionsResult: GRANTED!");
            startUI();
            return;
        }

        Log.i(TAG, "onRequestPermissionsResult: DENIED!");
        // If the system interrupts the request it delivers an empty permissions array. That case,
        // or any array whose length differs from Constants.PERMISSIONS, only logs here and leaves
        // the panel as it was.
        if (permissions != null
                && permissions.length == Constants.PERMISSIONS.length){
            Log.i(TAG, "onRequestPermissionsResult: permissions.length: "+permissions.length);
            // True means the user denied but can still be asked, so the button asks again in-app.
            // False after a denial means the system will no longer show the dialog, so only the
            // app's settings page can grant access. Only one permission is checked, WRITE_EXTERNAL_STORAGE
            // or, from API 33, the first of the media set, and it stands for the whole set.
            if(ActivityCompat.shouldShowRequestPermissionRationale(LaunchActivity.this,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? Constants.PERMISSIONS_ANDROID_TIRAMISU[0] : Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                Log.i(TAG, "onRequestPermissionsResult: TRUE");
                getButtonGoToSettings().setText(getResources().getString(R.string.txt_allow_access));
                getButtonGoToSettings().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The panel is hidden before asking again, so the next denial result can
                        // show it with freshly chosen text.
                        getFrmGoToSettings().setVisibility(View.GONE);
                        permissionHandler.requestPermissionsWithCode(10001);
                    }
                });
            }else{
                Log.i(TAG, "onRequestPermissionsResult: FALSE");
                getButtonGoToSettings().setText(getResources().getString(R.string.txt_go_to_settings));
                getButtonGoToSettings().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The panel is hidden before leaving for settings. When the user comes
                        // back, onResume sees it GONE and, if access is still missing, requests
                        // again, and that denial brings the panel back.
                        getFrmGoToSettings().setVisibility(View.GONE);
                        // Opens the system details page for this app's own package, where its
                        // permissions can be granted by hand.
                        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                        // Starts settings in its own task, so the user returns to this screen with
                        // Back or the task switcher.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }
            // Shown in both branches, only after the button's text and action are set, so the
            // visible button always matches the current rationale state.
            getFrmGoToSettings().setVisibility(View.VISIBLE);

        }else{
            Log.i(TAG, "onRequestPermissionsResult: permissions is invalid!");
        }
    }

    /**
     * Runs in this order on every resume: portrait lock, engine validation, update resume, the
     * permission gate, and then the screen analytics. The analytics run even while permissions are
     * still missing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Any throwable from the orientation request is printed, and the screen keeps its
            // current orientation instead of crashing.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Runs before the permission gate, so it also runs on resumes where the UI has not been
        // started.
        IxriTraUiEngine.getInstance().validateAllCollectionAndIxriTra(LaunchActivity.this);
        try {
            Log.i(TAG, "onResume: app version: v3.7.45");
        } catch (Exception e) {
            e.printStackTrace();
        }
        resumeAppUpdate();
        // Reached when access was granted, including from the settings page. The panel is hidden,
        // and startUI runs only if this instance has not run it yet.
        if(permissionHandler.hasGrantedAllPermissions()){
            Log.i(TAG, "onResume: isStartedUI: " + isStartedUI);
            getFrmGoToSettings().setVisibility(View.GONE);
            if (!isStartedUI){
                startUI();
            }
        }else{
            // Prevents a request loop. After a denial the result handler shows the panel, and the
            // resume that follows the dialog finds it VISIBLE and does not ask again. Only a
            // hidden panel, as on a first launch or after the panel's button, triggers a new
            // request.
            if(getFrmGoToSettings().getVisibility() == View.GONE){
                permissionHandler.requestPermissionsWithCode(10001);
            }
        }
        UserDataAnalyticsUtils.setScreenName(LaunchActivity.this, "LaunchActivity",  "screen_launch");
        UserDataAnalyticsUtils.logEvent("resume_screen_launch");
        AppsFlyerUtils.trackEvent(LaunchActivity.this, "resume_screen_launch");
    }

    /**
     * True only when there is an active network and it reports connected; when there is no active
     * network at all (null), the device counts as offline.
     */
    private boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            Log.i(TAG, "isConnected: getType = " + info.getTypeName()
                    + " isConnected = " + info.isConnected());
            if (info.isConnected())
                return true;
            else
                Log.i(TAG, "isConnected: Not connected!");
        } else {
            Log.i(TAG, "isConnected: Not connected!");
        }
        return false;
    }

    /**
     * Assigned in startUI and also read later by the tips close button, which is only wired inside
     * startUI, so it is always set before that read.
     */
    private SharedPreferences preferences;
    /**
     * Builds the main screen once permissions are granted. The engine and picker are set up first,
     * then the listeners, analytics bridges, promotion list, banner load, incomplete-order check
     * and tips overlay. isStartedUI is set before the collection and media steps, so an exception
     * after it still stops onResume from calling startUI again.
     */
    private void startUI() {
        Log.i(TAG, "startUI: ");
        preferences = PreferenceManager.getDefaultSharedPreferences(LaunchActivity.this);
        getTvVersionNumber().setText("フォトブック by ビスタプリント ver.3.7.45");
        // The layout type and tap-group selection are configured before prepareCollections and
        // before any picker can open, so both already see these settings.
        IxriTraUiEngine.getInstance().setLayoutType(CoverLayoutSetting.LayoutType.DALRIDEX);
        MediaPickerActivity.supportTapGroupSelection(true);
        isStartedUI = true;
        IxriTraUiEngine.getInstance().prepareCollections(LaunchActivity.this, true);
        MediaPicker.INSTANCE.syncWithMediaStore(this);
        // Connects the engine to MediaPicker: the engine asks this adapter to read chosen paths
        // from a result Intent and to open the single-selection picker with its minimum, maximum
        // and file path.
        IxriTraUiEngine.getInstance().setAdapter(new IxriTraUiEngine.Adapter() {
            @Override
            public String[] getPathList(Intent data) {
                return MediaPicker.getPathList(data);
            }

            @Override
            public void startPickerBySingle(Activity context, int requestCode, int min,
                                            int max, String filePath) {
                MediaPicker.startPickerBySingle(context, requestCode, min, max, filePath);
            }

        });
        // frmWhite is hidden only here, so it keeps its state from the layout until permissions
        // are granted and the UI is built.
        getFrmWhite().setVisibility(View.GONE);
        createNavigationDrawer();
        // Opens the drawer from its start edge, which is the left side in left-to-right locales.
        getButtonMenu().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: getButtonMenu");
                getDrawerMenu().openDrawer(GravityCompat.START);
            }
        });
        getButtonMyCollections().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: getButtonMyCollections");
                goCollectionListActivity();
                UserDataAnalyticsUtils.logEvent("tap_my_collections");
                AppsFlyerUtils.trackEvent(LaunchActivity.this, "tap_my_collections");
            }
        });
        getButtonSavedBooks().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: getButtonSavedBooks");
                goBookListActivity();
                UserDataAnalyticsUtils.logEvent("tap_saved_books");
                AppsFlyerUtils.trackEvent(LaunchActivity.this, "tap_saved_books");
            }
        });
        // Hides the default cover in the engine's resource store; it is set here, before any book
        // screen can be opened from this activity.
        IxriTraUiEngine.getInstance()
                .getResourceStore()
                .setHideDefaultCover(true);
        try {
            // Forwards every engine event to both UserDataAnalyticsUtils and AppsFlyerUtils. A
            // select-content event reaches AppsFlyerUtils under the fixed name "select_contents",
            // with the engine's event name as key and the item name as value; for example
            // ("open","cover") becomes ("select_contents","open","cover").
            IxriTraUiEngine.getInstance().setUserDataAnalyticsAdapter(new IxriTraUiEngine.UserDataAnalyticsAdapter() {
                @Override
                public void logEvent(String eventName) {
                    Log.i(TAG, "logEvent: from IxriTraUiEngine: eventName: "+eventName);
                    UserDataAnalyticsUtils.logEvent(eventName);
                    AppsFlyerUtils.trackEvent(LaunchActivity.this, eventName);
                }

                @Override
                public void logEvent(String eventName, String key, String value) {
                    Log.i(TAG, "logEvent: from IxriTraUiEngine: eventName: "+eventName
                            +", key: "+key
                            +", value: "+value
                    );
                    UserDataAnalyticsUtils.logEvent(eventName, key, value);
                    AppsFlyerUtils.trackEvent(LaunchActivity.this, eventName, key, value);
                }

                @Override
                public void logEventSelectContent(String eventName, String itemName) {
                    Log.i(TAG, "logEventSelectContent: from IxriTraUiEngine: eventName: "+eventName
                            +", itemName: "+itemName
                    );
                    UserDataAnalyticsUtils.logEventSelectContent(eventName, itemName);
                    AppsFlyerUtils.trackEvent(LaunchActivity.this, "select_contents", eventName, itemName);
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The listener is registered against this activity, so the Tasks API drops it when the
            // activity stops. The token goes to GpsClient and to a user property, and the instance
            // id goes to another user property; only the id is written to the log.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            String tokenId = instanceIdResult.getToken();
                            String instanceId = instanceIdResult.getId();
                            Log.i(TAG, "onSuccess: tokenId received");
                            Log.i(TAG, "onSuccess: instanceId: " + instanceId);
                            try {
                                GpsClient.setFirebaseTokenId(tokenId);
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                            UserDataAnalyticsUtils.setUserProperty("cloud_message_id", tokenId);
                            UserDataAnalyticsUtils.setUserProperty("inapp_message_id", instanceId);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The power-connection job is scheduled only on API 26 and above; on older devices no
            // job is set, and any error while scheduling is printed.
            if(Build.VERSION.SDK_INT >= 26) {
                PowerConnectionJobService.scheduleJob(LaunchActivity.this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // The adapter must exist before loadPromoBanners runs further down, because that method
        // fills it straight away.
        promotionAdapter = new PromotionAdapter(LaunchActivity.this);
        getRecyclerViewPromotion().setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(LaunchActivity.this, LinearLayoutManager.HORIZONTAL, false);
        getRecyclerViewPromotion().setLayoutManager(mLayoutManager);
        getRecyclerViewPromotion().setAdapter(promotionAdapter);
        try {
            RecyclerviewSnapHelperForPromotion promotionsSnapHelper = new RecyclerviewSnapHelperForPromotion(LaunchActivity.this);
            // SnapHelper.attachToRecyclerView throws IllegalStateException when the list already
            // has a fling listener, so the listener is cleared first; any remaining failure leaves
            // the list without snapping.
            getRecyclerViewPromotion().setOnFlingListener(null);
            promotionsSnapHelper.attachToRecyclerView(getRecyclerViewPromotion());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        UserDataAnalyticsUtils.getInstance(LaunchActivity.this);

        try {
            // Remote WebView debugging is switched on only when the installed build carries
            // FLAG_DEBUGGABLE; a release build gets false.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Banners are loaded before the order check, and the order notice may then appear on top
        // of the list.
        loadPromoBanners();
        checkForIncompleteOrders();

        try {
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // A missing preference reads as true, so a fresh install shows the tips overlay.
        boolean showGuide = preferences.getBoolean(KEY_SHOW_GUIDE_FIRST_LAUNCH, true);
        Log.i(TAG, "closeAnimation: showGuide: " + showGuide);
        if(showGuide){
            mTipsPagerAdapter = new TipsPagerAdapter(getSupportFragmentManager());
            getTipsPager().setAdapter(mTipsPagerAdapter);
            getTabLayout().setupWithViewPager(getTipsPager(), true);
            getFrmTipsPager().setVisibility(View.VISIBLE);
            // Returning true consumes every touch, so nothing under the overlay reacts while the
            // tips are shown.
            getFrmTipsPager().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // Removes the touch blocker, hides the overlay and stores false, so no later startUI
            // shows the tips again.
            getButtonCloseTips().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFrmTipsPager().setOnTouchListener(null);
                    getFrmTipsPager().setVisibility(View.GONE);
                    preferences.edit().putBoolean(KEY_SHOW_GUIDE_FIRST_LAUNCH, false).apply();
                }
            });
        }

        // Switches the analytics screen name between the sidebar and the launch screen as the
        // drawer opens and closes, so time in the drawer is reported separately.
        getDrawerMenu().addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                UserDataAnalyticsUtils.setScreenName(LaunchActivity.this, "LaunchActivity",  "screen_sidebar_menu");
                UserDataAnalyticsUtils.logEvent("resume_sidebar_menu");
                AppsFlyerUtils.trackEvent(LaunchActivity.this, "resume_sidebar_menu");
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                UserDataAnalyticsUtils.setScreenName(LaunchActivity.this, "LaunchActivity",  "screen_launch");
                UserDataAnalyticsUtils.logEvent("resume_screen_launch");
                AppsFlyerUtils.trackEvent(LaunchActivity.this, "resume_screen_launch");
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

    }

    /**
     * Offers only the first order, in the order the database returns them, whose upload is still
     * running, stopped at the layout or failed. An empty table or no match shows nothing. The next
     * order is offered only when this runs again, which happens after a successful upload or the
     * next startUI.
     */
    private void checkForIncompleteOrders(){
        List<OrderEntity> allOrders = OrderDatabaseHelper.getAllOrders(this);
        List<OrderEntity> orderUploadFailed = new ArrayList<>();
        for(OrderEntity order : allOrders){
            Log.i(TAG, "checkForIncompleteOrders: orderId = "+order.getOrderId()
                    +" status = "+order.getStatus());
            // statuses of orders whose photo upload has not completed, as UploadActivity stores
            // them (the ShoppingCartItem.State ordinal)
            int status = order.getStatus();
            // The match relies on ordinals, so reordering the constants of ShoppingCartItem.State
            // would change which stored status values count as incomplete. For example, a stored
            // status equal to UPLOADING_ERROR.ordinal() matches; any other state is skipped.
            if (status == ShoppingCartItem.State.UPLOADING_FILES.ordinal()
                    || status == ShoppingCartItem.State.UPLOADING_LAYOUT.ordinal()
                    || status == ShoppingCartItem.State.UPLOADING_ERROR.ordinal()) {
                orderUploadFailed.add(order);
            }
        }
        if(orderUploadFailed.size() > 0){
            OrderEntity order = orderUploadFailed.get(0);
            Log.i(TAG, "checkForIncompleteOrders: order = "+order);
            getTvNoticeDialogTitle().setText(R.string.txt_failed_upload);
            getTvNoticeDialogMessage().setText(R.string.txt_some_photos_of_your_order_are_n_not_uploaded__we_recommend_n_you_to_complete_this_now_);
            getFrmNoticeDialog().setVisibility(View.VISIBLE);
            // Consumes touches while the notice is visible, so only its own buttons respond.
            getFrmNoticeDialog().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            // setOnClickListener replaces the earlier listener, so repeated checks do not stack
            // handlers. The order goes as an Intent extra, which requires OrderEntity to be
            // Serializable or Parcelable. A RESULT_OK from the upload screen runs this check
            // again, which offers the next incomplete order.
            getTvNoticeDialogRetry().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFrmNoticeDialog().setVisibility(View.GONE);
                    Intent intent = new Intent(LaunchActivity.this, UploadActivity.class);
                    intent.putExtra("order", order);
                    startActivityForResult(intent, REQUEST_CODE_UPLOAD);
                }
            });
            getTvNoticeDialogLater().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFrmNoticeDialog().setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Each row opens its screen with startActivityForResult and then logs the same event name to
     * both analytics utilities; ids without a case are ignored.
     */
    @Override
    public void onClick(View view) {
        Locale.getDefault().getLanguage();
        switch (view.getId()) {
            case R.id.txt_sign_in:
            {
                Log.i(TAG, "onClick: Signin");
                startActivityForResult(new Intent(LaunchActivity.this, LoginActivity.class), REQUEST_CODE_LOGIN);
                UserDataAnalyticsUtils.logEvent("tap_login");
                AppsFlyerUtils.trackEvent(LaunchActivity.this, "tap_login");
            }
            break;
            // The web rows all follow one pattern: a title string and the row's request code go in
            // as extras, and the same code is used for the result, so WebActivity receives which
            // row was tapped.
            case R.id.frame_transaction_info:
            {
                Log.i(TAG, "onClick: Commercial Transaction Info");
                Intent intent = new Intent(LaunchActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.txt_commercial_transaction_info));
                intent.putExtra("requestCode", REQUEST_CODE_TRANSACTION_INFO);
                startActivityForResult(intent, REQUEST_CODE_TRANSACTION_INFO);
                UserDataAnalyticsUtils.logEvent("tap_commercial_transaction");
                AppsFlyerUtils.trackEvent(LaunchActivity.this, "tap_commercial_transaction");
            }
            break;
            // This row's label depends on the user: with no stored user it opens the login screen,
            // just as the sign-in text does.
            case R.id.frame_logout:
            {
                User currentUser = OpenCartManager.getCurrentUser(LaunchActivity.this);
                Log.i(TAG, "onClick: currentUser = " + currentUser);
                if(currentUser == null){
                    Log.i(TAG, "onClick: Login");
                    startActivityForResult(new Intent(LaunchActivity.this, LoginActivity.class), REQUEST_CODE_LOGIN);
                    UserDataAnalyticsUtils.logEvent("tap_login");
                    AppsFlyerUtils.trackEvent(LaunchActivity.this, "tap_login");
                }else{
                    Log.i(TAG, "onClick: Logout");
                    updateNavigationDrawer();
                    UserDataAnalyticsUtils.logEvent("tap_logout");
                    AppsFlyerUtils.trackEvent(LaunchActivity.this, "tap_logout");
                }
            }
            break;
            case R.id.frame_account:
            {
                Log.i(TAG, "onClick: Account");
                Intent intent = new Intent(LaunchActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.txt_account));
                intent.putExtra("requestCode", REQUEST_CODE_ACCOUNT);
                startActivityForResult(intent, REQUEST_CODE_ACCOUNT);
                UserDataAnalyticsUtils.logEvent("tap_account");
                AppsFlyerUtils.trackEvent(LaunchActivity.this, "tap_account");
            }
            break;
            case R.id.frame_address_book:
            {
                Log.i(TAG, "onClick: Saved Address");
                Intent intent = new Intent(LaunchActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.txt_saved_addresses));
                intent.putExtra("requestCode", REQUEST_CODE_SAVED_ADDRESSES);
                startActivityForResult(intent, REQUEST_CODE_SAVED_ADDRESSES);
                UserDataAnalyticsUtils.logEvent("tap_saved_addresses");
                AppsFlyerUtils.trackEvent(LaunchActivity.this, "tap_saved_addresses");
            }
            break;
            case R.id.frame_your_orders:
            {
                Log.i(TAG, "onClick: Orders");
                Intent intent = new Intent(LaunchActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.txt_order_history));
                intent.putExtra("requestCode", REQUEST_CODE_MY_ORDERS);
                startActivityForResult(intent, REQUEST_CODE_MY_ORDERS);
                UserDataAnalyticsUtils.logEvent("tap_your_orders");
                AppsFlyerUtils.trackEvent(LaunchActivity.this, "tap_your_orders");
            }
            break;
            case R.id.frame_notifications:
            {
                Log.i(TAG, "onClick: Notifications");
                Intent intent = new Intent(LaunchActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.txt_notifications));
                intent.putExtra("requestCode", REQUEST_CODE_NOTIFICATIONS);
                startActivityForResult(intent, REQUEST_CODE_NOTIFICATIONS);
                UserDataAnalyticsUtils.logEvent("tap_notifications");
                AppsFlyerUtils.trackEvent(LaunchActivity.this, "tap_notifications");
            }
            break;
            case R.id.frame_support:
            {
                Log.i(TAG, "onClick: Customer Support");
                Intent intent = new Intent(LaunchActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.txt_customer_support));
                intent.putExtra("requestCode", REQUEST_CODE_CUSTOMER_SUPPORT);
                startActivityForResult(intent, REQUEST_CODE_CUSTOMER_SUPPORT);
                UserDataAnalyticsUtils.logEvent("tap_customer_support");
                AppsFlyerUtils.trackEvent(LaunchActivity.this, "tap_customer_support");
            }
            break;
            case R.id.frame_privacy:
            {
                Log.i(TAG, "onClick: Privacy");
                Intent intent = new Intent(LaunchActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.txt_privacy_policy));
                intent.putExtra("requestCode", REQUEST_CODE_PRIVACY_POLICY);
                startActivityForResult(intent, REQUEST_CODE_PRIVACY_POLICY);
                UserDataAnalyticsUtils.logEvent("tap_privacy_policy");
                AppsFlyerUtils.trackEvent(LaunchActivity.this, "tap_privacy_policy");
            }
            break;
            case R.id.frame_about:
            {
                Log.i(TAG, "onClick: About");
                Intent intent = new Intent(LaunchActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.txt_about));
                intent.putExtra("requestCode", REQUEST_CODE_ABOUT);
                startActivityForResult(intent, REQUEST_CODE_ABOUT);
                UserDataAnalyticsUtils.logEvent("tap_about");
                AppsFlyerUtils.trackEvent(LaunchActivity.this, "tap_about");
            }
            break;
        }
    }

    /**
     * Only four request codes are acted on here; results from the other web screens fall through
     * the switch and are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUEST_CODE_LOGIN:
            {
                // Only a successful login is reported to analytics. The drawer text itself is
                // refreshed by onStart when this screen becomes visible again.
                if(resultCode == RESULT_OK){
                    UserDataAnalyticsUtils.logEventPredefinedLogin("opencart");
                    UserDataAnalyticsUtils.logEvent("action_login");

                    UserDataAnalyticsUtils.setUserProperty("login_status",
                            "login_status_on");
                    AppsFlyerUtils.trackEvent(LaunchActivity.this, "action_login");
                    AppsFlyerUtils.trackLogEvent(LaunchActivity.this);
                }
            }
            break;
            case REQUEST_CODE_MY_ORDERS:
            {
                // A RESULT_OK from the order history closes the drawer, so the user returns to the
                // main screen instead of the open menu.
                DrawerLayout drawerMenu = findViewById(R.id.drawer_layout);
                if(resultCode == RESULT_OK){
                    drawerMenu.closeDrawers();
                }
            }
            break;
            case REQUEST_CODE_UPLOAD:
            {
                if(resultCode == RESULT_OK){
                    checkForIncompleteOrders();
                }
            }
            break;
            case REQUEST_CODE_APP_UPDATE:
                // The update result is only logged. If an immediate update is left in progress,
                // the next onResume starts it again through resumeAppUpdate.
                Log.i(TAG, "onActivityResult: [APP_UPDATE] resultCode = " + resultCode);
                break;
        }
    }

    /**
     * Created in startUI; loadPromoBanners and DownloadImageTask both use it, so neither may run
     * before startUI.
     */
    private PromotionAdapter promotionAdapter;
    /**
     * Shows the stored banners at once, then requests a fresh list for the device language. On
     * success it downloads the images in the background, and onPostExecute replaces the list and
     * stores it. An unsuccessful response or a failure leaves the stored banners on screen.
     */
    private void loadPromoBanners() {
        Log.i(TAG, "loadPromoBanners+");
        List<Banner> banners = OpenCartManager.getBanners(getApplicationContext());
        promotionAdapter.setBanners(banners);
        promotionAdapter.notifyDataSetChanged();
            // A new client is built on each call, and it logs full request and response bodies
            // through the interceptor.
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
            Retrofit restAdapter = new Retrofit.Builder().client(client)
                    .baseUrl(OpenCartManager.getBaseURL())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();

            OpenCartInterface api = restAdapter.create(OpenCartInterface.class);

            // Sends the lowercase language code of the default locale, for example "ja" on a
            // Japanese device, so the server can pick banners for that language.
            api.getBanners(Locale.getDefault().getLanguage()).enqueue(new Callback<BannerResponse>() {
                @Override
                public void onResponse(Call<BannerResponse> call, Response<BannerResponse> response) {
                    Log.i(TAG, "loadPromoBanners:onResponse: " + response);
                    if (response.isSuccessful()) {
                        BannerResponse responses = response.body();
                        // The banners from this response replace the displayed ones only after
                        // every image has been tried, in onPostExecute.
                        new DownloadImageTask(responses.getBanner()).execute();
                    }
                }

                @Override
                public void onFailure(Call<BannerResponse> call, Throwable t) {
                    Log.i(TAG, "loadPromoBanners:onFailure: " + t.getMessage());
                }
            });
    }

    /**
     * Downloads each banner image on a background thread, writes it as a PNG into the app cache,
     * and records the file path on the banner. A failure on one banner is logged and skipped, and
     * the loop goes on with the rest.
     */
    private class DownloadImageTask extends AsyncTask<Void, Void, Void> {

        private List<Banner> banners;
        public DownloadImageTask(List<Banner> banners) {
            this.banners = banners;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for(Banner banner : banners){
                try {
                    Log.i(TAG, "DownloadImageTask: URL = " + banner.getImage());
                    Bitmap bitmap;
                    // Firebase Performance traces the request. Try-with-resources closes the
                    // stream even when decoding fails.
                    try (InputStream inputStream = FirebasePerfUrlConnection.openStream(new URL(banner.getImage()))) {
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    }
                    // decodeStream returns null for data it cannot decode; this is turned into an
                    // exception, so the catch skips the banner before any file is written.
                    if (bitmap == null) {
                        throw new IOException("Could not decode banner image");
                    }
                    // The file name is the title plus ".png"; a title of "summer" gives
                    // cacheDir/summer.png. Two banners with the same title write to the same file,
                    // and the last download wins.
                    File file = cacheFileFor(banner.getTitle() + ".png");
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        // PNG is lossless, so Bitmap.compress ignores the quality value of 90 for
                        // this format.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                    }
                    banner.setFilePath(file.getAbsolutePath());
                    Log.i(TAG, "DownloadImageTask: file.path = " + file.getAbsolutePath());
                    Log.i(TAG, "DownloadImageTask: file.exists = " + file.exists());
                    // Publishes no values; onProgressUpdate does nothing beyond the superclass, so
                    // the list only updates in onPostExecute.
                    publishProgress();
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Resolves the name inside the cache directory and rejects any name whose canonical path
         * leaves it. For example, "../prefs.png" resolves outside the base and throws, and that
         * banner is skipped. The trailing separator on base keeps a sibling such as "cache2" from
         * passing the prefix test.
         */
        private File cacheFileFor(String name) throws IOException {
            File dir = getCacheDir();
            File file = new File(dir, name);
            String base = dir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(base)) {
                throw new IOException("Invalid file name: " + name);
            }
            return file;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid){
            // Runs on the main thread once all downloads are done. It stores the whole list,
            // including banners whose download failed.
            super.onPostExecute(aVoid);
            promotionAdapter.setBanners(banners);
            promotionAdapter.notifyDataSetChanged();
            OpenCartManager.saveBanners(getApplicationContext(), banners);
        }


    }

    /**
     * Supplies the tips pages to the pager; each call to getItem builds a new fragment with its
     * page index, from 0 to 4.
     */
    private class TipsPagerAdapter extends FragmentStatePagerAdapter {

        public TipsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Log.i(TAG, "getItem: position: " + position);
            TipsSlideFragmentFirstLaunch fragment = new TipsSlideFragmentFirstLaunch();
            fragment.setPageNumber(position);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at five pages; the tab dots linked in startUI show one dot per page.
            return 5;
        }
    }

    /**
     * Created only when the tips are shown; otherwise it stays null.
     */
    private PagerAdapter mTipsPagerAdapter;
    /**
     * Weak caches for views in the layout. Each getter calls findViewById again when its reference
     * is unset or cleared, and it returns null if the id is not in the current layout.
     */
    private WeakReference<RelativeLayout> frmGoToSettings, frame_account, frame_your_orders, frame_address_book, frame_notifications, frame_support, frame_privacy, frame_about, frame_logout, frame_transaction_info;
    private WeakReference<TextView> tvGoToSettings, txt_sign_in, txt_hello, txt_logout;
    private WeakReference<FrameLayout> frmWhite;
    private WeakReference<RecyclerView> rvPromotion;
    private WeakReference<TextView> tvCloseTips, tvMyCollections, tvSavedBooks, tvVersionNumber;
    private WeakReference<ImageView> ivMenu;
    private WeakReference<DrawerLayout> drawer_layout;
    private WeakReference<FrameLayout> frmBtnMyCollections, frmBtnSavedBooks;
    private WeakReference<ToggleButton> btn_production_mode;
    private WeakReference<ViewPager> tipsPager;
    private WeakReference<TabLayout> tabDots;
    private WeakReference<ConstraintLayout> frmTipsPager;

    /**
     * The getter pattern below: reuse the cached view while its weak reference still holds it,
     * otherwise look it up again and cache a new reference.
     */
    public RelativeLayout getFrmGoToSettings() {
        if(frmGoToSettings == null || frmGoToSettings.get() == null){
            frmGoToSettings = new WeakReference<RelativeLayout>(((RelativeLayout) findViewById(R.id.frmGoToSettings)));
        }
        return frmGoToSettings.get();
    }

    public TextView getButtonGoToSettings() {
        if(tvGoToSettings == null || tvGoToSettings.get() == null){
            tvGoToSettings = new WeakReference<TextView>(((TextView) findViewById(R.id.tvGoToSettings)));
        }
        return tvGoToSettings.get();
    }

    public FrameLayout getFrmWhite() {
        if(frmWhite == null || frmWhite.get() == null){
            frmWhite = new WeakReference<FrameLayout>(((FrameLayout) findViewById(R.id.frmWhite)));
        }
        return frmWhite.get();
    }

    public RecyclerView getRecyclerViewPromotion() {
        if(rvPromotion == null || rvPromotion.get() == null){
            rvPromotion = new WeakReference<RecyclerView>(((RecyclerView) findViewById(R.id.rvPromotion)));
        }
        return rvPromotion.get();
    }

    public ImageView getButtonMenu() {
        if(ivMenu == null || ivMenu.get() == null){
            ivMenu = new WeakReference<ImageView>(((ImageView) findViewById(R.id.ivMenu)));
        }
        return ivMenu.get();
    }

    public FrameLayout getButtonMyCollections() {
        if(frmBtnMyCollections == null || frmBtnMyCollections.get() == null){
            frmBtnMyCollections = new WeakReference<FrameLayout>(((FrameLayout) findViewById(R.id.frmBtnMyCollections)));
        }
        return frmBtnMyCollections.get();
    }

    public FrameLayout getButtonSavedBooks() {
        if(frmBtnSavedBooks == null || frmBtnSavedBooks.get() == null){
            frmBtnSavedBooks = new WeakReference<FrameLayout>(((FrameLayout) findViewById(R.id.frmBtnSavedBooks)));
        }
        return frmBtnSavedBooks.get();
    }

    public TextView getTvVersionNumber() {
        if(tvVersionNumber == null || tvVersionNumber.get() == null){
            tvVersionNumber = new WeakReference<TextView>(((TextView) findViewById(R.id.tvVersionNumber)));
        }
        return tvVersionNumber.get();
    }

    public ConstraintLayout getFrmTipsPager() {
        if(frmTipsPager == null || frmTipsPager.get() == null){
            frmTipsPager = new WeakReference<ConstraintLayout>(((ConstraintLayout) findViewById(R.id.frmTipsPager)));
        }
        return frmTipsPager.get();
    }

    public ViewPager getTipsPager() {
        if(tipsPager == null || tipsPager.get() == null){
            tipsPager = new WeakReference<ViewPager>(((ViewPager) findViewById(R.id.tipsPager)));
        }
        return tipsPager.get();
    }
    public TabLayout getTabLayout() {
        if(tabDots == null || tabDots.get() == null){
            tabDots = new WeakReference<TabLayout>(((TabLayout) findViewById(R.id.tabDots)));
        }
        return tabDots.get();
    }

    public TextView getButtonCloseTips() {
        if(tvCloseTips == null || tvCloseTips.get() == null){
            tvCloseTips = new WeakReference<TextView>(((TextView) findViewById(R.id.tvCloseTips)));
        }
        return tvCloseTips.get();
    }

    /**
     * Used by both the menu button and the drawer listener; onActivityResult looks up the same id
     * directly rather than through this getter.
     */
    public DrawerLayout getDrawerMenu() {
        if(drawer_layout == null || drawer_layout.get() == null){
            drawer_layout = new WeakReference<DrawerLayout>(((DrawerLayout) findViewById(R.id.drawer_layout)));
        }
        return drawer_layout.get();
    }

    public RelativeLayout getFrmAccount() {
        if(frame_account == null || frame_account.get() == null){
            frame_account = new WeakReference<RelativeLayout>(((RelativeLayout) findViewById(R.id.frame_account)));
        }
        return frame_account.get();
    }

    public RelativeLayout getFrmYourOrder() {
        if(frame_your_orders == null || frame_your_orders.get() == null){
            frame_your_orders = new WeakReference<RelativeLayout>(((RelativeLayout) findViewById(R.id.frame_your_orders)));
        }
        return frame_your_orders.get();
    }

    public RelativeLayout getFrmAddressBook() {
        if(frame_address_book == null || frame_address_book.get() == null){
            frame_address_book = new WeakReference<RelativeLayout>(((RelativeLayout) findViewById(R.id.frame_address_book)));
        }
        return frame_address_book.get();
    }

    public RelativeLayout getFrmNotifications() {
        if(frame_notifications == null || frame_notifications.get() == null){
            frame_notifications = new WeakReference<RelativeLayout>(((RelativeLayout) findViewById(R.id.frame_notifications)));
        }
        return frame_notifications.get();
    }

    public RelativeLayout getFrmSupport() {
        if(frame_support == null || frame_support.get() == null){
            frame_support = new WeakReference<RelativeLayout>(((RelativeLayout) findViewById(R.id.frame_support)));
        }
        return frame_support.get();
    }

    public RelativeLayout getFrmPrivacy() {
        if(frame_privacy == null || frame_privacy.get() == null){
            frame_privacy = new WeakReference<RelativeLayout>(((RelativeLayout) findViewById(R.id.frame_privacy)));
        }
        return frame_privacy.get();
    }

    public RelativeLayout getFrmAbout() {
        if(frame_about == null || frame_about.get() == null){
            frame_about = new WeakReference<RelativeLayout>(((RelativeLayout) findViewById(R.id.frame_about)));
        }
        return frame_about.get();
    }

    public RelativeLayout getFrmTransacioinInfo() {
        if(frame_transaction_info == null || frame_transaction_info.get() == null){
            frame_transaction_info = new WeakReference<RelativeLayout>(((RelativeLayout) findViewById(R.id.frame_transaction_info)));
        }
        return frame_transaction_info.get();
    }

    public RelativeLayout getFrmLogout() {
        if(frame_logout == null || frame_logout.get() == null){
            frame_logout = new WeakReference<RelativeLayout>(((RelativeLayout) findViewById(R.id.frame_logout)));
        }
        return frame_logout.get();
    }

    /**
     * The field name and the view id differ; the lookup uses btn_build_mode.
     */
    public ToggleButton getButtonProduction() {
        if(btn_production_mode == null || btn_production_mode.get() == null){
            btn_production_mode = new WeakReference<ToggleButton>(((ToggleButton) findViewById(R.id.btn_build_mode)));
        }
        return btn_production_mode.get();
    }

    public TextView getTvSignIn() {
        if(txt_sign_in == null || txt_sign_in.get() == null){
            txt_sign_in = new WeakReference<TextView>(((TextView) findViewById(R.id.txt_sign_in)));
        }
        return txt_sign_in.get();
    }

    public TextView getTvHello() {
        if(txt_hello == null || txt_hello.get() == null){
            txt_hello = new WeakReference<TextView>(((TextView) findViewById(R.id.txt_hello)));
        }
        return txt_hello.get();
    }

    public TextView getTvLogout() {
        if(txt_logout == null || txt_logout.get() == null){
            txt_logout = new WeakReference<TextView>(((TextView) findViewById(R.id.txt_logout)));
        }
        return txt_logout.get();
    }

    public TextView getTvMyCollections() {
        if(tvMyCollections == null || tvMyCollections.get() == null){
            tvMyCollections = new WeakReference<TextView>(((TextView) findViewById(R.id.tvMyCollections)));
        }
        return tvMyCollections.get();
    }

    public TextView getTvSavedBooks() {
        if(tvSavedBooks == null || tvSavedBooks.get() == null){
            tvSavedBooks = new WeakReference<TextView>(((TextView) findViewById(R.id.tvSavedBooks)));
        }
        return tvSavedBooks.get();
    }

    private WeakReference<RelativeLayout> frmNoticeDialog;
    /**
     * The notice overlay reused by checkForIncompleteOrders; its title and message are set each
     * time it is shown.
     */
    public RelativeLayout getFrmNoticeDialog() {
        if(frmNoticeDialog == null || frmNoticeDialog.get() == null){
            frmNoticeDialog = new WeakReference<RelativeLayout>(((RelativeLayout) findViewById(R.id.frmNoticeDialog)));
        }
        return frmNoticeDialog.get();
    }

    private WeakReference<ImageView> ivNoticeDialogIcon;
    public ImageView getNoticeDialogIcon() {
        if(ivNoticeDialogIcon == null || ivNoticeDialogIcon.get() == null){
            ivNoticeDialogIcon = new WeakReference<ImageView>(((ImageView) findViewById(R.id.ivNoticeDialogIcon)));
        }
        return ivNoticeDialogIcon.get();
    }

    private WeakReference<TextView> tvNoticeDialogTitle;
    public TextView getTvNoticeDialogTitle() {
        if(tvNoticeDialogTitle == null || tvNoticeDialogTitle.get() == null){
            tvNoticeDialogTitle = new WeakReference<TextView>(((TextView) findViewById(R.id.tvNoticeDialogTitle)));
        }
        return tvNoticeDialogTitle.get();
    }

    private WeakReference<TextView> tvNoticeDialogMessage;
    public TextView getTvNoticeDialogMessage() {
        if(tvNoticeDialogMessage == null || tvNoticeDialogMessage.get() == null){
            tvNoticeDialogMessage = new WeakReference<TextView>(((TextView) findViewById(R.id.tvNoticeDialogMessage)));
        }
        return tvNoticeDialogMessage.get();
    }

    private WeakReference<TextView> tvNoticeDialogOkay;
    public TextView getTvNoticeDialogOkay() {
        if(tvNoticeDialogOkay == null || tvNoticeDialogOkay.get() == null){
            tvNoticeDialogOkay = new WeakReference<TextView>(((TextView) findViewById(R.id.tvNoticeDialogOkay)));
        }
        return tvNoticeDialogOkay.get();
    }

    private WeakReference<TextView> tvNoticeDialogRetry;
    /**
     * The notice's retry action, which checkForIncompleteOrders points at the upload screen for
     * one order.
     */
    public TextView getTvNoticeDialogRetry() {
        if(tvNoticeDialogRetry == null || tvNoticeDialogRetry.get() == null){
            tvNoticeDialogRetry = new WeakReference<TextView>(((TextView) findViewById(R.id.tvNoticeDialogRetry)));
        }
        return tvNoticeDialogRetry.get();
    }

    private WeakReference<TextView> tvNoticeDialogLater;
    public TextView getTvNoticeDialogLater() {
        if(tvNoticeDialogLater == null || tvNoticeDialogLater.get() == null){
            tvNoticeDialogLater = new WeakReference<TextView>(((TextView) findViewById(R.id.tvNoticeDialogLater)));
        }
        return tvNoticeDialogLater.get();
    }


    /**
     * Opens the collection list with the year-book flag set to false, as a plain start with no
     * result expected.
     */
    private void goCollectionListActivity() {
        Log.i(TAG, "goCollectionListActivity: ");
        Intent intent = new Intent(LaunchActivity.this, CollectionListActivity.class);
        intent.putExtra(LaunchActivity.KEY_YEAR_BOOK, false);
        startActivity(intent);
    }

    /**
     * Opens the saved book list as a plain start, so no result comes back to onActivityResult.
     */
    private void goBookListActivity() {
        Log.i(TAG, "goBookListActivity: ");
        Intent intent = new Intent(LaunchActivity.this, BookListActivity.class);
        startActivity(intent);
    }


}

package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.account.AccountActivityV2;
import ai.ixritra.aibooks.account.OrderHistoryActivity;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.imp.IMPUtils;
import ai.ixritra.aibooks.notifications.NotificationActivity;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.screen.WebActivity;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebStorage;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.puppibook.app.R;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Launch screen holding the navigation drawer entries and the rating, permission, cart and tips
 * overlays. Every drawer tap goes through onClick. Views are held as WeakReference fields and
 * looked up lazily by the getters.
 */
public class LaunchPhotocardActivity extends AppCompatActivity
        implements View.OnClickListener {
    private static final String TAG;
    @Nullable
    private WeakReference<TextView> txtNotificationCount;
    @Nullable
    private WeakReference<RelativeLayout> frame_account;
    @Nullable
    private WeakReference<ImageView> btnAccountSettings;
    @Nullable
    private WeakReference<RelativeLayout> frame_logout;
    @Nullable
    private WeakReference<ImageView> btnLogout;
    @Nullable
    private WeakReference<TextView> txt_logout;
    @Nullable
    private WeakReference<ToggleButton> btn_production_mode;
    @Nullable
    private WeakReference<RelativeLayout> frame_transaction_info;
    @Nullable
    private WeakReference<RelativeLayout> frame_privacy;
    @Nullable
    private WeakReference<RelativeLayout> frame_about;
    @Nullable
    private WeakReference<RelativeLayout> frame_support;
    @Nullable
    private WeakReference<TextView> txt_sign_in;
    @Nullable
    private WeakReference<TextView> txt_hello;
    @Nullable
    private WeakReference<TextView> txt_version_name;
    @Nullable
    private WeakReference<ImageView> btn_logout;
    @Nullable
    private WeakReference<RelativeLayout> frame_your_orders;
    @Nullable
    private WeakReference<RelativeLayout> frame_address_book;
    @Nullable
    private WeakReference<RelativeLayout> frame_invite_friends;
    @Nullable
    private WeakReference<RelativeLayout> frame_share_to_facebook;
    @Nullable
    private WeakReference<RelativeLayout> frame_notifications;
    @Nullable
    private WeakReference<RelativeLayout> frame_feedback;
    @Nullable
    private WeakReference<ImageView> ivMenu;
    @Nullable
    private WeakReference<RelativeLayout> frmRatingDialog;
    @Nullable
    private WeakReference<TextView> tvRatingDialogRateNow;
    @Nullable
    private WeakReference<TextView> tvRatingDialogNoThankYou;
    @Nullable
    private WeakReference<TextView> tvRatingDialogRemindMeLater;
    @Nullable
    private WeakReference<RelativeLayout> frmPermissionBg;
    @Nullable
    private WeakReference<TextView> tvGoToSettings;
    @Nullable
    private WeakReference<TextView> txtCartCount;
    @Nullable
    private WeakReference<RelativeLayout> frmActionbarCart;
    @Nullable
    private WeakReference<ConstraintLayout> frmContinueCheckout;
    @Nullable
    private WeakReference<ConstraintLayout> frmTipsPager;
    @Nullable
    private WeakReference<ViewPager> tipsPager;
    @Nullable
    private WeakReference<TabLayout> tabDots;
    @Nullable
    private WeakReference<TextView> tvCloseTips;
    @Nullable
    private WeakReference<TextView> tvStartTips;
    /**
     * Read when request 1010 comes back without RESULT_OK. A value of 1 closes this screen. Any
     * other value, including the default 0, goes on to getMarkets.
     */
    private int updateType = 0;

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
            // Looks up R.id.btn_build_mode, not an id named after the field.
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
            // Looks up R.id.tvStart, not an id named after the field.
            tvStartTips = new WeakReference<>(findViewById(R.id.tvStart));
        }
        return tvStartTips.get();
    }

    /**
     * One handler for all drawer taps, chosen by view id. A view reacts only if this activity is
     * set as its click listener and its id has a case here. Any other id does nothing.
     */
    @Override
    public void onClick(View view) {

        Locale current = Locale.getDefault();
        String language = current.getLanguage();

        switch (view.getId()) {

            case R.id.txt_sign_in:
                Log.i(TAG, "onClick: Sign-in");
                Intent intent_sign_in = new Intent(this, SignInOptionsActivity.class);
                // Request code 1000 is also used by the login path of the logout entry.
                // onActivityResult restores the cart only when sign-in returns RESULT_OK.
                startActivityForResult(intent_sign_in, 1000);
                // The event is logged after startActivityForResult returns, so it is recorded
                // whether or not sign-in later succeeds.
                UserDataAnalyticsUtils.logEvent("tap_login");
                AppsFlyerUtils.trackEvent(this, "tap_login");
                break;

            case R.id.frame_account:
            case R.id.btnAccountSettings:
                Log.i(TAG, "onClick: Account");
                Intent intent_account = new Intent(this, AccountActivityV2.class);
                // Codes 1001 to 1008 have no case in onActivityResult, so their results are
                // dropped.
                startActivityForResult(intent_account, 1001);
                UserDataAnalyticsUtils.logEvent("tap_account");
                AppsFlyerUtils.trackEvent(this, "tap_account");
                break;

            case R.id.frame_your_orders:
                Log.i(TAG, "onClick: Orders");
                Intent intent_orders = new Intent(this, OrderHistoryActivity.class);
                startActivityForResult(intent_orders, 1003);
                UserDataAnalyticsUtils.logEvent("tap_your_orders");
                AppsFlyerUtils.trackEvent(this, "tap_your_orders");
                break;

            case R.id.frame_address_book:
                Log.i(TAG, "onClick: Saved Address");
                Intent intent_address_book = new Intent(this, WebActivity.class);
                intent_address_book.putExtra("title",
                        getString(R.string.txt_saved_addresses));
                // WebActivity gets the request code as an extra as well. The extra and the
                // startActivityForResult code sit side by side in each branch, so change them
                // together.
                intent_address_book.putExtra("requestCode", 1002);
                startActivityForResult(intent_address_book, 1002);
                UserDataAnalyticsUtils.logEvent("tap_saved_addresses");
                AppsFlyerUtils.trackEvent(this, "tap_saved_addresses");
                break;

            case R.id.frame_invite_friends:
                Log.i(TAG, "onClick: Refer a friend");
                if (NetworkUtils.isConnected(this)) {
                    goReferActivity();
                } else {
                    // Tapping OK runs onClick again with the same view, which checks the
                    // connection again. While still offline, each retry shows a new dialog instead
                    // of opening the referral screen.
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
                // The share dialog is built only when connected. Offline taps get the same retry
                // dialog as the referral entry.
                if (NetworkUtils.isConnected(this)) {
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse("https://play" +
                                    ".google.com/store/apps/details?id=com.puppibook.app"))
                            .setQuote(getString(R.string.txt_share_to_facebook_message))
                            .setShareHashtag(
                                    new ShareHashtag.Builder().setHashtag("#puppibook").build())
                            .build();
                    // Runs only after the content is fully built. The link, quote and hashtag are
                    // fixed for every share.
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
                // Without a Firebase device id the notifications page is not opened. A token
                // request is started instead, and the user has to tap again. No analytics event is
                // logged on this path.
                if (getStoryApplication().getFirebaseDeviceId() == null) {
                    ToastUtils.showToast(this, "Unable to enter the Notification page.");
                    // Any Throwable from the token request is caught and printed, so this tap
                    // cannot crash the screen.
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
                    intent_notifications.putExtra("requestCode", 1004);
                    startActivityForResult(intent_notifications, 1004);
                    // Analytics events are logged only once the notifications page has actually
                    // been started.
                    UserDataAnalyticsUtils.logEvent("tap_notifications");
                    AppsFlyerUtils.trackEvent(this, "tap_notifications");

                }

                break;

            case R.id.frame_support:
                Log.i(TAG, "onClick: Customer Support");
                Intent intent_customer_support = new Intent(this, WebActivity.class);
                intent_customer_support.putExtra("title",
                        getString(R.string.txt_customer_support));
                intent_customer_support.putExtra("requestCode", 1005);
                startActivityForResult(intent_customer_support, 1005);
                UserDataAnalyticsUtils.logEvent("tap_customer_support");
                AppsFlyerUtils.trackEvent(this, "tap_customer_support");
                break;

            case R.id.frame_transaction_info:
                Log.i(TAG, "onClick: Commercial Transaction Info");
                Intent intent_transaction_info = new Intent(this, WebActivity.class);
                intent_transaction_info.putExtra("title",
                        getString(R.string.txt_commercial_transaction_info));
                intent_transaction_info.putExtra("requestCode", 1006);
                startActivityForResult(intent_transaction_info, 1006);
                UserDataAnalyticsUtils.logEvent("tap_commercial_transaction");
                AppsFlyerUtils.trackEvent(this, "tap_commercial_transaction");
                break;

            case R.id.frame_privacy:
                Log.i(TAG, "onClick: Privacy");
                Intent intent_privacy = new Intent(this, WebActivity.class);
                intent_privacy.putExtra("title",
                        getString(R.string.txt_privacy_policy));
                intent_privacy.putExtra("requestCode", 1007);
                startActivityForResult(intent_privacy, 1007);
                UserDataAnalyticsUtils.logEvent("tap_privacy_policy");
                AppsFlyerUtils.trackEvent(this, "tap_privacy_policy");
                break;

            case R.id.frame_about:
                Log.i(TAG, "onClick: About");
                Intent intent_about = new Intent(this, WebActivity.class);
                intent_about.putExtra("title",
                        getString(R.string.txt_about));
                intent_about.putExtra("requestCode", 1008);
                startActivityForResult(intent_about, 1008);
                UserDataAnalyticsUtils.logEvent("tap_about");
                AppsFlyerUtils.trackEvent(this, "tap_about");
                break;

            case R.id.frame_feedback:
                Log.i(TAG, "onClick: Feedback");
                openFeedbackDialog();
                break;

            // This entry works as login or logout depending on whether OpenCartManager has a
            // current user.
            case R.id.btnLogout:
            case R.id.frame_logout:
                User currentUser = OpenCartManager.getCurrentUser(this);
                Log.i(TAG, "onClick: currentUser = " + currentUser);
                if (currentUser == null) {
                    Log.i(TAG, "onClick: Login");
                    // Unlike the plain sign-in entry, this login path needs a connection before it
                    // opens the sign-in screen.
                    if (NetworkUtils.isConnected(this)) {
                        Intent intent_login = new Intent(this, SignInOptionsActivity.class);
                        startActivityForResult(intent_login, 1000);
                        UserDataAnalyticsUtils.logEvent("tap_login");
                        AppsFlyerUtils.trackEvent(this, "tap_login");
                    } else {
                        new NoInternetDialog(this, new NoInternetDialog.DialogListener() {
                            @Override
                            public void onOkClicked() {
                                // Same retry as the other offline dialogs: OK runs onClick again,
                                // so the current user and the connection are both checked again.
                                LaunchPhotocardActivity.this.onClick(view);
                            }
                        }).show();
                    }
                } else {
                    Log.i(TAG, "onClick: Logout");
                    // Local state is cleared in this order: WebView storage, then the shopping
                    // cart, then the cart icon is refreshed, and only then is the user signed out.
                    // signOut redraws the drawer as its last step, so the drawer shows the
                    // signed-out state.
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
        // Only 1000, 1009 and 1010 are acted on. The other codes used in onClick fall through to
        // default and are ignored.
        switch (requestCode) {
            // 1009 is not started from this file. checkLastProject runs only on RESULT_OK.
            case 1009:
                if (resultCode == RESULT_OK) {
                    checkLastProject();
                }
                break;
            case 1000:
                if (resultCode == RESULT_OK) {
                    checkAndRestoreTheCart(false);
                }
                break;
            case 1010:
                // A successful result needs no action. Only the failed or cancelled case is
                // handled.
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

    /**
     * Shows how many saved projects pass loadAndValidateSavedProjects, using the notification
     * count view. The badge is hidden when the list is empty. With three valid projects it becomes
     * visible and reads "3".
     */
    private void updateRecentProjectCount() {
        Log.i(TAG, "updateRecentProjectCount+");
        List<PrintProject> list =
                PrintProjectDatabaseHelper.loadAndValidateSavedProjects(this);
        if (list.size() > 0) {
            getTextNotificationCount().setVisibility(View.VISIBLE);
        } else {
            getTextNotificationCount().setVisibility(View.GONE);
        }
        // The text is set even when the badge is hidden, so an empty list leaves "0" in the view.
        getTextNotificationCount().setText(String.valueOf(list.size()));
    }
}

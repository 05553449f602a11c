package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.account.AccountActivityV2;
import ai.ixritra.aibooks.calendar.ui.ArrangeCalActivity;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.gps.GetVersionResponse;
import ai.ixritra.aibooks.checkout.gps.Version;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.dialog.AiBooksAlertDialog;
import ai.ixritra.aibooks.dialog.AiBooksSimpleAlertDialog;
import ai.ixritra.aibooks.edit.EditPhotosActivityV2;
import ai.ixritra.aibooks.imp.IMPUtils;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.templates.TemplateUtil;
import ai.dalridex.ixritra.screen.BookEditActivity;
import ai.dalridex.ixritra.story.StoryApplication;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LiveData;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LaunchPhotocardActivity  extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG;
    private LiveData<List<CollectionMediaDescriptorDatabase.IxriTra>> liveData;
    private androidx.lifecycle.Observer<List<CollectionMediaDescriptorDatabase.IxriTra>> observer;
    private boolean isCalledIMP = false;

    /**
     * Flexible is the default until the server marks the version as mandatory.
     */
    private int updateType = AppUpdateType.FLEXIBLE;

    private View.OnClickListener storeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(LaunchPhotocardActivity.this, AccountActivityV2.class);
            intent.putExtra("switchMarket", true);
            // Request code 1001 identifies the market-switch result from the account screen.
            startActivityForResult(intent, 1001);
        }
    };

    private void updateSavedBookCount() {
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
                    // The badge update is posted to the view's queue. A zero count hides the
                    // badge, but its text is still set.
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
        // observeForever delivers updates regardless of the activity's lifecycle state.
        liveData.observeForever(observer);
    }

    private StoryApplication getStoryApplication() {
        return ((StoryApplication) getApplication());
    }
    private void updateCartIcon() {
        Log.i(TAG, "updateCartIcon+");
        int cartItemCount = getStoryApplication().getShoppingCartItems().size();
        Log.i(TAG, "updateCartIcon cartItemCount = " + cartItemCount);
        getTextCartCount().setText(String.valueOf(cartItemCount));
        // The cart badge and the continue-checkout frame share visibility and both lead to
        // checkout. Their listeners are replaced on every call.
        if (cartItemCount > 0) {
            getFrmCartCount().setVisibility(View.VISIBLE);
            getFrmContinueCheckout().setVisibility(View.VISIBLE);
        } else {
            getFrmCartCount().setVisibility(View.GONE);
            getFrmContinueCheckout().setVisibility(View.GONE);
        }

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
        try {
            Uri data = getIntent().getData();
            Log.i(TAG, "checkLastProject: data = " + data);
            final List<ShoppingCartItem> shoppingCartItems = getStoryApplication().getShoppingCartItems();
            int cartItemCount = shoppingCartItems.size();
            Log.i(TAG, "checkLastProject: cartItemCount = " + cartItemCount);
            if (data != null) {
                parseDeepLinkData(data);
                // The link data is cleared after parsing, so a later call on the same intent skips
                // the deep link and takes the cart or saved-project path instead.
                getIntent().setData(null);
            } else {
                // While the cart holds items, the resume-order dialog takes precedence and saved
                // projects are not offered. Only the first cart item's project is passed.
                if (cartItemCount > 0) {
                    PrintProject printProject = shoppingCartItems.get(0).getPrintProject();
                    showResumeOrderDialog(printProject);
                }  else {
                    List<PrintProject> projects = PrintProjectDatabaseHelper.loadAndValidateSavedProjects(this);
                    // A null or empty project list shows no dialog.
                    if (projects != null && projects.size() > 0) {
                        try {
                            // Products are loaded from cache only when the map is empty. A failure
                            // here is swallowed so the continue-editing dialog is still shown.
                            if(ProductUtils.getProductMap().isEmpty())
                                ProductUtils.loadProductsFromCache(LaunchPhotocardActivity.this);
                        }catch (Throwable throwable){
                            throwable.printStackTrace();
                        }
                        // The dialog is shown on both paths. If the first attempt throws, it is
                        // tried once more in the catch.
                        try {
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
            // The flag is set only after updateDeviceAndStories returns, so a call that throws
            // leaves it false and the next checkLastProject tries again. A successful call runs
            // once per activity instance.
            if (!isCalledIMP) {
                IMPUtils.updateDeviceAndStories(this);
                isCalledIMP = true;
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    private void openLastProject(PrintProject printProject) {
        try {
            Log.i(TAG, "openLastProject: ");
            if (printProject != null) {
                if(ProductUtils.isIxriTra(printProject.getProduct())) {
                    // For photo books, the stored book and its source collection must both be
                    // found. A throw here is caught below and no screen opens.
                    CollectionMediaDescriptorDatabase.IxriTra ixriTra = CollectionMediaDescriptorDatabase.PhotoBooks.query(this, printProject.getIxritraId());
                    CollectionMediaDescriptorDatabase.CollectionWithIxriTra collectionWithIxriTra = CollectionMediaDescriptorDatabase.Collections.query(this, ixriTra.getSourceCollectionId(), true);
                    IxriTraUiEngine.getInstance().setIxriTra(ixriTra);
                    // Only a completed collection opens in saved-project mode with the category
                    // hidden. Otherwise the editor opens without those extras.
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
                    // MPSS products, and template products that are also SPSS, go to
                    // ArrangeActivity. Quik prints, calendars and everything else each have their
                    // own screen.
                    if(ProductUtils.isMPSS(printProject.getProduct()) || (ProductUtils.isTemplates(printProject.getProduct()) && ProductUtils.isSPSS(printProject.getProduct()))) {
                        Intent intent = new Intent(LaunchPhotocardActivity.this, ArrangeActivity.class);
                        intent.putExtra("project_id", printProject.getId());
                        intent.putExtra("request_code", 1000);
                        startActivity(intent);
                    }else if(ProductUtils.isQuikPrints(printProject.getProduct())) {
                        Intent intent = new Intent(LaunchPhotocardActivity.this, QuikPrintsActivity.class);
                        intent.putExtra("project_id", printProject.getId());
                        intent.putExtra("request_code", 1000);
                        startActivity(intent);
                    }else if(ProductUtils.isCalendar(printProject.getProduct())) {
                        Intent intent = new Intent(LaunchPhotocardActivity.this, ArrangeCalActivity.class);
                        intent.putExtra("project_id", printProject.getId());
                        intent.putExtra("request_code", 1000);
                        startActivity(intent);
                    }
                    else{
                        Intent intent = new Intent(LaunchPhotocardActivity.this, EditPhotosActivityV2.class);
                        intent.putExtra("project_id", printProject.getId());
                        intent.putExtra("request_code", 1000);
                        startActivity(intent);
                    }
                }
            }
        }catch (Throwable throwable){
            throwable.printStackTrace();
        }
    }

    private void checkInternetAndInitApp() {
        Log.i(TAG, "checkInternetAndInitApp+");
        // When online, both error frames are hidden first so a retry after an earlier failure
        // clears them. Every path of checkAppVersion that does not stop for an update ends in
        // getMarkets.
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
            // When offline, startup falls back to cached market and product data.
            loadProductsFromCache();
        }
    }

    private void loadProductsFromCache(){
        final Market store = getStoryApplication().getMarket();
        Log.i(TAG, "loadProductsFromCache: market = " + store);
        // Without a stored market there is nothing to show, so the error or no-internet frame is
        // shown.
        if(store != null) {
            updateBanner(OpenCartManager.getBanners(getApplicationContext()));
            getStaticPages(store);
            // The home screen is shown only when cached product JSON exists.
            if(loadJSONFromCache() != null) {
                TextView txtMarket = findViewById(R.id.txtStoreName);
                txtMarket.setOnClickListener(storeClickListener);
                SpannableString spannableString = new SpannableString(store.getStoreName());
                // The underline spans the whole name, from 0 to its length, to mark it as
                // tappable.
                spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
                txtMarket.setText(spannableString);
                // The store name is visible only when there is more than one market to switch
                // between.
                if(getStoryApplication().getMarkets().size() > 1)
                    txtMarket.setVisibility(View.VISIBLE);

                final ConstraintLayout frm_home = findViewById(R.id.frm_home);
                frm_home.setVisibility(View.VISIBLE);
                final ConstraintLayout frame_market_selection = findViewById(R.id.frame_market_selection);
                frame_market_selection.setVisibility(View.GONE);

            } else {
                // With a connection but no usable cache, the generic error frame is shown. With no
                // connection, the no-internet frame is shown. Both retry buttons rerun the whole
                // startup check.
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
        Log.i(TAG, "checkAppVersion:");
        // The progress bar stays up until a branch below hides it or markets load.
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
                        // An update is sought only when the server's minimum is strictly above
                        // 30745, the value the log reports as the app version. For example, 30746
                        // triggers the update flow, while 30745 or lower goes straight to
                        // getMarkets.
                        if(minVersion > 30745) {
                            // Initiates the request to the update server.
                            final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(LaunchPhotocardActivity.this);
                            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
                            // A mandatory version uses the full-screen immediate flow and any
                            // other version uses the flexible one. The field is read again inside
                            // the listeners below, so it must be set before they run.
                            if(version.getMandatory())
                                updateType = AppUpdateType.IMMEDIATE;
                            else
                                updateType = AppUpdateType.FLEXIBLE;
                            Log.i(TAG, "checkAppVersion:onResponse: updateType = " + updateType);
                            appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                                @Override
                                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                                    Log.i(TAG, "checkAppVersion:addOnSuccessListener: installStatus = " + appUpdateInfo.installStatus());
                                    Log.i(TAG, "checkAppVersion:addOnSuccessListener: updateAvailability = " + appUpdateInfo.updateAvailability());
                                    Log.i(TAG, "checkAppVersion:addOnSuccessListener: updateType allowed = " + appUpdateInfo.isUpdateTypeAllowed(updateType));
                                    // An update already downloaded by an earlier flexible flow is
                                    // finished here. Flexible shows the restart snackbar and still
                                    // loads markets. Immediate calls completeUpdate, which
                                    // restarts the app to install.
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
                                            // The install listener is registered only for flexible
                                            // updates. The immediate flow is driven by Play's own
                                            // screen, while a flexible download finishes in the
                                            // background and needs this callback to offer the
                                            // restart.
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
                                                }
                                            });
                                        }
                                        // Request the update.
                                        try {
                                            // Request code 1010 identifies the Play update flow's
                                            // result when it returns to this activity.
                                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, LaunchPhotocardActivity.this, 1010);
                                        } catch (IntentSender.SendIntentException ex) {
                                            ex.printStackTrace();
                                        }
                                    }else{
                                        Log.i(TAG, "checkAppVersion:addOnSuccessListener: No update in play store!");
                                        hideProgressBar();
                                        showUpdateDialogs(version.getMandatory());
                                    }
                                }
                            });
                            appUpdateInfoTask.addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // If Play cannot be queried, the app's own dialog is shown, so
                                    // a mandatory version still cannot be skipped.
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
        // The snackbar stays until the user taps restart. completeUpdate then restarts the app to
        // install the downloaded update.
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
        // The mandatory dialog has one button and no path to getMarkets, so the user cannot get
        // past it. The recommended dialog continues to markets on "Not now".
        if(mandatory) {
            AiBooksSimpleAlertDialog dialog = new AiBooksSimpleAlertDialog(LaunchPhotocardActivity.this, getString(R.string.txt_update_required), String.format(getString(R.string.txt_update_message_mandatory), getString(R.string.txt_app_name)), getString(R.string.txt_update_now), new AiBooksSimpleAlertDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    Log.i(TAG, "checkAppVersion:onOkClicked: Update now");
                    final String appPackageName = getPackageName();
                    // The market: URI opens this package's page in the store app.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                }
            }, false);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else{
            AiBooksAlertDialog dialog = new AiBooksAlertDialog(LaunchPhotocardActivity.this, getString(R.string.txt_update_required), String.format(getString(R.string.txt_update_message_recommended), getString(R.string.txt_app_name)), getString(R.string.txt_update), getString(R.string.txt_not_now), new AiBooksAlertDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    Log.i(TAG, "checkAppVersion:onOkClicked: Update");
                    final String appPackageName = getPackageName();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                }
                @Override
                public void onCancelClicked() {
                    Log.i(TAG, "checkAppVersion:onCancelClicked: Not now");
                    getMarkets();
                }
            }, false);
            // Cancel and outside taps are disabled so that only the dialog buttons decide what
            // happens next.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }
}

/*
 * Shows web pages in a WebView, chosen by an integer request code passed in the launching Intent,
 * under a title bar with back and close controls. onCreate wires the views and a WebViewClient,
 * then calls checkNetworkAndLoadUrl, which either loads a page or shows a retry dialog that calls
 * it again. checkAndLoadUrl stores the request code in a field and picks the start URL, signing in
 * the current user through a login URL for the account sections. The WebViewClient reads that
 * field to redirect from the account page to the requested section, catches custom and external
 * links to finish or hand them to other apps, and retitles the bar when each page finishes. Back
 * handling reads the same field to choose between closing and going back in page history.
 */
package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * The caller gets RESULT_OK from the close button, the logout link or the exit URL, and
 * RESULT_CANCELED from the cancel link.
 */
public class WebActivity extends AppCompatActivity {
    private final static String TAG = "WebActivity";

    private WebView webView;
    private RelativeLayout frameConfirmation;
    private LinearLayout frameUploading, frameCompleted;

    private ImageView ivClose, ivBack;
    private TextView txtTitle;
    private ImageView imgCover;
    private ProgressBar progressBarLoading;
    private ProgressBar progressBarUpload;
    private TextView txtOrderNumber, txtProgress, txtPrice;

    /**
     * Which section to show, copied from the Intent extra "requestCode" (default 0) inside
     * checkAndLoadUrl. It stays 0 until a connected load has run, and both the WebViewClient and
     * handleBackEvent switch on it.
     */
    private int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        String title = getIntent().getStringExtra("title");
        txtTitle = findViewById(R.id.tvActionbarTitle);
        txtTitle.setText(title);

        imgCover = findViewById(R.id.img_cover);
        progressBarLoading = findViewById(R.id.progress_bar);
        progressBarUpload = findViewById(R.id.progress_bar_upload);
        frameConfirmation = findViewById(R.id.frm_confirmation);
        frameUploading = findViewById(R.id.frame_body_uploading);
        frameCompleted = findViewById(R.id.frame_body_completed);
        txtOrderNumber = findViewById(R.id.txt_order_number);
        txtProgress = findViewById(R.id.txt_progress);
        txtPrice = findViewById(R.id.txt_price);

        ivClose = findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: Close+");
                setResult(Activity.RESULT_OK);
                finish();
            }
        });

        webView = findViewById(R.id.web_view);
        // Lets loaded pages run scripts and keep data in DOM storage.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // Together these lay pages out at the width their viewport declares and zoom out so the
        // whole width fits the screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // Cookies are accepted so that a session cookie set by a page is sent with later requests.
        CookieManager.getInstance().setAcceptCookie(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "shouldOverrideUrlLoading: url = " + url);
                // Any navigation to the account URL is replaced by the page for the requested
                // section. For example, with REQUEST_CODE_MY_ORDERS it becomes
                // getOrdersURL(language). For REQUEST_CODE_ACCOUNT or any code without a case, the
                // switch falls through to return false, so the account page loads as requested.
                if (url.startsWith(OpenCartManager.getAccountURL())) {
                    String language = Locale.getDefault().getLanguage();
                    User user = OpenCartManager.getCurrentUser(WebActivity.this);
                    switch (requestCode) {
                        case LaunchActivity.REQUEST_CODE_SAVED_ADDRESSES:
                            String addressURL = OpenCartManager.getAddressURL(language);
                            Log.i(TAG, "shouldOverrideUrlLoading: webUrl = " + addressURL);
                            webView.loadUrl(addressURL);
                            return true;
                        case LaunchActivity.REQUEST_CODE_MY_ORDERS:
                            String ordersURL = OpenCartManager.getOrdersURL(language);
                            Log.i(TAG, "shouldOverrideUrlLoading: webUrl = " + ordersURL);
                            webView.loadUrl(ordersURL);
                            return true;
                        case LaunchActivity.REQUEST_CODE_NOTIFICATIONS:
                            // The email and the display name are URL-encoded here.
                            if (user != null) {
                                try {
                                    // String.valueOf turns a null display name into the text
                                    // "null", which is then encoded and sent.
                                    String notificationsURL = OpenCartManager.getNotificationsURL(URLEncoder.encode(user.getEmail(), "UTF-8"),
                                            URLEncoder.encode(String.valueOf(user.getDisplayName()), "UTF-8"), language);
                                    Log.i(TAG, "shouldOverrideUrlLoading: webUrl = " + notificationsURL);
                                    webView.loadUrl(notificationsURL);
                                    return true;
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            break;
                    }
                } else if (url.equals("dalridex://cancel")) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return true;
                } else if (url.equals("dalridex://logout")) {
                    setResult(Activity.RESULT_OK);
                    finish();
                    return true;
                } else if (url.startsWith(OpenCartManager.getPaymentSuccessURL())) {
                    findViewById(R.id.action_bar).setVisibility(View.GONE);
                    return true;
                } else if (url.startsWith(OpenCartManager.getExitURL())) {
                    setResult(Activity.RESULT_OK);
                    finish();
                    return true;
                } else if (url.startsWith("mailto:")) {
                    String[] splits = url.split(":");
                    if (splits.length > 1) {
                        String emailAddress = Uri.decode(splits[1].split("\\?")[0]);
                        String emailSubject = "";
                        composeEmail(emailAddress, emailSubject);
                    }
                    return true;
                } else if (url.startsWith("https://wa.me/")) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    startActivity(browserIntent);
                    return true;
                }
                // Every other URL loads inside the WebView.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "onPageFinished: url = " + url);
                // The spinner is hidden after each finished page, and only checkAndLoadUrl shows
                // it again, so later in-page navigations run without it.
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                // These are prefix tests in order, and the first match sets the title. If a later
                // URL starts with an earlier one, it gets the earlier title: if the address edit
                // URL started with the general address URL, testing edit first is what gives it
                // its own title. A URL that matches nothing keeps the previous title.
                if (url.startsWith(OpenCartManager.getAccountURL())) {
                    txtTitle.setText(getResources().getString(R.string.txt_account));
                } else if (url.startsWith(OpenCartManager.getAccountEditURL())) {
                    txtTitle.setText(R.string.txt_edit_account);
                } else if (url.startsWith(OpenCartManager.getChangePasswordURL())) {
                    txtTitle.setText(R.string.txt_change_password);
                } else if (url.startsWith(OpenCartManager.getOrdersURL())) {
                    txtTitle.setText(getResources().getString(R.string.txt_order_history));
                } else if (url.startsWith(OpenCartManager.getAddressEditURL())) {
                    txtTitle.setText(getResources().getString(R.string.txt_edit_address));
                } else if (url.startsWith(OpenCartManager.getAddressNewURL())) {
                    txtTitle.setText(getResources().getString(R.string.txt_add_address));
                } else if (url.startsWith(OpenCartManager.getAddressURL())) {
                    txtTitle.setText(getResources().getString(R.string.txt_saved_addresses));
                } else if (url.startsWith(OpenCartManager.getTransactionInfoURL())) {
                    txtTitle.setText(getResources().getString(R.string.txt_commercial_transaction_info));
                } else if (url.startsWith(OpenCartManager.getPrivacyPolicyURL())) {
                    txtTitle.setText(getResources().getString(R.string.txt_privacy_policy));
                } else if (url.startsWith(OpenCartManager.getTermsAndConditionsURL())) {
                    txtTitle.setText(R.string.txt_terms_and_conditions);
                } else if (url.startsWith(OpenCartManager.getCustomerSupportURL())) {
                    txtTitle.setText(getResources().getString(R.string.txt_customer_support));
                } else if (url.startsWith(OpenCartManager.getCheckoutURL())) {
                    txtTitle.setText(getResources().getString(R.string.txt_checkout));
                } else if (url.startsWith(OpenCartManager.getAboutURL())) {
                    txtTitle.setText(getResources().getString(R.string.txt_about));
                } else if (url.startsWith(OpenCartManager.getSurveyURL())) {
                    txtTitle.setText(getResources().getString(R.string.txt_let_us_know_your_feedback));
                }
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
        });

        ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackEvent();
            }
        });

        // The load runs last because the survey case in checkAndLoadUrl changes ivBack and
        // ivClose, which must already have been looked up.
        checkNetworkAndLoadUrl();
    }

    /**
     * For the account and saved-address sections, being exactly on the section's root URL closes
     * the screen. The test uses string equality, so any added query or fragment does not match.
     * Otherwise the WebView goes back one page if it is visible and has history; if not, the
     * screen finishes.
     */
    private void handleBackEvent() {
        Log.i(TAG, "onClick: webView.getUrl = " + webView.getUrl());
        String url;
        switch (requestCode) {
            case LaunchActivity.REQUEST_CODE_ACCOUNT:
                url = OpenCartManager.getAccountURL();
                Log.i(TAG, "onClick: accountURL = " + url);
                if (webView.getUrl().equals(url)) {
                    finish();
                }
                break;
            case LaunchActivity.REQUEST_CODE_SAVED_ADDRESSES:
                url = OpenCartManager.getAddressURL();
                Log.i(TAG, "onClick: addressURL = " + url);
                if (webView.getUrl().equals(url)) {
                    finish();
                }
                break;
        }
        if (webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * While offline, each OK press on the dialog checks again and shows the dialog again, with no
     * limit on retries.
     */
    private void checkNetworkAndLoadUrl() {
        boolean isConnected = NetworkUtils.isConnected(WebActivity.this);
        Log.i(TAG, "onClick: Next isConnected = " + isConnected);
        if (isConnected) {
            checkAndLoadUrl();
        } else {
            new NoInternetDialog(WebActivity.this, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    checkNetworkAndLoadUrl();
                }
            }).show();
        }
    }

    /**
     * A second check through ConnectivityManager. With no active network, or one that is not
     * connected, the method only logs: no page loads and requestCode keeps its previous value.
     */
    private void checkAndLoadUrl() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            Log.i(TAG, "checkAndLoadUrl: getType = " + activeNetwork.getTypeName() + " isConnected = " + activeNetwork.isConnected());
            if (activeNetwork.isConnected()) {
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                findViewById(R.id.frm_no_connection).setVisibility(View.GONE);
                String language = Locale.getDefault().getLanguage();
                // Assigned here, before loadUrl, so the WebViewClient callbacks for this load
                // already see the section.
                requestCode = getIntent().getIntExtra("requestCode", 0);
                Log.i(TAG, "checkAndLoadUrl: requestCode = " + requestCode);
                // The base URL is the default for codes with no case, including the default 0. The
                // four account sections also fall back to it when there is no user or encoding
                // fails.
                String url = OpenCartManager.getBaseURL();
                String loginUrl;
                User user = OpenCartManager.getCurrentUser(this);
                // The four account sections all start at the login URL. If the site then goes to
                // the account URL, shouldOverrideUrlLoading swaps in the section's own page.
                switch (requestCode) {
                    case LaunchActivity.REQUEST_CODE_ACCOUNT:
                    case LaunchActivity.REQUEST_CODE_SAVED_ADDRESSES:
                    case LaunchActivity.REQUEST_CODE_MY_ORDERS:
                    case LaunchActivity.REQUEST_CODE_NOTIFICATIONS:
                        try {
                            if (user != null) {
                                loginUrl = OpenCartManager.getLoginURL(URLEncoder.encode(user.getEmail(), "UTF-8"),
                                        URLEncoder.encode(String.valueOf(user.getDisplayName()), "UTF-8"), language);
                                Log.i(TAG, "checkAndLoadUrl loginUrl = " + loginUrl);
                                url = loginUrl;
                            } else {
                                Log.i(TAG, "checkAndLoadUrl: openCartUser = " + user);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        break;
                    case LaunchActivity.REQUEST_CODE_ABOUT:
                        url = OpenCartManager.getAboutURL(language);
                        break;
                    case LaunchActivity.REQUEST_CODE_TERMS_AND_CONDITIONS:
                        url = OpenCartManager.getTermsAndConditionsURL(language);
                        break;
                    case LaunchActivity.REQUEST_CODE_CUSTOMER_SUPPORT:
                        url = OpenCartManager.getCustomerSupportURL(language);
                        break;
                    case LaunchActivity.REQUEST_CODE_TRANSACTION_INFO:
                        url = OpenCartManager.getTransactionInfoURL(language);
                        break;
                    case LaunchActivity.REQUEST_CODE_PRIVACY_POLICY:
                        url = OpenCartManager.getPrivacyPolicyURL(language);
                        break;
                    // The survey shows close instead of back, so the on-screen control finishes
                    // with RESULT_OK. The system back key still goes through handleBackEvent.
                    case LaunchActivity.REQUEST_CODE_SURVEY:
                        url = OpenCartManager.getSurveyURL(language);
                        ivBack.setVisibility(View.GONE);
                        ivClose.setVisibility(View.VISIBLE);
                        break;
                }
                Log.i(TAG, "checkAndLoadUrl: url = " + url);
                webView.loadUrl(url);
            } else {
                Log.i(TAG, "checkAndLoadUrl: Not connected!");
            }
        } else {
            Log.i(TAG, "checkAndLoadUrl: Not connected!");
        }
    }

    /**
     * Downloads the first URL passed to execute on a background thread and keeps the decoded
     * bitmap in a field. onPostExecute then runs on the UI thread to show it in imgCover.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Void> {
        private Bitmap bitmap;

        protected Void doInBackground(String... coverUrls) {
            String coverUrl = coverUrls[0];
            try {
                Log.i(TAG, "DownloadImageTask: URL = " + coverUrl);
                // If the stream cannot be decoded, decodeStream returns null and the size log
                // throws, which the catch below absorbs. onPostExecute then sets a null bitmap and
                // still makes imgCover visible.
                bitmap = BitmapFactory.decodeStream(FirebasePerfUrlConnection.openStream(new URL(coverUrl)));
                Log.i(TAG, "DownloadImageTask: completed size = "
                        + bitmap.getWidth() + " x " + bitmap.getHeight());
                publishProgress();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            imgCover.setImageBitmap(bitmap);
            imgCover.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        handleBackEvent();
    }

    /**
     * ACTION_SENDTO with bare "mailto:" data limits the choice to email apps, and the address goes
     * in as the EXTRA_EMAIL array. If no app resolves, nothing happens and no error is shown.
     */
    public void composeEmail(String emailAddress, String emailSubject) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:")); // only email apps should handle this

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(intent, 1000);
        }
    }
}

package ai.dalridex.ixritra.screen;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.dalridex.ixritra.Constants;
import ai.dalridex.ixritra.R;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.dranoto.asset.ixritra.ui.engine.IxriTraUiEngine;

import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Cookies are accepted so the session the site sets stays in the app-wide CookieManager.
        CookieManager.getInstance().setAcceptCookie(true);

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();

        Retrofit baseAPIService = new Retrofit.Builder()
                .client(client)
                .baseUrl(OpenCartManager.getBaseURL())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "shouldOverrideUrlLoading: url = " + url);

                String accountURL = OpenCartManager.getAccountURL();
                String accountSuccessURL = OpenCartManager.getAccountSuccessURL();

                // Matching is by prefix, so query strings or deeper paths under either account URL
                // also count.
                if (url.startsWith(accountURL) || url.startsWith(accountSuccessURL)) {
                    // Without a current user the URL is still consumed, so the WebView stays on
                    // the previous page and the activity stays open.
                    if (OpenCartManager.getCurrentUser(LoginActivity.this) != null) {
                        setResult(Activity.RESULT_OK);


                        try {
                            if (getIntent() != null && getIntent().getStringExtra("callingActivity") != null && getIntent().getStringExtra("callingActivity").equalsIgnoreCase("LandscapePreviewActivity")) {
                                Log.i(TAG, "onBackPressed: back to landscape preview screen");

                                // The cart opens before finish(), passing on the same
                                // callingActivity extra.
                                Intent intent = new Intent(LoginActivity.this, CheckoutActivity.class);
                                intent.setAction(CheckoutActivity.ACTION_SHOW_CART);
                                intent.putExtra("callingActivity", "LandscapePreviewActivity");
                                startActivityForResult(intent, 3001);
                            }
                        } catch (Throwable throwable) {
                            // Any failure while opening the cart is only printed; finish() below
                            // still runs.
                            throwable.printStackTrace();
                        }

                        finish();
                    }
                    return true;
                } else if (url.equals("dalridex://cancel")) {
                    setResult(Activity.RESULT_CANCELED);
                    Intent callingIntent = getIntent();
                    // The literal comes first, so a missing extra compares as false instead of
                    // throwing.
                    if (callingIntent != null && "LandscapePreviewActivity".equalsIgnoreCase(callingIntent.getStringExtra("callingActivity"))) {
                        // keep landscape orientation when returning to the landscape preview
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    finish();

                    // finish() only schedules the close, so these analytics events are still
                    // logged.
                    UserDataAnalyticsUtils.logEvent("tap_back_in_log_in");
                    AppsFlyerUtils.trackEvent(LoginActivity.this, "tap_back_in_log_in");
                    return true;
                }
                // Every other URL is loaded by the WebView itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "onPageFinished: url = " + url);
                // Hidden after any page finishes, including intermediate pages in a redirect
                // chain.
                findViewById(R.id.progress_bar).setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        checkAndLoadUrl();
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            Log.i(TAG, "onResume: app version: v3.7.45");
        } catch (Exception e) {
            e.printStackTrace();
        }

        IxriTraUiEngine.getInstance().checkPermissionAndCloseAllActivity(this, "ai.dalridex.ixritra.screen.LaunchActivity", Constants.PERMISSIONS);

        // The screen name and resume events are logged on every resume, not only the first.
        UserDataAnalyticsUtils.setScreenName(this, TAG, "screen_log_in");
        UserDataAnalyticsUtils.logEvent("resume_screen_log_in");
        AppsFlyerUtils.trackEvent(this, "resume_screen_log_in");
    }


    private void checkAndLoadUrl() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // A missing network and a disconnected one are treated alike: only a log line is written
        // and no URL is loaded.
        if (activeNetwork != null) {
            Log.i(TAG, "checkAndLoadUrl: getType = " + activeNetwork.getTypeName() + " isConnected = " + activeNetwork.isConnected());
            if (activeNetwork.isConnected()) {
                findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
                findViewById(R.id.frm_no_connection).setVisibility(View.GONE);

                // The device language code, for example "en", is passed to getLoginURL.
                String loginUrl = OpenCartManager.getLoginURL(Locale.getDefault().getLanguage());

                Log.i(TAG, "checkAndLoadUrl: loginUrl = " + loginUrl);
                webView.loadUrl(loginUrl);
            } else {
                Log.i(TAG, "checkAndLoadUrl: Not connected!");
            }
        } else {
            Log.i(TAG, "checkAndLoadUrl: Not connected!");
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first and closes the activity only once no
        // earlier page is left.
        if (webView.canGoBack()) {
            Log.i(TAG, "onBackPressed: webView.goback");
            webView.goBack();
        } else {
            Log.i(TAG, "onBackPressed: else");

            try {
                if (getIntent() != null && getIntent().getStringExtra("callingActivity") != null && getIntent().getStringExtra("callingActivity").equalsIgnoreCase("LandscapePreviewActivity")) {
                    Log.i(TAG, "onBackPressed: back to landscape preview screen");

                    // keep landscape orientation when returning to the landscape preview
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            // No result is set on this path, so the caller gets RESULT_CANCELED unless a result
            // was set earlier.
            finish();
        }
    }


}

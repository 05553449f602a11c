package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.photopicker.PhotoPickerActivity;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.banner.ProductInfoActivity;
import ai.ixritra.aibooks.products.item.Category;
import ai.ixritra.aibooks.products.item.Price;
import ai.ixritra.aibooks.products.item.Product;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.Banner;
import ai.dalridex.ixritra.opencart.item.BannerResponse;
import ai.dalridex.ixritra.opencart.item.User;
import ai.dalridex.ixritra.screen.CollectionListActivity;
import ai.dalridex.ixritra.screen.WebActivity;
import ai.dalridex.ixritra.story.StoryApplication;
import ai.dalridex.ixritra.utils.analytics.AppsFlyerUtils;
import ai.dalridex.ixritra.utils.analytics.UserDataAnalyticsUtils;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.puppibook.app.R;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Launch screen. Its navigation drawer rows and buttons all route clicks to this activity's
 * onClick. Views are cached behind weak references and looked up again with findViewById once a
 * reference is cleared.
 */
public class LaunchPhotocardActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = LaunchPhotocardActivity.class.getSimpleName();
    private static final int REQUEST_CODE_PHOTO_PICKER_PHOTO_BOOK = 1001;
    private static final int REQUEST_CODE_PHOTO_PICKER_CALENDAR = 1002;
    private static final String STR_PROTOCOL_PBAI = "pbai";

    private WeakReference<ImageView> btnAccountSettings;
    private WeakReference<ImageView> btnLogout;
    private WeakReference<DrawerLayout> drawer_layout;
    private WeakReference<RelativeLayout> frame_about;
    private WeakReference<RelativeLayout> frame_account;
    private WeakReference<RelativeLayout> frame_address_book;
    private WeakReference<RelativeLayout> frame_feedback;
    private WeakReference<RelativeLayout> frame_invite_friends;
    private WeakReference<RelativeLayout> frame_notifications;
    private WeakReference<RelativeLayout> frame_privacy;
    private WeakReference<RelativeLayout> frame_share_to_facebook;
    private WeakReference<RelativeLayout> frame_support;
    private WeakReference<RelativeLayout> frame_transaction_info;
    private WeakReference<RelativeLayout> frame_your_orders;

    private WeakReference<LinearLayout> frmNoInternet;
    private WeakReference<LinearLayout> frmError;
    private WeakReference<ConstraintLayout> frmBanners;
    private WeakReference<ViewPager> vpBanners;
    private WeakReference<ImageView> ivActionbarDrafts;
    private WeakReference<TextView> txtNewOffers;

    private WeakReference<RecyclerView> rvPromotion;

    /**
     * Shows the cached banners at once, then asks the server for fresh ones. The product list is
     * loaded only after that request ends, whatever its outcome.
     */
    private void loadPromoBanners(final Market market) {
        Log.i(TAG, "loadPromoBanners+");

        final List<Banner> banners = OpenCartManager.getBanners(this.getApplicationContext());
        updateBanner(banners);

        // Banners are requested per device language (Locale.getLanguage, for example "en") and per
        // market id.
        OpenCartManagerV2.getInstance().getOpenCartInterface().getBanners(Locale.getDefault().getLanguage(), market.getMarketId()).enqueue(new Callback<BannerResponse>() {
            @Override
            public void onResponse(Call<BannerResponse> response, Response<BannerResponse> retrofitResponse) {
                Log.i(TAG, "loadPromoBanners:onResponse: " + retrofitResponse);
                // A non-successful response or a null body leaves the cached banners on screen and
                // the saved copy unchanged.
                if(retrofitResponse.isSuccessful()){
                    BannerResponse bannerResponse = retrofitResponse.body();
                    if(bannerResponse!=null) {
                        List<Banner> banners = bannerResponse.getBanner();
                        updateBanner(banners);
                        // The list is saved only after it is shown, so the next launch starts from
                        // this list.
                        OpenCartManager.saveBanners(LaunchPhotocardActivity.this.getApplicationContext(), banners);
                    }
                }
                // Sits outside the success check, so products load on HTTP error responses too.
                getProductList(market);
            }

            @Override
            public void onFailure(Call<BannerResponse> call, Throwable t) {
                Log.i(TAG, "loadPromoBanners:onFailure: " + t.getMessage());
                // Network failure still moves on to the product list, so the screen never waits on
                // banners.
                getProductList(market);
            }
        });
    }

    /**
     * Banner links come in two kinds. A "pbai" scheme is an in-app deep link, and an http or https
     * scheme opens in a Custom Tab. Any other scheme, or none, does nothing.
     */
    private void onBannerClicked(Banner banner) {
        String link = banner.getLink();
        Log.i(TAG, "onBannerClicked: link = " + link);

        // Uri.parse needs a non-null link.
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

            // An SKU match wins over the category. The category slug is used only when the SKU is
            // absent or unknown, and an unknown slug does nothing.
            Product product = ProductUtils.getProductSkuMap().get(productSKU);
            if(product!=null){
                getStoryApplication().setSelectedProduct(product);
                Intent intent = new Intent(this, ProductInfoActivity.class);
                // Price and code are passed as the raw query strings. Either is null when the link
                // omits it.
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

            // Checked independently of the product step, so one link can open a product page and
            // the referral screen. Only "referral" is acted on, and other values are ignored.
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

    /**
     * Stores the product on the application before opening the picker, so the picker flow works on
     * the same selection.
     */
    protected void goToPhotoPicker(Product product, Price price) {
        Log.i(TAG, "goToPhotoPicker: ");
        ((StoryApplication)getApplication()).setSelectedProduct(product);

        // Any product that is not a photo book gets the calendar request code. It travels only as
        // an extra, since the picker is started with startActivity.
        int request = ProductUtils.isIxriTra(product) ? REQUEST_CODE_PHOTO_PICKER_PHOTO_BOOK : REQUEST_CODE_PHOTO_PICKER_CALENDAR;

        int minSelection = product.getSpecifications().getMin().getPhotos();
        int maxSelection = product.getSpecifications().getMax().getPhotos();
        Log.i(TAG, "goToPhotoPicker: minPhotos = " + minSelection + " maxPhotos = " + maxSelection);

        try {
            Intent intent = new Intent(this, PhotoPickerActivity.class);
            intent.putExtra("request_code", request);
            // Target print size is rounded to whole millimetres, for example 148.5 becomes 149.
            intent.putExtra("print_width", Math.round(ProductUtils.getTargetWidthMMForProduct(product)));
            intent.putExtra("print_height", Math.round(ProductUtils.getTargetHeightMMForProduct(product)));
            intent.putExtra("print_dpi", product.getSpecifications().getBase().getDpi());
            // The picker receives the photo count range from the product specification, min and
            // max inclusive as given.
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
        // Refreshes the drawer every time the screen becomes visible, so a sign-in or sign-out
        // done elsewhere shows on return.
        super.onStart();

        updateNavigationDrawer();
    }

    //_______________________________________________________________________________________________
    //
    // GETTER
    //_______________________________________________________________________________________________

    public RecyclerView getRecyclerViewPromotion() {
        // Same lazy pattern as the other getters. It finds the view on first use or after the weak
        // reference is cleared. It returns null if the id is not in the current layout.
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
        // Opens the collection list with the year-book flag explicitly false.
        intent.putExtra("key.year.book", false);
        startActivity(intent);
    }

    private void goBookListActivity() {
        Log.i(TAG, "goBookListActivity: ");
        Intent intent = new Intent(this, RecentProjectsActivity.class);
        startActivity(intent);
    }

    //_______________________________________________________________________________________________
    //
    // NAVIGATION DRAWER
    //_______________________________________________________________________________________________

    private void updateNavigationDrawer() {
        // Drawer rows depend only on whether a stored user exists, not on any server check.
        Log.i(TAG, "updateNavigationDrawer+");

        User currentUser = OpenCartManager.getCurrentUser(this);
        Log.i(TAG, "updateNavigationDrawer: currentUser = " + currentUser);

        // The version number is a fixed string here, for example "AppName v3.7.45". It must be
        // changed by hand with each release.
        getTvVersionName().setText(String.format("%s v%s", getString(R.string.txt_app_name), "3.7.45"));

        // Signed out: account, orders, invite, feedback and share are hidden. Support stays
        // visible, and the logout row is shown as a login entry with the login icon.
        if(currentUser==null){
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
            // Signed in: every account row shows, and the login/logout row is hidden in favour of
            // the logout button.
            getButtonAccountSettings().setVisibility(View.VISIBLE);
            getButtonLogout().setVisibility(View.VISIBLE);
            getFrmYourOrder().setVisibility(View.VISIBLE);
            getFrmSupport().setVisibility(View.VISIBLE);
            getFrmInviteFriends().setVisibility(View.VISIBLE);
            getFrmFeedback().setVisibility(View.VISIBLE);
            getFrmShareToFacebook().setVisibility(View.VISIBLE);

            getFrmLogout().setVisibility(View.GONE);

            // The display name fills the greeting line that shows a sign-in prompt when signed
            // out.
            getTvSignIn().setText(currentUser.getDisplayName());
            getTvHello().setText(getString(R.string.txt_welcome) + ",");
            getTvLogout().setText(getString(R.string.txt_logout));
            getIvLogout().setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_logout));
        }
    }

    /**
     * Listeners are attached to every row, including ones updateNavigationDrawer may hide.
     * Visibility alone decides what the user can tap.
     */
    private void createNavigationDrawer() {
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

        getButtonAccountSettings().setOnClickListener(this);
        getButtonLogout().setOnClickListener(this);

        // Reads the stored user at creation time. The launch event fires only when someone is
        // already signed in, and it goes to both analytics services under the same name.
        User currentUser = OpenCartManager.getCurrentUser(this);
        Log.i(TAG, "createNavigationDrawer: currentUser = " + currentUser);
        if(currentUser!=null){
            UserDataAnalyticsUtils.logEvent("user_logged_in_on_launch");
            AppsFlyerUtils.trackEvent(this, "user_logged_in_on_launch");
        }

        // The production toggle only logs its state and changes nothing else.
        getButtonProduction().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Log.i(TAG, "onCheckedChanged: checked = " + b);
            }
        });

        String strPrivacyPolicy = getString(R.string.txt_privacy_policy);
        SpannableString privacyPolicyString = new SpannableString(strPrivacyPolicy);
        // Underlines the whole label, from 0 to its length, so it reads as a link.
        privacyPolicyString.setSpan(new UnderlineSpan(),0, privacyPolicyString.length(), 0);
        TextView txtPrivacyPolicy = (TextView)findViewById(R.id.btn_privacy);
        txtPrivacyPolicy.setText(privacyPolicyString);
        txtPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: Privacy policy");

                Intent intent = new Intent(LaunchPhotocardActivity.this, WebActivity.class);
                intent.putExtra("title", getString(R.string.txt_privacy_policy));
                // The same code is sent as an extra and as the result request code. Keep the two
                // values equal.
                intent.putExtra("requestCode", 1007);
                startActivityForResult(intent, 1007);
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
                // The page title uses the full terms-and-conditions string, while the link label
                // uses the short one.
                intent.putExtra("title", getString(R.string.txt_terms_and_conditions));
                intent.putExtra("requestCode", 1011);
                startActivityForResult(intent, 1011);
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
}

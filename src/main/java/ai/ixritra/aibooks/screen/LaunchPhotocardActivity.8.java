package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.account.AccountActivityV2;
import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.adapter.MarketListAdapter;
import ai.ixritra.aibooks.checkout.gps.GPSManager;
import ai.ixritra.aibooks.checkout.gps.GetUploadRegionResponse;
import ai.ixritra.aibooks.checkout.gps.UploadRegionResult;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.OpenCartRepository;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.item.StaticPage;
import ai.ixritra.aibooks.checkout.opencart.request.GetMarketsRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetStaticPagesRequest;
import ai.ixritra.aibooks.checkout.opencart.request.ListProductsRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetMarketsResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetStaticPagesResponse;
import ai.ixritra.aibooks.checkout.opencart.response.ListProductsResponse;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.dialog.ContinueEditingDialog;
import ai.ixritra.aibooks.dialog.ResumeOrderDialog;
import ai.ixritra.aibooks.products.ProductSelectionActivity;
import ai.ixritra.aibooks.screen.referafriendkt.ReferAFriendActivityV2;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.dranoto.v2.collection.CollectionMediaDescriptorDatabase;
import com.puppibook.app.R;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LaunchPhotocardActivity extends AppCompatActivity implements View.OnClickListener  {
    private static final String TAG;
    /**
     * When true, the next product-list result in getProductList opens ProductSelectionActivity and
     * resets this to false.
     */
    boolean goToProductSelection = false;
    /**
     * True from the start of the repository product request in getProductList until its first
     * result arrives.
     */
    boolean isLoadingProduct = false;
    // ResumeOrderDialog that lets the user go directly to the Cart.
    private ResumeOrderDialog resumeOrderDialog;
    /**
     * Going to the cart checks the products first, while "maybe later" and cancelling both start
     * the cart help.
     */
    private void showResumeOrderDialog(PrintProject printProject) {
        try {
            // Any dialog still showing is dismissed first so only one resume prompt is on screen.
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
    /**
     * Opens the cart only when every cart item still has a product once the market's product list
     * has been reloaded; with no market selected nothing happens and no progress dialog is shown.
     */
    private void goToCheckoutActivity() {
        Market market = getStoryApplication().getMarket();
        if(market != null) {
            showProgressDialog();
            OpenCartRepository.getInstance(this).getProductsFromOC(market.getMarketId()).observe(this, new Observer<ListProductsResponse>() {
                @Override
                public void onChanged(ListProductsResponse libraryApiResponse) {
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
                    if(allProductsAvailable) {
                        Intent intent = new Intent(LaunchPhotocardActivity.this, CheckoutActivity.class);
                        intent.setAction("ACTION_SHOW_CART");
                        startActivity(intent);
                    }else {
                        // Any cart item whose project has no product after the refresh makes the
                        // whole cart invalid, so the cart is emptied, the icon refreshed and
                        // crashed projects restored instead of opening checkout.
                        clearShoppingCart();
                        updateCartIcon();
                        restoreCrashedProjects();

                        User user = OpenCartManager.getCurrentUser(LaunchPhotocardActivity.this);
                        if (user != null) {
                            // Resets this user's stored order id to 0 so the discarded cart is not
                            // resumed; the key is the user's email followed by
                            // "_current_order_id", and with no signed-in user nothing is reset.
                            getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putInt(user.getEmail() + "_current_order_id", 0).apply();
                        }
                    }
                }
            });
        }
    }
    private ContinueEditingDialog continueEditingDialog;
    /**
     * Offers the nearest project to continue, with the total number of projects; cancelling is
     * treated like starting a new project.
     */
    private void showContinueEditingDialog(List<PrintProject> printProjects, PrintProject nearestEditProjec) {
        try {
            Log.i(TAG, "checkLastProject: continueEditingDialog: " + continueEditingDialog);
            // Dismissing has its own catch so a failure there does not stop the new dialog from
            // being shown.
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
                    // The project is captured before the product reload so the same project opens
                    // once the products arrive.
                    final PrintProject printProject = nearestEditProjec;
                    Market market = getStoryApplication().getMarket();
                    // With no market selected the click does nothing.
                    if(market != null) {
                        showProgressDialog();
                        OpenCartRepository.getInstance(LaunchPhotocardActivity.this).getProductsFromOC(market.getMarketId()).observe(LaunchPhotocardActivity.this, new Observer<ListProductsResponse>() {
                            @Override
                            public void onChanged(ListProductsResponse libraryApiResponse) {
                                hideProgressDialog();
                                openLastProject(printProject);
                            }
                        });
                    }
                }

                @Override
                public void onClickStartNewProject() {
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
        Log.i(TAG, "goCollectionListActivity: ");
        startActivity(new Intent(this, ReferAFriendActivityV2.class));
    }
    private SharedPreferences preferences;
    private boolean isRTL = false;

    public boolean isRTL() {
        return isRTL;
    }

    public void setRTL(boolean RTL) {
        isRTL = RTL;
    }

    private void validateProductRatio() {
        try {
            Log.i(TAG, "validateProductRatio: +");
            // Aligns square covers with their page ratio in every stored photo book, then records
            // that the check has run.
            List<CollectionMediaDescriptorDatabase.IxriTra> ixriTraList = CollectionMediaDescriptorDatabase.PhotoBooks.queryAll(this);
            if(ixriTraList != null && ixriTraList.size() > 0) {
                for(CollectionMediaDescriptorDatabase.IxriTra ixriTra : ixriTraList) {
                    // Each book has its own catch so one failing book does not stop the rest from
                    // being checked.
                    try {
                        if (ixriTra != null && ixriTra.getIxriTraParameters() != null) {
                            float coverAspectRatio = ixriTra.getIxriTraParameters().getCoverAspectRatio();
                            float pageAspectRatio = ixriTra.getIxriTraParameters().getPageAspectRatio();
                            // Only square covers paired with non-square pages are changed: a cover
                            // ratio of 1.0 with a page ratio of 1.5 gets its cover set to 1.5.
                            // Covers that already match, or that are not 1.0, are left alone.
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
            // The flag is cleared even when single books failed; only an exception outside the
            // loop, such as from the query, leaves it set so the check runs again.
            preferences.edit().putBoolean("validate_product_ratio", false).apply();
            Log.i(TAG, "validateProductRatio: -");
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows a saved market's content immediately, then refreshes the market list; any failure
     * falls back to cached products.
     */
    private void getMarkets() {
        showProgressBar();
        Market market = getStoryApplication().getMarket();
        // With a saved market, banners and static pages load at once while the market list is
        // still refreshed below; without one the selection frame is shown until a market is
        // chosen.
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
                        getStoryApplication().setMarkets(marketList);
                        for(Market market : marketList) {
                            Log.i(TAG, "getMarkets:onResponse: market = " + market);
                        }
                        Market market = getStoryApplication().getMarket();
                        Log.i(TAG, "getMarkets: market = " + market);
                        // A saved market is kept and the fetched list only refreshes the stored
                        // markets; without one, a single market is picked automatically and
                        // several are offered for selection.
                        if(market == null) {
                            if(marketList.size() == 1) {
                                market = marketList.get(0);
                                getStoryApplication().setMarket(market);
                                loadPromoBanners(market);
                                getStaticPages(market);
                            }else {
                                // Show Markets
                                hideProgressBar();
                                // An empty list with no saved market shows nothing beyond hiding
                                // the progress bar.
                                if(marketList.size() > 0) {
                                    final MarketListAdapter marketListAdapter = new MarketListAdapter(LaunchPhotocardActivity.this);
                                    marketListAdapter.setMarkets(marketList);
                                    // The first market is preselected so pressing start always has
                                    // a market to store.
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
                        // A successful response without a body is handled like a failure and falls
                        // back to cached products.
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
    private View.OnClickListener storeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(LaunchPhotocardActivity.this, AccountActivityV2.class);
            intent.putExtra("switchMarket", true);
            // Request code 1001 identifies the result coming back from the account screen with
            // market switching enabled.
            startActivityForResult(intent, 1001);
        }
    };
    /**
     * Hides the market list, shows the store name and loads both the categories and the cached
     * product list for this market.
     */
    private void getProductList(Market market) {
        Log.i(TAG, "getProductList marketId = " + market.getMarketId());
        ConstraintLayout frame_markets = findViewById(R.id.frame_markets);
        frame_markets.setVisibility(View.GONE);

        TextView txtStoreName  = findViewById(R.id.txtStoreName);
        txtStoreName.setOnClickListener(storeClickListener);
        SpannableString content = new SpannableString(market.getStoreName());
        // Underlines the whole store name, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        txtStoreName.setText(content);
        showProgressBar();
        // The store name, which opens market switching, is shown only when more than one market
        // exists; this method never hides it again.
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
        // Two requests run side by side: this one builds the home screen, while the repository
        // request below fills the product cache and drives a pending move to product selection.
        openCartManagerV2.getOpenCartInterface().listCategories(listProductsRequest).enqueue(new Callback<ListProductsResponse>() {
            @Override
            public void onResponse(Call<ListProductsResponse> call, Response<ListProductsResponse> response) {
                Log.i(TAG, "listCategories:onResponse: " + response);
                hideProgressBar();
                if(response.isSuccessful()) {
                    ListProductsResponse listProductsResponse = response.body();
                    if(listProductsResponse != null) {
                        loadcategoriesFromJSON(listProductsResponse);
                        updateRecentProjectCount();
                        checkAndRestoreTheCart(true);

                        // The home frame replaces market selection only on a successful response
                        // with a body; on failure only the progress bar is hidden.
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
        isLoadingProduct = true;
        OpenCartRepository.getInstance(LaunchPhotocardActivity.this).getProductsFromOC(market.getMarketId()).observe(this, new Observer<ListProductsResponse>() {
            @Override
            public void onChanged(ListProductsResponse listProductsResponse) {
                Log.i(TAG, "getProductsFromOC:onChanged:");
                // Cleared on every result, including a null one, and a pending move to product
                // selection still goes ahead without caching.
                isLoadingProduct = false;
                if(listProductsResponse != null) {
                    Gson gson = new Gson();
                    String json = gson.toJson(listProductsResponse);

                    saveJSONToCache(json);
                }
                if(goToProductSelection) {
                    hideProgressDialog();
                    goToProductSelection = false;
                    Intent intent = new Intent(LaunchPhotocardActivity.this, ProductSelectionActivity.class);
                    startActivity(intent);
                }
            }
        });
    }
    /**
     * Replaces the shared static page map with the pages of the given market.
     */
    private void getStaticPages(Market market) {
        Log.i(TAG, "getStaticPages marketId = " + market.getMarketId());
        // Cleared before the request so pages of a previously selected market never remain; after
        // a failed request the map stays empty.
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
                            // Pages are keyed by slug, so a later page with the same slug replaces
                            // an earlier one.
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
    /**
     * Asks for the upload region and stores it in GPSManager for later uploads.
     */
    private void getUploadRegion() {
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
                        // The region is replaced only on a successful response with a body; on
                        // failure the previous region is kept.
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
}

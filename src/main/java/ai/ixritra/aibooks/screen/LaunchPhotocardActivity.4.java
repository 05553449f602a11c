package ai.ixritra.aibooks.screen;

import ai.ixritra.aibooks.checkout.opencart.response.ListProductsResponse;
import ai.ixritra.aibooks.products.CategoryAdapter;
import ai.ixritra.aibooks.products.CategoryAdapterV2;
import ai.ixritra.aibooks.products.CategorySwipeAdapter;
import ai.ixritra.aibooks.products.ProductUtils;
import ai.ixritra.aibooks.products.banner.BannerSwipeAdapter;
import ai.ixritra.aibooks.products.item.Asset;
import ai.ixritra.aibooks.products.item.Attribute;
import ai.ixritra.aibooks.products.item.Category;
import ai.ixritra.aibooks.products.item.Overlay;
import ai.ixritra.aibooks.products.item.Preview;
import ai.ixritra.aibooks.products.item.PreviewAsset;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.products.item.Titles;
import ai.ixritra.aibooks.util.analytics.AppsFlyerUtilsV2;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.Banner;
import ai.dalridex.ixritra.screen.PromotionAdapter;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.google.gson.Gson;
import com.puppibook.app.R;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Home screen that builds the category list from the cached catalogue JSON. It shows the list
 * either as a vertical grid or as horizontal pagers, chosen by the catalogue's home page display
 * style.
 */
public class LaunchPhotocardActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = LaunchPhotocardActivity.class.getSimpleName();

    private List<Banner> banners;
    private List<Category> topSellers = new ArrayList<>();
    private List<Category> others = new ArrayList<>();
    private PromotionAdapter promotionAdapter;
    private Titles titles;

    private String loadJSONFromCache() {
        Log.i(TAG, "loadJSONFromCache+");

        String json = null;

        try {
            Gson gson = new Gson();
            File file = new File(getFilesDir(), "prod_products.json");
            FileReader fileReader = new FileReader(file);
            ListProductsResponse response
                    = gson.fromJson(fileReader, ListProductsResponse.class);

            // Categories load before products. Any exception, from a missing file to malformed
            // JSON or a failure in the loaders, makes this method return null.
            loadcategoriesFromJSON(response);
            loadProductsFromJSON(response);

            // The returned string is Gson's re-serialization of the parsed response, not the
            // file's original text.
            json = gson.toJson(response);

        } catch (Exception ex) {
            Log.i(TAG, "loadJSONFromCache: ex = " + ex.getMessage());
            Log.i(TAG, "loadJSONFromCache-");
        }

        return json;
    }

    private void saveJSONToCache(String json) {
        Log.i(TAG, "saveJSONToCache+");
        try {
            File file = new File(getFilesDir(), "prod_products.json");
            // Overwrites the cached catalogue in app-private storage. An IOException is only
            // printed, so callers cannot tell whether the write succeeded.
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
        Log.i(TAG, "copyJSONFromAssets+");
        String json = null;
        try {
            // The bundled asset is copied to the same file name that loadJSONFromCache reads. If
            // reading fails, nothing is written and any earlier cached file stays as it was.
            InputStream is = getAssets().open("prod_products.json");
            // The buffer is sized from available() and filled by a single read, and the bytes are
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

        Log.i(TAG, "loadcategoriesFromJSON+");

        // Catalogue-wide settings are pushed into ProductUtils before the categories, so the style
        // check below reads this response's value.
        ProductUtils.setBaseURL(response.getBaseUrl());
        ProductUtils.setCurrency(response.getCurrency());
        ProductUtils.setPricesIncludeTax(response.getPricesIncludeTax());
        ProductUtils.setPayInStore(response.isPayInStore());
        ProductUtils.setHomePageDisplayStyle(response.getHomePageDisplayStyle());


        List<Category> allCategories = new ArrayList<>();

        // Both lists are cleared before refilling, so repeated loads do not add duplicates to the
        // lists the adapters were built from.
        topSellers.clear();
        others.clear();

        for (Category category : response.getCategories()) {
            Log.i(TAG, "loadcategoriesFromJSON: category = " + category.getName()
                    + " thumbnail = " + category.getThumbnail()
                    + " hidden = " + category.isHidden()
            );

            // Hidden categories are left out of every list. Each visible category lands in exactly
            // one of topSellers or others.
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

        // titles must be set before updateTitles and updateVerticalLayout, because both read it.
        titles = response.getTitles();

        updateTitles();

        Log.i(TAG, "loadcategoriesFromJSON: allCategories.size = " + allCategories.size());
        Log.i(TAG, "loadcategoriesFromJSON: topSellers.size = " + topSellers.size());
        Log.i(TAG, "loadcategoriesFromJSON: others.size = " + others.size());

        final ConstraintLayout frmCategoriesHorizontal = findViewById(R.id.frm_categories_horizontal);
        final ConstraintLayout frmCategoriesVertical = findViewById(R.id.frm_categories_vertical);
        final SwitchCompat switchLayout = findViewById(R.id.switch_layout);

        switchLayout.setVisibility(View.GONE);

        // Only the exact value "vertical" selects the grid. Any other style shows the horizontal
        // pagers.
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

        // Both layouts are built whatever style is active, so the horizontal one is already in
        // place if the switch is toggled.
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

                    // Toggling back to horizontal reads banners from OpenCartManager again rather
                    // than using the banners field. The banner frame is shown only when that list
                    // is non-empty.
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

        Log.i(TAG, "loadProductsFromJSON+");

        // These settings repeat the ones in loadcategoriesFromJSON, so this method still leaves
        // ProductUtils consistent when it runs on its own.
        ProductUtils.setBaseURL(response.getBaseUrl());
        ProductUtils.setCurrency(response.getCurrency());
        ProductUtils.setPricesIncludeTax(response.getPricesIncludeTax());
        ProductUtils.setPayInStore(response.isPayInStore());
        ProductUtils.setHomePageDisplayStyle(response.getHomePageDisplayStyle());

        // Both lookup maps are emptied first, so a reload never keeps products that are missing
        // from the new catalogue.
        ProductUtils.getProductMap().clear();
        ProductUtils.getProductSkuMap().clear();

        List<Product> products = response.getProducts();
        if (products != null) {
            Map<String, String> assetMap = new HashMap<>();
            for (Product product : products) {

                Log.i(TAG, "loadProductsFromJSON: product id = " + product.getId()
                        + " name = " + product.getName()
                );

                // A later product with the same id or SKU replaces the earlier one in these maps.
                ProductUtils.getProductMap().put(product.getId(), product);

                ProductUtils.getProductSkuMap().put(product.getSku(), product);

                List<Attribute> attributes = product.getAttributes();
                if (attributes != null) {
                    for (Attribute attribute : attributes) {
                        // Logging one attribute is guarded, so a failure there cannot abort the
                        // whole product load.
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
                            // The key is the relative source and the value is base URL plus
                            // source, joined with no separator added. For example, base "cdn/" and
                            // source "img/a.png" give "cdn/img/a.png". A repeated source
                            // overwrites its entry with the same value.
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

                                // Preview assets are keyed by their name, not by a source field.
                                assetMap.put(previewAsset.getName(), response.getBaseUrl() + previewAsset.getName());
                            }
                        }

                    }
                }


            }

        }

        Log.i(TAG, "loadProductsFromJSON-");

    }

    /**
     * Builds one flat list for the vertical grid. Rows come in this order: banner title header,
     * banner row, title1 header, top sellers, title2 header, other categories. Grid type 0 marks a
     * header row and 3 marks the banner row. Example: 2 banners, all three titles set, 3 top
     * sellers and 4 others give 1+1+1+3+1+4 = 11 rows.
     */
    private void updateVerticalLayout() {
        final List<Category> allCategories = new ArrayList<>();
        // banners stays null until updateBanner has run, so updateBanner must be called before any
        // catalogue load reaches this method. An empty list skips both the banner header and the
        // banner row.
        if (banners.size() > 0) {
            if (titles != null && titles.getBannerTitle() != null) {
                Category category = new Category();
                category.setName(titles.getBannerTitle());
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
                    // Position indexes the banners field. An out-of-range position is caught and
                    // only logged.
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
        rvAllCategoriesGrid.setLayoutManager(categoryAdapterV2.createLayoutManager(this));

        startHelpLaunch(allCategories);
    }

    private void updateHorizontalLayout() {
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

        // The horizontal recycler lists are wired up but hidden. Only the ViewPagers are left
        // visible by this method.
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

        startHelpLaunch();
    }

    private void updateTitles() {

        // When titles is null, every header and spacer keeps its layout default.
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
                // A missing title hides its header text and shows a spacer view in its place,
                // keeping the section's top margin.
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

        Log.i(TAG, "updateBanner: banners.size = " + banners.size());

        // This field feeds the vertical grid's banner row and its click handler. The grid picks up
        // the change only when updateVerticalLayout runs again.
        this.banners = banners;

        // The promotion adapter and its recycler setup are created once and reused. Later calls
        // only swap in the new banner list. The recycler itself stays hidden.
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

        // A new swipe adapter is created on every call, and clicks resolve against that adapter's
        // own list.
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
        // In vertical style the banner frame is always hidden, because the grid shows banners
        // itself. Otherwise the frame is visible only when there is at least one banner.
        if (ProductUtils.getHomePageDisplayStyle().equals("vertical")) {
            getFrameBanners().setVisibility(View.GONE);
        } else if (banners.isEmpty()) {
            getFrameBanners().setVisibility(View.GONE);
        } else {
            getFrameBanners().setVisibility(View.VISIBLE);
        }

        final SwitchCompat switchBanners = findViewById(R.id.switch_banners);
        switchBanners.setVisibility(View.GONE);

        // Turning the switch off passes an empty list, which hides the banner frame in horizontal
        // style. Each call registers a fresh listener on the same switch.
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
}

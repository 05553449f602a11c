/*
 * Shows one level of a product catalogue drill-down inside ProductSelectionActivity and lets the
 * user pick an item and press Next. onCreateView resolves product ids to Product objects, then
 * groupProductsByType splits the visible products by their attribute at position index, skipping
 * levels that every product shares. If groups remain, each becomes a category, and Next either
 * goes straight to pricing or pushes a new fragment of this class one level deeper. If none
 * remain, the products themselves are listed and Next goes to showPricePacks. The field selected
 * is the one cursor shared by the list, the pagers, Next and saved state.
 */
package ai.ixritra.aibooks.products;

import ai.ixritra.aibooks.products.item.Attribute;
import ai.ixritra.aibooks.products.item.Category;
import ai.ixritra.aibooks.products.item.Price;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;
import ai.ixritra.aibooks.util.analytics.AppsFlyerUtilsV2;
import ai.ixritra.aibooks.util.analytics.FacebookEventsUtils;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Expects arguments "productIds" (int array), "title" and "index" (the attribute depth, starting
 * at 0). Saved state uses the same keys plus "selected".
 */
public class ProductSelectionFragment extends Fragment {
    private static final String TAG = ProductSelectionFragment.class.getSimpleName();
    private RecyclerView recyclerView;
    private ProductListAdapter listAdapter;
    private ProductSwipeAdapter swipeAdapter;
    private TextView btnNext;
    private ImageView btnHome;
    private ViewPager viewPager, viewPagerFull;

    /**
     * Position of the highlighted entry in productSelectionItems. It also indexes products on a
     * product level and categories on a category level, because the items are built from those
     * lists in the same order. It starts at 0 and is restored from saved state.
     */
    private int selected;
    private String title;
    /**
     * Position in each product's attribute list used for grouping at this level. A child fragment
     * pushed by Next receives index + 1.
     */
    private int index;
    /**
     * Reassigned in onCreateView from the products that actually resolved, so unknown ids from the
     * arguments are not carried into saved state.
     */
    private int[] productIds;

    private List<Product> products;

    /**
     * Builds the screen in one pass: load ids, apply saved state, group, then configure the
     * activity's bar, the list, the pagers and Next for the level that grouping found. The two
     * large branches differ mainly in whether items and Next refer to products or to categories.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_list, container, false);

        if (getArguments() != null) {
            title = getArguments().getString("title");
            index = getArguments().getInt("index");
            productIds = getArguments().getIntArray("productIds");

            products = new ArrayList<>();
            if (productIds != null) {
                for (int productId : productIds) {
                    // Ids missing from ProductUtils' product map are dropped, so products can be
                    // shorter than productIds.
                    Product product = ProductUtils.getProductMap().get(productId);
                    if (product != null) {
                        products.add(product);
                    }
                }
            }
        }

        Log.i(TAG, "onCreateView: savedInstanceState = " + savedInstanceState);
        // Saved state, when present, overrides what the arguments gave, including selected, so a
        // recreated fragment reopens on the same item.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            index = savedInstanceState.getInt("index");
            selected = savedInstanceState.getInt("selected");

            products = new ArrayList<>();
            // The ids were stored with putSerializable in onSaveInstanceState, hence
            // getSerializable and the cast rather than getIntArray.
            int[] productIds = (int[]) savedInstanceState.getSerializable("productIds");
            if (productIds != null) {
                for (int productId : productIds) {
                    Product product = ProductUtils.getProductMap().get(productId);
                    if (product != null) {
                        products.add(product);
                    }
                }
            }
        }

        // All view setup assumes the host is ProductSelectionActivity. With no activity attached,
        // only the bare inflated view is returned.
        ProductSelectionActivity activity = (ProductSelectionActivity) getActivity();
        if (activity != null) {
            Log.i(TAG, "onCreateView: title = " + title + " index = " + index);
            btnNext = view.findViewById(R.id.btnNext);
            recyclerView = view.findViewById(R.id.rv_products);
            viewPager = view.findViewById(R.id.view_pager);
            viewPagerFull = view.findViewById(R.id.view_pager_full);
            btnHome = view.findViewById(R.id.btn_home);

            // CLEAR_TOP together with SINGLE_TOP returns to an existing LaunchPhotocardActivity in
            // the task, finishing the activities above it, instead of stacking a new copy.
            btnHome.setOnClickListener(v -> {
                Intent intent = new Intent(activity, LaunchPhotocardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            });


            // Built before grouping, which may sort products in place, so this array keeps the
            // unsorted order. It is what onSaveInstanceState stores.
            productIds = new int[products.size()];
            for (int i = 0; i < products.size(); i++) {
                Product product = products.get(i);
                if (product != null) {
                    productIds[i] = product.getId();
                }
            }

            // The recursion in groupProductsByType always ends in the branch that assigns
            // categories, so the list read below is never null. It is empty when the drill-down
            // has reached plain products.
            CategoryData categoryData = new CategoryData();
            groupProductsByType(products, index, categoryData);
            List<Category> categories = categoryData.categories;
            List<ProductSelectionItem> productSelectionItems = new ArrayList<>();


            // Product level: no attribute at this depth splits the products, so the items are the
            // products themselves.
            if (categories.isEmpty()) {
                activity.getFrmActionBar().setBackgroundResource(R.color.colorBaseTopBarBG);
                activity.getSeparatorTop().setBackgroundResource(R.color.colorBorderSeparator);

                // On this path no level had two or more groups. categoryData.title is therefore
                // the name of the deepest attribute that all grouped products shared, or null when
                // none had an attribute at index.
                activity.getTxtTitle().setText(categoryData.title);
                // products was sorted in place by order, then id, inside groupProductsByType.
                // Items and products therefore share indexes, which the Next handler relies on
                // through products.get(selected).
                for (Product product : products) {
                    ProductSelectionItem productSelectionItem = new ProductSelectionItem(product);
                    productSelectionItems.add(productSelectionItem);
                }

                // listWithThumb stays the style unless a single product supplies one, so the swipe
                // and fullCarousel branches below can only be reached with exactly one product.
                String displayStyle = "listWithThumb";
                // A lone product gets an empty title. If it has attributes, it also gets a
                // one-element category built from its own name, description and thumbnail plus its
                // last attribute's type, tag, order and style, giving the pager adapters, which
                // take categories, something to show.
                if (products.size() == 1) {
                    Product product = products.get(0);
                    activity.getTxtTitle().setText("");
                    List<Attribute> attributeList = product.getAttributes();
                    if (attributeList != null && attributeList.size() > 0) {
                        Attribute attribute = attributeList.get(attributeList.size() - 1);
                        displayStyle = attribute.getDisplayStyle();

                        List<Integer> productIdList = new ArrayList<>();
                        for (Product item : products) productIdList.add(item.getId());
                        Category category = new Category();
                        category.setType(attribute.getType());
                        category.setName(product.getName());
                        category.setDescription(product.getDescription());
                        category.setTag(attribute.getTag());
                        category.setProducts(productIdList);
                        category.setOrder(attribute.getOrder());
                        category.setThumbnail(product.getThumbnail());
                        category.setDisplayStyle(attribute.getDisplayStyle());
                        categories.add(category);
                    }
                }

                // Only the plain list styles keep the 15 dp side margins; swipe and fullCarousel
                // set this false.
                boolean isExtraPad = true;
                if (displayStyle.equals("swipe")) {
                    isExtraPad = false;
                    activity.getFrmActionBar().setBackgroundResource(android.R.color.transparent);
                    activity.getSeparatorTop().setBackgroundResource(android.R.color.transparent);

                    // On this path categories holds exactly the synthetic category added above.
                    swipeAdapter = new ProductSwipeAdapter(activity, categories, displayStyle);
                    viewPager.setVisibility(View.VISIBLE);
                    viewPager.setAdapter(swipeAdapter);
                    // Keeps selected, the list highlight, the list's scroll position and the Next
                    // button in step with the visible page. listAdapter is assigned further down,
                    // so this relies on no page being selected before onCreateView finishes.
                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            Log.i(TAG, "onPageSelected: position = " + position);
                            selected = position;
                            listAdapter.setSelectedIndex(position);
                            listAdapter.notifyDataSetChanged();
                            recyclerView.smoothScrollToPosition(selected);

                            try {
                                ProductSelectionItem productSelectionItem = productSelectionItems.get(selected);
                                // Next is enabled only when the item at the new position is not
                                // disabled. A position outside the item list is caught and logged,
                                // leaving the button unchanged.
                                btnNext.setEnabled(!productSelectionItem.isDisabled());
                            } catch (Exception ex) {
                                Log.i(TAG, "onItemClicked: error = " + ex.getMessage());
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });

                    TabLayout tabLayout = view.findViewById(R.id.tabDots);
                    // Dots are hidden for a single product but are still wired to the pager.
                    if (products.size() == 1) tabLayout.setVisibility(View.GONE);
                    // Creates one tab per pager page, so the icon and custom view are applied
                    // afterwards to each tab.
                    tabLayout.setupWithViewPager(viewPager, true);
                    // Any Throwable from tab styling is printed and ignored, so a styling failure
                    // leaves plain dots instead of aborting onCreateView.
                    try {
                        for (int i = 0; i < tabLayout.getTabCount(); i++) {
                            TabLayout.Tab tab = tabLayout.getTabAt(i);
                            if (tab != null) {
                                tab.setIcon(R.drawable.tab_selector);
                                tab.setCustomView(R.layout.item_tab_layout_tutorial_launch);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else if (displayStyle.equals("fullCarousel")) {
                    isExtraPad = false;
                    activity.getFrmActionBar().setBackgroundResource(android.R.color.transparent);
                    activity.getSeparatorTop().setBackgroundResource(android.R.color.transparent);

                    // This style shows only the full-screen pager, so the list is hidden and the
                    // page listener below updates selected and Next without touching the list.
                    recyclerView.setVisibility(View.GONE);

                    swipeAdapter = new ProductSwipeAdapter(activity, categories, displayStyle);
                    viewPagerFull.setVisibility(View.VISIBLE);
                    viewPagerFull.setAdapter(swipeAdapter);
                    viewPagerFull.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            Log.i(TAG, "onPageSelected: position = " + position);
                            selected = position;
                            // This lookup is not wrapped in try, so the item list must have an
                            // entry for every pager page.
                            ProductSelectionItem productSelectionItem = productSelectionItems.get(selected);
                            btnNext.setEnabled(!productSelectionItem.isDisabled());
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });

                    TabLayout tabLayout = view.findViewById(R.id.tabDotsFull);
                    if (products.size() == 1) tabLayout.setVisibility(View.GONE);
                    tabLayout.setupWithViewPager(viewPagerFull, true);
                    try {
                        for (int i = 0; i < tabLayout.getTabCount(); i++) {
                            TabLayout.Tab tab = tabLayout.getTabAt(i);
                            if (tab != null) {
                                tab.setIcon(R.drawable.tab_selector);
                                tab.setCustomView(R.layout.item_tab_layout_tutorial_launch);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    // Plain list styles use the opaque bar colours, the same ones set at the start
                    // of this branch.
                    activity.getFrmActionBar().setBackgroundResource(R.color.colorBaseTopBarBG);
                    activity.getSeparatorTop().setBackgroundResource(R.color.colorBorderSeparator);
                }

                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) recyclerView.getLayoutParams();
                if (isExtraPad) {
                    // 15 dp converted to pixels and truncated: at density 2.0 that is 30 px per
                    // side, and at 2.625 it is 39 px (39.375 truncated).
                    int padding = (int) (15 * activity.getResources().getDisplayMetrics().density);
                    layoutParams.setMargins(padding, 0, padding, 0);
                }

                // The adapter gets the same item list that the pager callbacks read, and starts
                // highlighted on selected, which is 0 or the restored position.
                listAdapter = new ProductListAdapter(activity, displayStyle);
                listAdapter.setProductSelectionItems(productSelectionItems);
                listAdapter.setSelectedIndex(selected);
                listAdapter.setOnItemClickListener(new ProductListAdapter.OnItemClickListener() {
                    // On a product level, a tap moves only the highlight and the Next state; the
                    // pager is not moved to match.
                    @Override
                    public void onItemClicked(int position) {
                        Log.i(TAG, "onItemClicked: position = " + position);
                        selected = position;
                        listAdapter.setSelectedIndex(selected);
                        listAdapter.notifyDataSetChanged();

                        try {
                            ProductSelectionItem productSelectionItem = productSelectionItems.get(selected);
                            btnNext.setEnabled(!productSelectionItem.isDisabled());
                        } catch (Exception ex) {
                            Log.i(TAG, "onItemClicked: error = " + ex.getMessage());
                        }
                    }
                });
                recyclerView.setAdapter(listAdapter);
                recyclerView.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);
                listAdapter.notifyDataSetChanged();

                // The initial enabled state and the Next listener share this try. If selected is
                // outside the item list, for example with no products, get throws first, the
                // listener is never attached, and only a log line results.
                try {
                    ProductSelectionItem productSelectionItem = productSelectionItems.get(selected);
                    btnNext.setEnabled(!productSelectionItem.isDisabled());

                    btnNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i(TAG, "onClick: btnNext");
                            try {
                                // selected picks the highlighted product because items were built
                                // from products in order. Its SKU and name go to three analytics
                                // calls before pricing.
                                Product product = products.get(selected);
                                UserDataAnalyticsUtilsV2.logSelectItemEvent(product.getSku(), product.getName());
                                FacebookEventsUtils.logViewContentEvent(activity, product);
                                AppsFlyerUtilsV2.trackSelectItemEvent(activity, product);

                                Log.i(TAG, "onItemClicked: product id = " + product.getId() + " name = " + product.getName());
                                showPricePacks(activity, product);
                            } catch (Exception ex) {
                                Log.i(TAG, "onClick: error = " + ex.getMessage());
                            }
                        }
                    });

                } catch (Exception e) {
                    Log.i(TAG, "onCreateView: error = " + e.getMessage());
                }
            } else {
                // Category level: one item per category, in the order groupProductsByType sorted
                // them.
                for (Category category : categories) {
                    ProductSelectionItem productSelectionItem = new ProductSelectionItem(category);
                    productSelectionItems.add(productSelectionItem);
                }
                // The first category, which has the lowest order, supplies the screen title (its
                // type, not its name) and the display style for the whole level. categories is
                // non-empty here, so get(0) is in range.
                String displayTitle = categories.get(0).getType();
                String displayStyle = categories.get(0).getDisplayStyle();

                Log.i(TAG, "onCreateView:  title = " + displayTitle + " displayStyle = " + displayStyle);
                activity.getTxtTitle().setText(displayTitle);

                boolean isExtraPad = true;
                if (displayStyle.equals("swipe")) {
                    isExtraPad = false;
                    activity.getFrmActionBar().setBackgroundResource(android.R.color.transparent);
                    activity.getSeparatorTop().setBackgroundResource(android.R.color.transparent);

                    swipeAdapter = new ProductSwipeAdapter(activity, categories, displayStyle);
                    viewPager.setVisibility(View.VISIBLE);
                    viewPager.setAdapter(swipeAdapter);
                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            Log.i(TAG, "onPageSelected: position = " + position);
                            selected = position;
                            listAdapter.setSelectedIndex(position);
                            listAdapter.notifyDataSetChanged();
                            recyclerView.smoothScrollToPosition(selected);

                            try {
                                ProductSelectionItem productSelectionItem = productSelectionItems.get(selected);
                                btnNext.setEnabled(!productSelectionItem.isDisabled());
                            } catch (Exception ex) {
                                Log.i(TAG, "onItemClicked: error = " + ex.getMessage());
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });

                    // Dots are never hidden here, because a category level always has at least two
                    // categories: grouping yields either none or two or more.
                    TabLayout tabLayout = view.findViewById(R.id.tabDots);
                    tabLayout.setupWithViewPager(viewPager, true);
                    try {
                        for (int i = 0; i < tabLayout.getTabCount(); i++) {
                            TabLayout.Tab tab = tabLayout.getTabAt(i);
                            if (tab != null) {
                                tab.setIcon(R.drawable.tab_selector);
                                tab.setCustomView(R.layout.item_tab_layout_tutorial_launch);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else if (displayStyle.equals("fullCarousel")) {
                    isExtraPad = false;
                    activity.getFrmActionBar().setBackgroundResource(android.R.color.transparent);
                    activity.getSeparatorTop().setBackgroundResource(android.R.color.transparent);

                    recyclerView.setVisibility(View.GONE);

                    swipeAdapter = new ProductSwipeAdapter(activity, categories, displayStyle);
                    viewPagerFull.setVisibility(View.VISIBLE);
                    viewPagerFull.setAdapter(swipeAdapter);
                    viewPagerFull.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            Log.i(TAG, "onPageSelected: position = " + position);
                            selected = position;
                            // As in the product-level carousel, this lookup is uncaught, so items
                            // and pager pages must match one to one.
                            ProductSelectionItem productSelectionItem = productSelectionItems.get(selected);
                            btnNext.setEnabled(!productSelectionItem.isDisabled());
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });

                    TabLayout tabLayout = view.findViewById(R.id.tabDotsFull);
                    tabLayout.setupWithViewPager(viewPagerFull, true);
                    try {
                        for (int i = 0; i < tabLayout.getTabCount(); i++) {
                            TabLayout.Tab tab = tabLayout.getTabAt(i);
                            if (tab != null) {
                                tab.setIcon(R.drawable.tab_selector);
                                tab.setCustomView(R.layout.item_tab_layout_tutorial_launch);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                } else {
                    activity.getFrmActionBar().setBackgroundResource(R.color.colorBaseTopBarBG);
                    activity.getSeparatorTop().setBackgroundResource(R.color.colorBorderSeparator);
                }

                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) recyclerView.getLayoutParams();
                if (isExtraPad) {
                    int padding = (int) (15 * activity.getResources().getDisplayMetrics().density);
                    layoutParams.setMargins(padding, 0, padding, 0);
                }

                listAdapter = new ProductListAdapter(activity, displayStyle);
                listAdapter.setProductSelectionItems(productSelectionItems);
                listAdapter.setSelectedIndex(selected);
                listAdapter.setOnItemClickListener(new ProductListAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClicked(int position) {
                        Log.i(TAG, "onItemClicked: position = " + position);
                        selected = position;
                        listAdapter.setSelectedIndex(selected);
                        listAdapter.notifyDataSetChanged();
                        // A tap also moves viewPager to the same page. In swipe style that fires
                        // onPageSelected, which repeats the highlight update and scrolls the list.
                        viewPager.setCurrentItem(position);

                        try {
                            ProductSelectionItem productSelectionItem = productSelectionItems.get(selected);
                            btnNext.setEnabled(!productSelectionItem.isDisabled());
                        } catch (Exception ex) {
                            Log.i(TAG, "onItemClicked: error = " + ex.getMessage());
                        }
                    }
                });
                recyclerView.setAdapter(listAdapter);
                recyclerView.setHasFixedSize(true);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);
                listAdapter.notifyDataSetChanged();

                // The same arrangement as on the product level applies: a failing initial lookup
                // also skips attaching the Next listener.
                try {
                    ProductSelectionItem productSelectionItem = productSelectionItems.get(selected);
                    btnNext.setEnabled(!productSelectionItem.isDisabled());

                    btnNext.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i(TAG, "onClick: btnNext");
                            // selected indexes categories directly, since the items were built
                            // from it in order.
                            Category category = categories.get(selected);
                            UserDataAnalyticsUtilsV2.logSelectItemEvent(category.getName());
                            AppsFlyerUtilsV2.trackSelectCategoryEvent(activity, category.getName());

                            // The category's products are grouped one level deeper here only to
                            // choose where Next goes. This grouping may itself recurse past levels
                            // that every product shares.
                            List<Product> products = ProductUtils.getProductsForCategory(category);
                            CategoryData nextCategoryData = new CategoryData();
                            groupProductsByType(products, (index + 1), nextCategoryData);
                            List<Category> subCategories = nextCategoryData.categories;
                            Log.i(TAG, "onClick: subCategories.size = " + subCategories.size() + " products.size = " + products.size());

                            // With no further groups and exactly one product, the extra screen is
                            // skipped. For example, a category holding one product goes straight
                            // to showPricePacks, while two products, or any deeper split, push a
                            // new fragment.
                            if (subCategories.isEmpty() && products.size() == 1) {
                                Product product = products.get(0);
                                UserDataAnalyticsUtilsV2.logSelectItemEvent(product.getSku(), product.getName());
                                FacebookEventsUtils.logViewContentEvent(activity, product);
                                AppsFlyerUtilsV2.trackSelectItemEvent(activity, product);

                                showPricePacks(activity, product);
                            } else {
                                // The child fragment receives the category's product ids, the
                                // category name as title and index + 1, and performs its own
                                // grouping from that depth.
                                int[] productIds = new int[products.size()];
                                for (int i = 0; i < products.size(); i++)
                                    productIds[i] = products.get(i).getId();

                                ProductSelectionFragment fragment = new ProductSelectionFragment();
                                Bundle bundle = new Bundle();
                                bundle.putIntArray("productIds", productIds);
                                bundle.putString("title", category.getName());
                                bundle.putInt("index", (index + 1));
                                fragment.setArguments(bundle);
                                activity.replaceFragment(fragment);
                            }
                        }
                    });

                } catch (Exception e) {
                    Log.i(TAG, "onItemClicked: error = " + e.getMessage());
                }
            }
        }
        return view;
    }

    /**
     * Fills categoryData for attribute position index. Products are keyed by their attribute at
     * that position using Attribute's equals and hashCode. A level where every keyed product
     * shares one attribute is skipped by recursing at index + 1 with the same categoryData.
     * Example: attribute lists [A, X], [A, Y], [A, Y] give a single group A at index 0, so the
     * call recurses to index 1 and produces categories X with one product and Y with two.
     */
    public void groupProductsByType(List<Product> products, int index, CategoryData categoryData) {
        Log.i(TAG, "groupProductsByType index = " + index);
        // GET PRODUCTS GROUPED BY ATTRIBUTE
        Map<Attribute, List<Product>> attributeListMap = new HashMap<>();
        for (Product product : products) {
            // Hidden products never form groups, though the empty-group case below still sorts the
            // full list passed in, hidden products included.
            if (product.isHidden()) continue;

            List<Attribute> attributes = product.getAttributes();
            // attributes must be non-null. A product whose list is shorter than index + 1 has no
            // attribute at this level and is skipped.
            if (attributes.size() > index) {
                Attribute attribute = attributes.get(index);
                if (attribute != null) {
                    if (attributeListMap.containsKey(attribute)) {
                        attributeListMap.get(attribute).add(product);
                    } else {
                        List<Product> productList = new ArrayList<>();
                        productList.add(product);
                        attributeListMap.put(attribute, productList);
                    }
                }
            }
        }

        // With several keys, HashMap iteration order decides which name ends up in title. With
        // exactly one key it is that attribute's name, which is kept if the next level finds no
        // attributes.
        for (Attribute attribute : attributeListMap.keySet()) {
            Log.i(TAG, "groupProductsByType: attribute type = " + attribute.getType() + " name = " + attribute.getName());
            categoryData.title = attribute.getName();
        }

        // Recursion ends because index grows with each call and eventually passes every attribute
        // list, which leaves an empty map.
        if (attributeListMap.keySet().size() == 1) {
            groupProductsByType(products, (index + 1), categoryData);
        } else {
            List<Category> categories = new ArrayList<>();
            for (Attribute attribute : attributeListMap.keySet()) {
                Log.i(TAG, "groupProductsByType: category = " + attribute.getName());
                List<Product> productList = attributeListMap.get(attribute);
                if (productList != null) {
                    // Products within a group are ordered by order alone. Equal orders keep their
                    // existing relative order because Collections.sort is stable.
                    Collections.sort(productList, new Comparator<Product>() {
                        @Override
                        public int compare(Product o1, Product o2) {
                            return o1.getOrder().compareTo(o2.getOrder());
                        }
                    });
                    List<Integer> productIdList = new ArrayList<>();
                    for (Product product : productList) {
                        Log.i(TAG, "groupProductsByType: -- product id = " + product.getId() + " sku = " + product.getSku() + " order = " + product.getOrder());
                        productIdList.add(product.getId());
                    }
                    Category category = new Category();
                    category.setType(attribute.getType());
                    category.setName(attribute.getName());
                    category.setDescription(attribute.getDescription());
                    category.setTag(attribute.getTag());
                    category.setProducts(productIdList);
                    category.setOrder(attribute.getOrder());
                    category.setThumbnail(attribute.getThumbnail());
                    category.setDisplayStyle(attribute.getDisplayStyle());
                    categories.add(category);

                    // The list is re-sorted after each addition. The final order is by attribute
                    // order, then by the order of each category's first product (its lowest-order
                    // one after the sort above), then by that product's id. Each category holds at
                    // least one product, so get(0) is in range; if either first product is missing
                    // from the product map, the pair compares equal.
                    Collections.sort(categories, new Comparator<Category>() {
                        @Override
                        public int compare(Category o1, Category o2) {
                            if (o1.getOrder().equals(o2.getOrder())) {
                                int p1Id = o1.getProducts().get(0);
                                int p2Id = o2.getProducts().get(0);
                                Product p1 = ProductUtils.getProductMap().get(p1Id);
                                Product p2 = ProductUtils.getProductMap().get(p2Id);
                                if (p1 != null && p2 != null) {
                                    if (p1.getOrder().equals(p2.getOrder()))
                                        return p1.getId().compareTo(p2.getId());
                                    else
                                        return p1.getOrder().compareTo(p2.getOrder());

                                } else return 0;
                            } else return o1.getOrder().compareTo(o2.getOrder());
                        }
                    });
                }
            }

            Log.i(TAG, "groupProductsByType: categories.size = " + categories.size());
            // No visible product has an attribute at this position, so the caller will list
            // products directly; the passed list is sorted in place by order, then id. Example:
            // orders 2, 1, 1 with ids 7, 9, 4 become ids 4, 9, 7.
            if (categories.isEmpty()) {
                Collections.sort(products, new Comparator<Product>() {
                    @Override
                    public int compare(Product p1, Product p2) {
                        if (p1.getOrder().equals(p2.getOrder()))
                            return p1.getId().compareTo(p2.getId());
                        else
                            return p1.getOrder().compareTo(p2.getOrder());
                    }
                });

                // This logs the fragment's own products field, not the list argument.
                for (Product product : this.products) {
                    Log.i(TAG, "groupProductsByType: -- product id = " + product.getId() + " name = " + product.getName() + " order = " + product.getOrder());
                }
            }

            for (Category category : categories) {
                Log.i(TAG, "groupProductsByType: Sorted category = " + category.getName() + " order = " + category.getOrder());
            }

            // Assigned only on this non-recursive branch, which every call chain reaches, so the
            // top-level caller always sees a non-null list.
            categoryData.categories = categories;
        }
    }

    /**
     * Mutable result holder passed down the recursion, letting groupProductsByType return both a
     * title and a category list.
     */
    private static class CategoryData {
        private String title;
        private List<Category> categories;
    }

    /**
     * Routes a chosen product to pricing. With two or more prices, the user picks a pack in
     * PricePackSelectionFragment, keyed by product id; with one price, the photo picker opens
     * directly with it. getPayment() must return non-null. An empty price list makes prices.get(0)
     * throw, which is printed and leaves the screen unchanged.
     */
    private void showPricePacks(ProductSelectionActivity activity, Product product) {
        List<Price> prices = product.getPayment().getPrices();
        Log.i(TAG, "showPricePacks: prices.size = " + prices.size());
        if (prices.size() > 1) {
            PricePackSelectionFragment fragment = new PricePackSelectionFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("productId", product.getId());
            bundle.putString("title", getString(R.string.txt_pack_size));
            fragment.setArguments(bundle);
            activity.replaceFragment(fragment);
        } else {
            try {
                activity.goToPhotoPicker(product, prices.get(0));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the resolved productIds with putSerializable, matching the getSerializable read in
     * onCreateView. selected is saved so the recreated view highlights the same item.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState title = " + title + " index = " + index);
        outState.putSerializable("productIds", productIds);
        outState.putString("title", title);
        outState.putInt("index", index);
        outState.putInt("selected", selected);
    }
}

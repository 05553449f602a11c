/*
 * Shows the details of the category currently selected in ProductUtils, inside a
 * ProductSelectionActivity host. It blanks the host's title bar and fills an image carousel with
 * page dots plus the title, subtitle and description. A Next button opens a
 * ProductSelectionFragment listing that category's products, and a home button returns to
 * LaunchPhotocardActivity. All setup happens in onCreateView and only when the host activity is
 * present. The Next handler rereads the selected category at tap time rather than reusing the one
 * displayed.
 */
package ai.ixritra.aibooks.products;

import ai.ixritra.aibooks.products.item.CarouselItem;
import ai.ixritra.aibooks.products.item.Category;
import ai.ixritra.aibooks.products.item.Product;
import ai.ixritra.aibooks.screen.LaunchPhotocardActivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.puppibook.app.R;

import java.util.List;

public class CategoryInfoFragment extends Fragment {

    private static final String TAG = CategoryInfoFragment.class.getSimpleName();

    private ProductSelectionActivity activity;
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_info, container, false);

        // The cast requires the host to be a ProductSelectionActivity; its title, action bar and
        // separator are changed below. It is also used later to launch the next screen.
        activity = (ProductSelectionActivity) getActivity();

        if (activity != null) {
            Category category = ProductUtils.getSelectedCategory();
            if (category != null) {
                // The host's title is cleared and its bar and separator made transparent. Nothing
                // in this fragment restores them.
                activity.getTxtTitle().setText("");
                activity.getFrmActionBar().setBackgroundResource(android.R.color.transparent);
                activity.getSeparatorTop().setBackgroundResource(android.R.color.transparent);

               // A category with no carousel items gets one page built from its thumbnail with an
               // empty caption, so the pager always has at least one page. The item is added to
               // the category's own list, so later visits find it already there.
               if (category.getCarouselItems().isEmpty()) {
                   CarouselItem carouselItem = new CarouselItem();
                   carouselItem.setImage(category.getThumbnail());
                   carouselItem.setCaption("");
                   category.getCarouselItems().add(carouselItem);
              }
                CategoryCarouselAdapter adapter = new CategoryCarouselAdapter(activity, category.getCarouselItems() );
                ViewPager pager = (ViewPager)view.findViewById(R.id.view_pager);
                pager.setAdapter(adapter);

                TabLayout tabLayout = (TabLayout)view.findViewById(R.id.tabDots);
                // With a single page the dots are hidden, but they are still attached to the pager
                // below.
                if (category.getCarouselItems().size() == 1) {
                    tabLayout.setVisibility(View.GONE);
                }
                // Creates one tab per adapter page, which the loop below restyles. The true
                // argument makes the tabs follow later adapter changes.
                tabLayout.setupWithViewPager(pager, true);

                // Give each page dot the selector icon and custom layout
                try {
                    for (int i = 0; i < tabLayout.getTabCount(); i++) {
                        TabLayout.Tab tab = tabLayout.getTabAt(i);
                        if (tab != null) {
                            tab.setIcon(R.drawable.tab_selector);
                            tab.setCustomView(R.layout.item_tab_layout_tutorial_launch);
                        }
                    }
                } catch (Throwable throwable) {
                    // Any failure while styling the dots is printed and ignored. The default tabs
                    // remain and the rest of the screen is still filled in.
                    throwable.printStackTrace();
                }


                TextView txtTitle = view.findViewById(R.id.txt_title);
                TextView txtSubtitle = view.findViewById(R.id.txt_subtitle);
                TextView txtDescription = view.findViewById(R.id.txt_description);

                txtTitle.setText(category.getName());
                txtSubtitle.setText(category.getSubtitle());
                txtDescription.setText(category.getDescription());

                // A null subtitle is treated like an empty one and hides the view.
                if (category.getSubtitle() != null) {
                    if (category.getSubtitle().isEmpty()) {
                        txtSubtitle.setVisibility(View.GONE);
                    } else {
                        txtSubtitle.setVisibility(View.VISIBLE);
                    }
                } else {
                    txtSubtitle.setVisibility(View.GONE);
                }

            }

            ((TextView) view.findViewById(R.id.btnNext)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "onClick: Next");
                    // The selection is read again at tap time, and the tap does nothing when no
                    // category is selected.
                    Category category = ProductUtils.getSelectedCategory();
                    if (category == null) {
                        return;
                    }

                    List<Product> products =  ProductUtils.getProductsForCategory( category);

                    ProductSelectionFragment productSelectionFragment = new ProductSelectionFragment();
                    // Only product ids are passed on, in the order getProductsForCategory returns
                    // them. For example, products with ids 7 and 9 give the array [7, 9], and an
                    // empty product list gives an empty array.
                    int[] productIds = new int[products.size()];
                    for (int n = 0; n < products.size(); n++ ){
                        productIds[n] = products.get(n).getId();
                    }
                    Bundle args = new Bundle();
                    args.putIntArray("productIds", productIds);
                    args.putString("title", category.getName());
                    args.putInt("index", 1);
                    productSelectionFragment.setArguments(args);

                    activity.replaceFragment(productSelectionFragment);
                }
            });

            ((ImageView) view.findViewById(R.id.btn_home)).setOnClickListener(v -> {

                Intent intent = new Intent(activity, LaunchPhotocardActivity.class);
                // CLEAR_TOP together with SINGLE_TOP reuses an existing LaunchPhotocardActivity in
                // the task and finishes the activities above it, instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            });
        }
        return view;
    }
}

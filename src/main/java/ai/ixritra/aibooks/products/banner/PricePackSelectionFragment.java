/*
 * Shows the product's price options as a selectable list and moves on with the chosen one. The
 * host must be a ProductInfoActivity, which supplies the product, the title view and the
 * separator. One list item is built per price, the tapped index is kept in selected, and Next
 * looks that index up in the same price list and hands the product and price to the host's
 * goToPhotoPicker.
 */
package ai.ixritra.aibooks.products.banner;

import ai.ixritra.aibooks.products.ProductListAdapter;
import ai.ixritra.aibooks.products.ProductSelectionItem;
import ai.ixritra.aibooks.products.item.Price;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class PricePackSelectionFragment extends Fragment {
    private static final String TAG = PricePackSelectionFragment.class.getSimpleName();

    private Product product;
    private ProductListAdapter listAdapter;
    /**
     * Index into the product's price list; it starts at 0, so the first price is preselected when
     * the list first appears.
     */
    private int selected;

    public PricePackSelectionFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_price_pack_list, container, false);

        final ProductInfoActivity activity = (ProductInfoActivity) getActivity();
        if (activity != null) {

            activity.getTxtTitle().setText(R.string.txt_pack_size);
            activity.getSeparator().setVisibility(View.VISIBLE);

            product = activity.getProduct();

            List<ProductSelectionItem> items = new ArrayList<>();
            // Items keep the order of getPrices(), so adapter position 2 maps to
            // getPrices().get(2) in the Next handler.
            for (Price price : product.getPayment().getPrices()) {
                items.add(new ProductSelectionItem(price));
            }

            listAdapter = new ProductListAdapter(activity);
            listAdapter.setProductSelectionItems(items);
            listAdapter.setSelectedIndex(selected);


            listAdapter.setOnItemClickListener(new ProductListAdapter.OnItemClickListener() {
                @Override
                public void onItemClicked(int position) {
                    Log.i(TAG, "onItemClicked: position = " + position);
                    selected = position;
                    // The whole list is refreshed so both the previously selected row and the new
                    // one are redrawn.
                    listAdapter.setSelectedIndex(selected);
                    listAdapter.notifyDataSetChanged();
                }
            });

            RecyclerView mRvList = (RecyclerView) view.findViewById(R.id.rv_products);
            mRvList.setAdapter(listAdapter);
            mRvList.setHasFixedSize(true);
            mRvList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            listAdapter.notifyDataSetChanged();

            TextView btnNext = (TextView) view.findViewById(R.id.btnNext);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onClick: btnNext selected = " + selected);
                    Price price = null;
                    try {
                        // With an empty price list, get(0) throws, the catch only prints the
                        // trace, and no navigation happens.
                        price = product.getPayment().getPrices().get(selected);
                        activity.goToPhotoPicker(product, price);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ImageView mImgHome = (ImageView) view.findViewById(R.id.btn_home);
            mImgHome.setOnClickListener(v -> {
                Intent intent = new Intent(activity, LaunchPhotocardActivity.class);
                // CLEAR_TOP with SINGLE_TOP returns to an existing launch screen instance and
                // closes the activities above it, instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            });
        }
        return view;
    }
}

/*
 * Shows the price packs of one product as a selectable vertical list and hands the chosen price to
 * the hosting ProductSelectionActivity. The product id and title come from the fragment arguments,
 * or from saved state when the fragment is recreated, and the product is looked up in
 * ProductUtils' product map. Tapping a row stores its position in selected, which
 * onSaveInstanceState keeps along with the title and product id. The next button uses that
 * position to pick the Price passed to goToPhotoPicker. The host must be a
 * ProductSelectionActivity, because this code casts to it and styles its title bar.
 */
package ai.ixritra.aibooks.products;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class PricePackSelectionFragment extends Fragment {
  private static final String TAG= PricePackSelectionFragment.class.getSimpleName();
  private String title;
  private int productId;
  /**
   * Index into the product's price list. It starts at 0, so the first pack is preselected unless
   * saved state restores another choice.
   */
  private int selected;
  private ProductListAdapter listAdapter;
  private Product product;

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_product_list, container, false);

    if (getArguments()!=null) {
      title = getArguments().getString("title");
      productId = getArguments().getInt("productId");
      // If the map has no entry for this id, product is null and the whole setup block below is
      // skipped, leaving an empty layout.
      product = ProductUtils.getProductMap().get(productId);
    }
    Log.i(TAG, "onCreateView: savedInstanceState = "+savedInstanceState);
    // Saved state is read after the arguments and so overrides them, which brings back the user's
    // last choice instead of the first pack.
    if (savedInstanceState !=null) {
      title = savedInstanceState.getString("title");
      selected = savedInstanceState.getInt("selected");
      // This local shadows the field, but the field is set from product.getId() below, so the id
      // is still saved.
      int productId = savedInstanceState.getInt("productId");
      product = ProductUtils.getProductMap().get(productId);
    }

    // The cast needs a ProductSelectionActivity host. A different host throws ClassCastException.
    ProductSelectionActivity activity = (ProductSelectionActivity) getActivity();
    if (activity!=null && product!=null) {
      Log.i(TAG, "onCreateView: title = " + title);
      activity.getTxtTitle().setText(title);

      activity.getFrmActionBar().setBackgroundResource(R.color.colorBaseTopBarBG);
      activity.getSeparatorTop().setBackgroundResource(R.color.colorBorderSeparator);

      productId = product.getId();
      List<ProductSelectionItem> productSelectionItems = new ArrayList<>();
      // Each Price gets one row, in the same order, so an adapter position equals an index into
      // getPrices(). The next button relies on this.
      for (Price price: product.getPayment().getPrices()) {
        productSelectionItems.add(new ProductSelectionItem(price));
      }
      listAdapter = new ProductListAdapter(activity);
      listAdapter.setProductSelectionItems(productSelectionItems);
      listAdapter.setSelectedIndex(selected);
      listAdapter.setOnItemClickListener(new ProductListAdapter.OnItemClickListener() {
        @Override public void onItemClicked(int position) {
          Log.i(TAG, "onItemClicked: position = "+position);
          // The choice is kept in the fragment so it survives recreation. The adapter is updated
          // separately and redrawn.
          selected = position;
          listAdapter.setSelectedIndex(position);
          listAdapter.notifyDataSetChanged();
        }
      });
      RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_products);
      recyclerView.setAdapter(listAdapter);
      recyclerView.setHasFixedSize(true);
      LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
      recyclerView.setLayoutManager(layoutManager);
      listAdapter.notifyDataSetChanged();

      TextView btnNext = view.findViewById(R.id.btnNext);
      btnNext.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          Log.i(TAG, "onClick: btnNext selected = "+selected);
          try {
            // If selected is outside the price list, the exception is caught and printed and the
            // user stays on this screen.
            Price price = product.getPayment().getPrices().get(selected);
            activity.goToPhotoPicker(product, price);
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });

      ImageView btnHome = view.findViewById(R.id.btn_home);
      btnHome.setOnClickListener(v -> {
        Intent intent = new Intent(activity, LaunchPhotocardActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing launch screen in the task and finishes
        // the activities above it, instead of stacking a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
      });
    }
    return view;
  }

  /**
   * Writes the three keys that onCreateView reads back when savedInstanceState is not null.
   */
  @Override public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("title", title);
    outState.putInt("selected", selected);
    outState.putInt("productId", productId);
  }
}

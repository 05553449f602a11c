/*
 * Builds the add-on step. It loads the print project named by the intent and keeps the product's
 * add-ons whose quantity range holds the project's quantity, for a single pick. The filtered list
 * lives on CheckoutActivity and is rebuilt each time the view is created. The adapter shows that
 * same list, starts from the activity's selected add-on and writes each click's selection back to
 * the activity.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.adapter.UpsellListAdapter;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.item.UpsellProduct;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

/**
 * First checkout step for a product with add-ons. It lists the add-ons whose quantity range covers
 * the project's quantity; the one picked is added to the cart with the project.
 */
public class UpsellsListFragment extends Fragment {
    private static final String TAG = "UpsellsListFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upsells_list, container, false);
        final CheckoutActivity checkoutActivity = (CheckoutActivity) getActivity();
        if (checkoutActivity == null) {
            return view;
        }
        // Same bottom-panel setup as the upgrade step: cart stage, Next visible, enabled and
        // labelled, price blanked.
        checkoutActivity.updateProgress(CheckoutActivity.PROGRESS_CART);
        checkoutActivity.getBottomPanel().setVisibility(View.VISIBLE);
        checkoutActivity.getBtnNext().setVisibility(View.VISIBLE);
        checkoutActivity.getBtnNext().setEnabled(true);
        checkoutActivity.getBtnNext().setText(R.string.txt_next);
        checkoutActivity.getTxtPrice().setText("");

        // The id is -1 when the extra is missing; if no project is found, the method returns
        // before the list is touched.
        long projectId = checkoutActivity.getIntent().getLongExtra("project.id", -1L);
        PrintProject printProject = PrintProjectDatabaseHelper.getProjectById(checkoutActivity, projectId);
        if (printProject == null) {
            return view;
        }
        // Same range rule as CheckoutActivity uses to decide whether this step is shown.
        int parentQuantity = printProject.getAmount();
        // Cleared first so that re-creating the view does not add the same add-ons twice.
        checkoutActivity.getUpsells().clear();
        for (UpsellProduct upsellProduct : printProject.getProduct().getUpsells().getProducts()) {
            // Both limits are inclusive: with limits 10 and 20, quantities 10 and 20 qualify but 9
            // and 21 do not.
            if (parentQuantity >= upsellProduct.getLowerLimit() && parentQuantity <= upsellProduct.getUpperLimit()) {
                checkoutActivity.getUpsells().add(upsellProduct);
            }
        }

        final UpsellListAdapter adapter = new UpsellListAdapter(checkoutActivity);
        // The adapter is handed the activity's own list object, not a copy made here.
        adapter.setUpsells(checkoutActivity.getUpsells());
        adapter.setSelectedUpsell(checkoutActivity.getSelectedUpsell());
        adapter.setOnItemClickListener(new UpsellListAdapter.OnItemClickListener() {
            @Override
            public void onAddOnClicked(int position) {
                Log.i(TAG, "onAddOnClicked: position = " + position);
                // The activity keeps the adapter's selection after each click, not the item at
                // position.
                checkoutActivity.setSelectedUpsell(adapter.getSelectedUpsell());
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.rv_upsells);
        recyclerView.setLayoutManager(new LinearLayoutManager(checkoutActivity, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        return view;
    }
}

/*
 * Builds the upgrade step: it loads the print project named by the activity's intent, hands the
 * product's upgrade set to CheckoutActivity and lists the upgrades in a vertical RecyclerView. The
 * selection lives on CheckoutActivity, not on this fragment. The adapter starts from the
 * activity's selected upgrade, and each click copies the adapter's selection back, so the choice
 * outlives a rebuilt view.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.adapter.UpgradesListAdapter;
import ai.ixritra.aibooks.database.PrintProject;
import ai.ixritra.aibooks.database.PrintProjectDatabaseHelper;
import ai.ixritra.aibooks.products.item.Product;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

/**
 * First checkout step for a product that has upgrades. The user may pick one upgrade; Next then
 * upgrades the project (or goes on to the cart when none is picked).
 */
public class UpgradesListFragment extends Fragment {
    private static final String TAG = "UpgradesListFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upgrades_list, container, false);
        final CheckoutActivity checkoutActivity = (CheckoutActivity) getActivity();
        if (checkoutActivity == null) {
            return view;
        }
        // This step counts as the cart stage of the progress bar. Next is shown, enabled and
        // labelled, and the price text is blanked because nothing is priced here yet.
        checkoutActivity.updateProgress(CheckoutActivity.PROGRESS_CART);
        checkoutActivity.getBottomPanel().setVisibility(View.VISIBLE);
        checkoutActivity.getBtnNext().setVisibility(View.VISIBLE);
        checkoutActivity.getBtnNext().setEnabled(true);
        checkoutActivity.getBtnNext().setText(R.string.txt_next);
        checkoutActivity.getTxtPrice().setText("");

        // The id is -1 when the extra is missing; if no project is found, the inflated view is
        // returned empty.
        long projectId = checkoutActivity.getIntent().getLongExtra("project.id", -1L);
        PrintProject printProject = PrintProjectDatabaseHelper.getProjectById(checkoutActivity, projectId);
        if (printProject == null) {
            return view;
        }
        Product product = printProject.getProduct();
        // The product must have a non-null upgrade set, since it is read here and twice below.
        checkoutActivity.setUpgrades(product.getUpgrades());

        TextView txtMessage = view.findViewById(R.id.txt_message);
        txtMessage.setText(product.getUpgrades().getMessage());

        final UpgradesListAdapter adapter = new UpgradesListAdapter(checkoutActivity, product);
        adapter.setUpgrades(product.getUpgrades().getUpgrades());
        // Restores a choice made earlier, for example when the user comes back to this step.
        adapter.setSelectedUpgrade(checkoutActivity.getSelectedUpgrade());
        adapter.setOnItemClickListener(new UpgradesListAdapter.OnItemClickListener() {
            @Override
            public void onUpgradeClicked(int position) {
                Log.i(TAG, "onUpgradeClicked: position = " + position);
                // Reads the adapter's own selection rather than the item at position, so the
                // activity keeps exactly what the adapter settled on after the click.
                checkoutActivity.setSelectedUpgrade(adapter.getSelectedUpgrade());
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.rv_upgrades);
        recyclerView.setLayoutManager(new LinearLayoutManager(checkoutActivity, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        return view;
    }
}

/*
 * Shows the activity's shipping methods in a vertical list and stores the tapped one as the
 * selected method. Next is enabled on entry when a method was already chosen, and again on any
 * tap. All state, including the list, the selection and the button, belongs to CheckoutActivity.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.adapter.ShippingMethodsListAdapter;
import ai.ixritra.aibooks.checkout.opencart.item.ShippingMethod;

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

public class ShippingMethodsFragment extends Fragment {
    private static final String TAG = "ShippingMethodsFragment";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_shipping_methods, container, false);
        // When the fragment is not attached to an activity, an empty layout is returned without
        // touching any checkout state.
        final CheckoutActivity checkoutActivity = (CheckoutActivity) getActivity();
        if (checkoutActivity != null) {
            // Uses the same progress step as the pick-up screen, and the price text is blanked for
            // this step.
            checkoutActivity.updateProgress(CheckoutActivity.PROGRESS_PICKUP_SEND);
            checkoutActivity.getTxtPrice().setText("");

            // Coming back to this step with a method already chosen leaves Next usable. With no
            // method chosen, it stays disabled until a row is tapped.
            if (checkoutActivity.getSelectedShippingMethod() == null) {
                checkoutActivity.getBtnNext().setEnabled(false);
            } else {
                checkoutActivity.getBtnNext().setEnabled(true);
            }

            ShippingMethodsListAdapter shippingMethodsListAdapter = new ShippingMethodsListAdapter(checkoutActivity);
            // The adapter shares the activity's list, so the click position below indexes the same
            // entries the rows show.
            shippingMethodsListAdapter.setShippingMethods(checkoutActivity.getShippingMethods());
            shippingMethodsListAdapter.setSelectedShippingMethod(checkoutActivity.getSelectedShippingMethod());
            shippingMethodsListAdapter.setOnItemClickListener(new ShippingMethodsListAdapter.OnItemClickListener() {
                @Override
                public void onDeliveryMethodClicked(int position) {
                    Log.i(TAG, "onDeliveryMethodClicked: ");
                    ShippingMethod shippingMethod = checkoutActivity.getShippingMethods().get(position);
                    checkoutActivity.setSelectedShippingMethod(shippingMethod);
                    // Nothing in this fragment disables Next again once a method has been chosen.
                    checkoutActivity.getBtnNext().setEnabled(true);
                }
            });

            RecyclerView recyclerView = view.findViewById(R.id.rv_shipping_methods);
            recyclerView.setAdapter(shippingMethodsListAdapter);
            recyclerView.setHasFixedSize(true);

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);
            shippingMethodsListAdapter.notifyDataSetChanged();
        }
        return view;
    }
}

/*
 * Opening checkout step where the user chooses home delivery or in-store pickup. The choice is
 * recorded on CheckoutActivity, and the step is replaced with the address list or the pickup list.
 * The screen also lists the cart items that can be picked up in store, so the user sees what
 * pickup covers before choosing.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.adapter.PickUpItemListAdapter;
import ai.ixritra.aibooks.checkout.item.ShoppingCartItem;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

public class DeliveryPickupFragment extends Fragment {

    private static final String TAG = "DeliveryPickupFragment";
    private CheckoutActivity checkoutActivity;

    public DeliveryPickupFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delivery_pickup, container, false);

        // This cast also requires a CheckoutActivity host. When the fragment is detached, the bare
        // layout is returned with no buttons wired.
        checkoutActivity = (CheckoutActivity) getActivity();
        if (checkoutActivity != null) {
            // The bottom panel is hidden because the two buttons here drive navigation.
            // AddressListFragment shows it again.
            checkoutActivity.getBottomPanel().setVisibility(View.GONE);
            checkoutActivity.updateProgress(CheckoutActivity.PROGRESS_PICKUP_SEND);

            ConstraintLayout btnDelivery = view.findViewById(R.id.btn_delivery);
            btnDelivery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onClick: Delivery");

                    // The delivery flag is set before the swap, so later steps read the mode the
                    // user chose.
                    checkoutActivity.setPickUpInStore(false);
                    AddressListFragment addressListFragment = new AddressListFragment();
                    checkoutActivity.replaceFragment(addressListFragment);
                }
            });

            Button btnPickup = view.findViewById(R.id.btn_pick_up);
            btnPickup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onClick: Pickup");

                    // The pickup flag is set before the swap, for the same reason as delivery.
                    checkoutActivity.setPickUpInStore(true);
                    PickUpListFragment pickUpListFragment = new PickUpListFragment();
                    checkoutActivity.replaceFragment(pickUpListFragment);
                }
            });

            // The eligible items go into a new list, so the activity's cart itself is not
            // filtered. If no item supports pickup, the list is empty and shows no rows.
            List<ShoppingCartItem> pickupShoppingCartItems = new ArrayList<>();
            for(ShoppingCartItem shoppingCartItem : checkoutActivity.getShoppingCartItems()) {
                if(shoppingCartItem.isPickupInStoreAvailable()) {
                    pickupShoppingCartItems.add(shoppingCartItem);
                }
            }

            PickUpItemListAdapter pickUpItemListAdapter = new PickUpItemListAdapter(checkoutActivity);
            pickUpItemListAdapter.setShoppingCartItems(pickupShoppingCartItems);

            RecyclerView rvShoppingCartItems = view.findViewById(R.id.rv_items);
            rvShoppingCartItems.setAdapter(pickUpItemListAdapter);
            rvShoppingCartItems.setHasFixedSize(true);
            LinearLayoutManager itemsLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            rvShoppingCartItems.setLayoutManager(itemsLayoutManager);

            pickUpItemListAdapter.notifyDataSetChanged();
        }
        return view;
    }
}

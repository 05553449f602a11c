/*
 * Shows the signed-in customer's saved delivery addresses during checkout and lets them pick one
 * or go to the add-address screen. The address list, the chosen address and the bottom panel with
 * its Next button all belong to CheckoutActivity, and this fragment reads and updates them there.
 * When the activity's list is empty, the addresses are fetched from the server. Each result is
 * converted to an Address, added to that shared list and sorted newest id first, then the adapter
 * is redrawn. Picking a row stores it as the selected address and enables Next.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.adapter.AddressListAdapter;
import ai.ixritra.aibooks.checkout.item.Address;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.item.OCAddress;
import ai.ixritra.aibooks.checkout.opencart.request.GetAddressRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetAddressResponse;
import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import java.util.Collections;
import java.util.Comparator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Address-selection step of checkout, hosted only by CheckoutActivity.
 */
public class AddressListFragment extends Fragment {
    private static final String TAG = "AddressListFragment";

    private RecyclerView recyclerView;
    private AddressListAdapter addressListAdapter;
    /**
     * Host activity cached in onViewCreated; the click listeners and the network callback use it
     * later.
     */
    private CheckoutActivity checkoutActivity;

    public AddressListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView+");
        return inflater.inflate(R.layout.fragment_address_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated+");
        super.onViewCreated(view, savedInstanceState);

        // The cast throws ClassCastException if the host is not a CheckoutActivity. While the
        // fragment is detached it is null, and then none of the setup below runs.
        checkoutActivity = (CheckoutActivity) getActivity();
        if (checkoutActivity != null) {
            checkoutActivity.updateProgress(CheckoutActivity.PROGRESS_PICKUP_SEND);
            checkoutActivity.getBottomPanel().setVisibility(View.VISIBLE);
            // The price line is blanked because this step has no price to show.
            checkoutActivity.getTxtPrice().setText("");

            // Next starts enabled only when an address was already chosen, for example when the
            // user comes back to this step.
            if (checkoutActivity.getSelectedAddress() == null) {
                checkoutActivity.getBtnNext().setEnabled(false);
            } else {
                checkoutActivity.getBtnNext().setEnabled(true);
            }

            TextView txtMessage = view.findViewById(R.id.txt_message);
            // In a mixed cart, part of the order may be handled another way, so the prompt asks
            // only about "the rest" of the order.
            if (checkoutActivity.getCartMode() == CheckoutActivity.CART_MODE_MIX) {
                txtMessage.setText(R.string.txt_where_would_you_like_us_to_deliver_the_rest_of_your_order);
            } else {
                txtMessage.setText(R.string.txt_where_would_you_like_us_to_deliver_your_order);
            }

            addressListAdapter = new AddressListAdapter(checkoutActivity);
            addressListAdapter.setAddresses(checkoutActivity.getAddresses());
            addressListAdapter.setSelectedAddress(checkoutActivity.getSelectedAddress());
            addressListAdapter.setOnItemClickListener(new AddressListAdapter.OnItemClickListener() {
                @Override
                public void onAddressClicked(int position) {
                    Log.i(TAG, "onAddressClicked: position = " + position);
                    // The position is looked up in the activity's list. This works because the
                    // adapter was built from that same list, so the two share one order.
                    Address selectedAddress = checkoutActivity.getAddresses().get(position);
                    checkoutActivity.setSelectedAddress(selectedAddress);
                    checkoutActivity.getBtnNext().setEnabled(true);

                    // The shipping-info event is logged on every tap, even a repeat tap on the
                    // same address.
                    UserDataAnalyticsUtilsV2.logAddShippingInfoEvent("DTH", checkoutActivity.getShoppingCartItems());
                }

                @Override
                public void onAddNewAddressClicked() {
                    Log.i(TAG, "onAddNewAddressClicked: ");
                    checkAndAddNewAddress();
                }
            });

            recyclerView = view.findViewById(R.id.rv_address_list);
            recyclerView.setAdapter(addressListAdapter);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(linearLayoutManager);

            // Redraws with whatever addresses are already cached, so a return visit shows them
            // without a fetch.
            addressListAdapter.notifyDataSetChanged();
            // Fetches only when nothing is cached. The load runs 450 ms later through the list
            // view's message queue.
            if (checkoutActivity.getAddresses().isEmpty()) {
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadAddresses();
                    }
                }, 450);
            }
        }
    }

    /**
     * Opening the add-address screen needs a connection. With one, it clears the current selection
     * and disables Next first, so nothing stale stays chosen. Without one, it shows a dialog whose
     * OK runs this same check again, so the user can retry as often as needed.
     */
    private void checkAndAddNewAddress() {
        Log.i(TAG, "checkAndAddNewAddress+");
        if (NetworkUtils.isConnected(checkoutActivity)) {
            checkoutActivity.getBtnNext().setEnabled(false);
            checkoutActivity.setSelectedAddress(null);
            AddNewAddressFragment addNewAddressFragment = new AddNewAddressFragment();
            checkoutActivity.replaceFragment(addNewAddressFragment);
        } else {
            NoInternetDialog noInternetDialog = new NoInternetDialog(checkoutActivity, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    checkAndAddNewAddress();
                }
            });
            noInternetDialog.show();
        }
    }

    private void loadAddresses() {
        Log.i(TAG, "loadAddresses+");
        checkoutActivity.showProgressDialog();
        // The list is cleared before the request. Results are therefore never added twice, and a
        // failed request leaves the list empty.
        checkoutActivity.getAddresses().clear();

        // With no signed-in user there is nothing to request, so only the progress dialog is
        // dismissed.
        User customer = OpenCartManager.getCurrentUser(checkoutActivity);
        if (customer != null) {
            GetAddressRequest getAddressRequest = new GetAddressRequest();
            getAddressRequest.setKey("YOUR_API_KEY");
            getAddressRequest.setEmail(customer.getEmail());

            // The market id is sent only when the application has a market set. Otherwise the
            // request goes out without it.
            Market market = checkoutActivity.getStoryApplication().getMarket();
            if (market != null) {
                getAddressRequest.setMarketId(market.getMarketId());
            }

            OpenCartManagerV2.getInstance().getOpenCartInterface().getAddresses(getAddressRequest).enqueue(new Callback<GetAddressResponse>() {
                @Override
                public void onResponse(Call<GetAddressResponse> call, Response<GetAddressResponse> response) {
                    Log.i(TAG, "loadAddresses:onResponse: " + response);
                    if (response.isSuccessful()) {
                        GetAddressResponse addressResponse = response.body();
                        if (addressResponse != null) {
                            for (OCAddress ocAddress : addressResponse.getAddresses()) {
                                Log.i(TAG, "loadAddresses:onResponse: ocAddress = " + ocAddress);
                                // Null entries in the response are skipped, not converted.
                                if (ocAddress != null) {
                                    Address address = new Address();
                                    address.setId(ocAddress.getAddressId());
                                    // The display name joins first and last name with one space.
                                    // For example, "Ana" and "Lee" become "Ana Lee".
                                    address.setName(ocAddress.getFirstname() + " " + ocAddress.getLastname());
                                    address.setFirstName(ocAddress.getFirstname());
                                    address.setLastName(ocAddress.getLastname());
                                    address.setLine1(ocAddress.getAddress1());
                                    address.setLine2(ocAddress.getAddress2());
                                    address.setCity(ocAddress.getCity());
                                    address.setCountry(ocAddress.getCountry());
                                    address.setIsoCode2(ocAddress.getIsoCode2());
                                    address.setIsoCode3(ocAddress.getIsoCode3());
                                    address.setState(ocAddress.getState());
                                    address.setPostcode(ocAddress.getPostcode());
                                    address.setPhone(ocAddress.getTelephone());
                                    address.setCountryId(ocAddress.getCountryId());
                                    address.setStateId(ocAddress.getStateId());
                                    checkoutActivity.getAddresses().add(address);
                                }
                            }
                            // Sorts by descending id. For ids 3 and 7, compare(3, 7) returns 7 - 3
                            // = 4, which is positive, so 7 is placed before 3.
                            Collections.sort(checkoutActivity.getAddresses(), new Comparator<Address>() {
                                @Override
                                public int compare(final Address object1, final Address object2) {
                                    return object2.getId() - object1.getId();
                                }
                            });

                            // After a 400 ms delay on the list view's queue, the dialog is hidden
                            // and the adapter redraws the list.
                            recyclerView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    checkoutActivity.hideProgressDialog();
                                    addressListAdapter.notifyDataSetChanged();
                                }
                            }, 400);
                        }
                    } else {
                        // A non-successful HTTP status only hides the dialog, so the cleared list
                        // stays empty.
                        checkoutActivity.hideProgressDialog();
                    }
                }

                @Override
                public void onFailure(Call<GetAddressResponse> call, Throwable t) {
                    // A network or parsing failure is logged, and the list stays empty.
                    Log.i(TAG, "loadAddresses:onFailure: " + t.getMessage());
                    checkoutActivity.hideProgressDialog();
                }
            });
        } else {
            checkoutActivity.hideProgressDialog();
        }
    }
}

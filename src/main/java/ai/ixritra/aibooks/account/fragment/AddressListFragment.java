/*
 * Lists the customer's saved addresses, held in the host activity's shared address list, and lets
 * the user add, edit or delete them. The adapter is given that list, and both loadAddresses and
 * deleteAddress change it and then notify the adapter. The fetch runs only when the list is empty,
 * half a second after the view is created, and the results are sorted with the highest id first.
 * Add and edit set the activity's selected-address and new-address state before opening
 * AddNewAddressFragment. Add, edit and delete each first check connectivity and offer a retry
 * through NoInternetDialog.
 */
package ai.ixritra.aibooks.account.fragment;

import ai.ixritra.aibooks.account.AccountActivityV2;
import ai.ixritra.aibooks.account.AddressListAdapter;
import ai.ixritra.aibooks.checkout.item.Address;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.item.OCAddress;
import ai.ixritra.aibooks.checkout.opencart.request.GetAddressRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetAddressResponse;
import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.puppibook.app.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddressListFragment extends Fragment {
    private static final String TAG="AddressListFragment";
    /**
     * Host activity, set in onCreateView; it holds the address list, the progress indicators, the
     * selection state and navigation.
     */
    private AccountActivityV2 activity;
    private RecyclerView recyclerView;
    private AddressListAdapter addressListAdapter;
    private TextView btnAddNewAddress;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account_address_list,
                container,
                false);

        activity = (AccountActivityV2) getActivity();
        if(activity!=null){

            activity.getTxtTitle().setText(R.string.txt_address_book);

            // The adapter reads the activity's address list. Delete, edit and item-down events all
            // come back as adapter positions into that list.
            addressListAdapter = new AddressListAdapter(activity);
            addressListAdapter.setAddresses(activity.getAddresses());
            addressListAdapter.setOnItemClickListener(new AddressListAdapter.OnItemClickListener() {
                @Override
                public void onDeleteClicked(int position) {
                    Log.i(TAG,"onDeleteClicked: position = "+position);
                    checkAndDeleteAddress(position);
                }

                @Override
                public void onEditClicked(int position) {
                    Log.i(TAG,"onEditClicked: position = "+position);
                    checkAndEditAddress(position);
                }

                @Override
                public void onItemDown(View view, int position) {
                    Log.i(TAG,"onItemDown: position = "+position);
                    // Pressing a row scrolls every other visible row's horizontal scroller back to
                    // the start, so at most the touched row stays scrolled sideways.
                    resetRecyclerView(position);
                }
            });

            recyclerView = view.findViewById(R.id.rv_address_list);
            recyclerView.setAdapter(addressListAdapter);

            LinearLayoutManager layoutManager = new LinearLayoutManager(activity,
                    RecyclerView.VERTICAL,
                    false);

            recyclerView.setLayoutManager(layoutManager);
            // Shows any addresses already cached on the activity at once, before any fetch.
            addressListAdapter.notifyDataSetChanged();

            btnAddNewAddress = view.findViewById(R.id.btn_manage_addresses);
            btnAddNewAddress.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "onClick: Add new address");
                    checkAndAddAddress();
                }
            });
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A non-empty cached list is shown as is and not reloaded. An empty one triggers a fetch
        // posted on the RecyclerView, which runs on the main thread 500 ms later.
        if(activity.getAddresses().isEmpty()){

            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadAddresses();
                }
            },500);
        }
    }

    /**
     * Walks every adapter position, but findViewByPosition returns null for rows that are not laid
     * out, so only visible rows are reset. Passing -1 matches no index, so every visible row is
     * reset.
     */
    private void resetRecyclerView(int position){

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        if(layoutManager!=null) {
            for (int index = 0; index < addressListAdapter.getItemCount(); index++) {

                if (index != position) {
                    View view = layoutManager.findViewByPosition(index);
                    if (view != null) {
                        // Each row layout must contain a HorizontalScrollView with id
                        // scrHorizontal, or this call fails on null.
                        HorizontalScrollView horizontalScrollView = view.findViewById(R.id.scrHorizontal);
                        horizontalScrollView.scrollTo(0, 0);
                    }
                }
            }
        }
    }
    /**
     * Deletes by the id of the address at position and, on a successful status, removes that same
     * position from the list. The index must therefore still point at the same entry when the
     * response arrives. With no signed-in user nothing happens. An error status or failure only
     * hides the progress dialog.
     */
    private void deleteAddress(int position){
        Log.i(TAG,"deleteAddress: position = "+position);

        User currentUser = OpenCartManager.getCurrentUser(activity);

        if(currentUser!=null) {

            activity.showProgressDialog();

            // position must be a valid index into the activity's list, or get throws
            // IndexOutOfBoundsException.
            Address address = activity.getAddresses().get(position);

            OpenCartManagerV2.getInstance().getOpenCartInterface()
                    .deleteAddress(address.getId(),
                            "YOUR_API_KEY",
                            currentUser.getEmail())
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call,
                                               Response<ResponseBody> response) {
                            Log.i(TAG,"onResponse: "+response);
                            activity.hideProgressDialog();
                            if(response.isSuccessful()) {
                                activity.getAddresses().remove(position);
                                addressListAdapter.notifyDataSetChanged();
                                // After the list shifts, -1 resets every visible row, because rows
                                // may now hold different addresses.
                                resetRecyclerView(-1);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            Log.i(TAG,"onFailure: error = "+t.getMessage());
                            activity.hideProgressDialog();
                        }
                    });
        }
    }
    /**
     * Fetches the signed-in user's addresses and rebuilds the activity's list from them. The
     * progress bar is shown before the user check.
     */
    private void loadAddresses(){

        Log.i(TAG, "loadAddresses+");
        activity.showProgressBar();

        User currentUser = OpenCartManager.getCurrentUser(activity);

        if(currentUser!=null) {
            GetAddressRequest request = new GetAddressRequest();

            request.setKey("YOUR_API_KEY");
            request.setEmail(currentUser.getEmail());

            Market market = activity.getStoryApplication().getMarket();
            // With no current market, no market id is set on the request.
            if (market != null) {
                request.setMarketId(market.getMarketId());
            }

            OpenCartManagerV2.getInstance().getOpenCartInterface()
                    .getAddresses(request)
                    .enqueue(new Callback<GetAddressResponse>() {

                        @Override
                        public void onResponse(Call<GetAddressResponse> call,
                                               Response<GetAddressResponse> response) {
                            Log.i(TAG, "loadAddresses:onResponse: " + response);
                            if (activity != null) {
                                if (response.isSuccessful()) {
                                    GetAddressResponse getAddressResponse = response.body();
                                    if (getAddressResponse != null) {
                                        activity.hideProgressBar();
                                        // The shared list is cleared and rebuilt, turning each
                                        // non-null OCAddress into an Address and skipping null
                                        // entries. The display name joins first and last name with
                                        // one space: first name A and last name B give "A B".
                                        activity.getAddresses().clear();
                                        List<OCAddress> ocAddresses = getAddressResponse.getAddresses();
                                        for (OCAddress ocAddress : ocAddresses) {
                                            Log.i(TAG, "loadAddresses:onResponse: ocAddress = " + ocAddress);
                                            if (ocAddress != null) {
                                                Address address = new Address();
                                                address.setId(ocAddress.getAddressId());
                                                address.setName(ocAddress.getFirstname() + " " + ocAddress.getLastname());
                                                address.setFirstName(ocAddress.getFirstname());
                                                address.setLastName(ocAddress.getLastname());
                                                address.setLine1(ocAddress.getAddress1());
                                                address.setLine2(ocAddress.getAddress2());
                                                address.setCity(ocAddress.getCity());
                                                address.setCountry(ocAddress.getCountry());
                                                address.setState(ocAddress.getState());
                                                address.setPostcode(ocAddress.getPostcode());
                                                address.setPhone(ocAddress.getTelephone());
                                                address.setCountryId(ocAddress.getCountryId());
                                                address.setStateId(ocAddress.getStateId());

                                                activity.getAddresses().add(address);
                                            }
                                        }
                                        // Sorts by descending id: ids 3, 7 and 5 become 7, 5, 3.
                                        // The ids are subtracted, which orders correctly only
                                        // while the difference fits in an int.
                                        Collections.sort(activity.getAddresses(), new Comparator<Address>() {
                                            @Override
                                            public int compare(Address o1, Address o2) {
                                                return o2.getId()-o1.getId();
                                            }
                                        });
                                        // Notified only after the sort, so the list appears in its
                                        // final order.
                                        addressListAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    activity.hideProgressBar();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<GetAddressResponse> call, Throwable t) {
                            Log.i(TAG, "loadAddresses:onFailure: " + t.getMessage());
                            if (activity != null) {
                                activity.hideProgressBar();
                            }
                        }
                    });
        }
    }

    /**
     * Stores the chosen address on the activity and marks it as not new before opening
     * AddNewAddressFragment. Offline, OK on the dialog retries with the same captured position.
     */
    private void checkAndEditAddress(int position){
        Log.i(TAG, "checkAndEditAddress: position = "+position);

        if(NetworkUtils.isConnected(activity)){

            Address address = activity.getAddresses().get(position);

            activity.setSelectedAddress(address);
            activity.setNewAddress(false);

            Fragment addNewAddressFragment = new AddNewAddressFragment();
            activity.replaceFragment(addNewAddressFragment);
        }
        else{
            new NoInternetDialog(activity, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    checkAndEditAddress(position);
                }
            }).show();
        }
    }
    /**
     * Offline, OK on the dialog retries with the same position, so the list must not have changed
     * in between.
     */
    private void checkAndDeleteAddress(int position){
        Log.i(TAG, "checkAndDeleteAddress: position = "+position);

        if(NetworkUtils.isConnected(activity)){

            deleteAddress(position);
        }
        else{
            new NoInternetDialog(activity, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    checkAndDeleteAddress(position);
                }
            }).show();
        }
    }

    /**
     * Sets only the new-address flag, leaving any previously selected address on the activity
     * untouched.
     */
    private void checkAndAddAddress(){
        Log.i(TAG, "checkAndAddAddress:");

        if(NetworkUtils.isConnected(activity)){

            activity.setNewAddress(true);

            Fragment addNewAddressFragment = new AddNewAddressFragment();
            activity.replaceFragment(addNewAddressFragment);
        }
        else{
            new NoInternetDialog(activity, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    checkAndAddAddress();
                }
            }).show();
        }
    }
}

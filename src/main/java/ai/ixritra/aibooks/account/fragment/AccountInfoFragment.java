/*
 * Shows the signed-in customer's name, email, phone and current store, and sends each of the four
 * action buttons to another screen through the host activity's replaceFragment. When
 * AccountActivityV2 already holds a customer response, onCreateView fills the fields at once.
 * Otherwise checkAndLoadData checks connectivity and runs loadCountries and then loadOpenCartUser,
 * which fetches the customer, caches it and fills the same fields. The buttons start disabled and
 * are enabled only in the two paths that show customer data. The country lists, the phone-country
 * map and the customer response all live on the activity and are shared with other screens.
 */
package ai.ixritra.aibooks.account.fragment;

import ai.ixritra.aibooks.account.AccountActivityV2;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry;
import ai.ixritra.aibooks.checkout.opencart.item.Market;
import ai.ixritra.aibooks.checkout.opencart.request.GetCountriesRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetCustomerRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetCountriesResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetCustomerResponse;
import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.util.LocaleUtils;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.puppibook.app.R;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AccountInfoFragment extends Fragment {
    private static final String TAG="AccountInfoFragment";
    /**
     * Host activity, set once in onCreateView; the button handlers and network callbacks reach
     * shared data, the progress bar and navigation through it.
     */
    private AccountActivityV2 activity;
    /**
     * These views are bound only when a host activity is present. The buttons among them are
     * disabled there and enabled once customer data fills the text fields.
     */
    private TextView txtName,txtEmail,txtPhone,btnMarket,txtYourCurrentStore,btnEditProfile,btnChangePassword,btnManageAddresses;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_account_info,
                container,
                false);

        // The host must be an AccountActivityV2, or this cast throws ClassCastException. With no
        // host, activity is null, nothing is bound and only the inflated view is returned.
        activity = (AccountActivityV2) getActivity();
        if(activity!=null){

            activity.getTopBar().setVisibility(View.VISIBLE);
            activity.getTxtTitle().setText(R.string.txt_account);

            txtName = view.findViewById(R.id.txt_name);
            txtEmail = view.findViewById(R.id.txt_email_value);
            txtPhone = view.findViewById(R.id.txt_phone_value);
            btnMarket = view.findViewById(R.id.btn_market);
            txtYourCurrentStore = view.findViewById(R.id.txt_your_current_store);

            btnEditProfile = view.findViewById(R.id.btn_edit);
            btnChangePassword = view.findViewById(R.id.btn_change_password);
            btnManageAddresses = view.findViewById(R.id.btn_manage_addresses);

            // The market list decides whether a store can be switched. Exactly one market hides
            // the button and its label. With several, the button is shown and enabled later, and
            // only if a market matches the customer's store id. An empty list hides nothing and
            // matches nothing.
            List<Market> markets = activity.getStoryApplication().getMarkets();

            if(markets.size()==1){
                btnMarket.setVisibility(View.GONE);
                txtYourCurrentStore.setVisibility(View.GONE);
            }

            // Starts disabled so market selection cannot open before the customer's current store
            // is known.
            btnMarket.setEnabled(false);
            btnMarket.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Log.i(TAG,"onClick: Market");

                    Fragment marketSelectionFragment = new MarketSelectionFragment();
                    activity.replaceFragment(marketSelectionFragment);
                }
            });
            btnEditProfile.setEnabled(false);
            btnEditProfile.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Log.i(TAG,"onClick: Edit profile");

                    Fragment accountEditFragment = new AccountEditFragment();
                    activity.replaceFragment(accountEditFragment);
                }
            });
            btnChangePassword.setEnabled(false);
            btnChangePassword.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Log.i(TAG,"onClick: Change password");

                    Fragment changePasswordFragment = new ChangePasswordFragment();
                    activity.replaceFragment(changePasswordFragment);
                }
            });
            btnManageAddresses.setEnabled(false);
            btnManageAddresses.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    Log.i(TAG,"onClick: Manage addresses");
                    checkAndOpenAddressBook();
                }
            });

            // A non-null cached response means an earlier load already fetched the customer, so
            // the fields are filled without any network call.
            GetCustomerResponse getCustomerResponse = activity.getGetCustomerResponse();

            if(getCustomerResponse==null) {

                checkAndLoadData();

            } else {

                // Name and email come from the signed-in User. Phone and store id come from the
                // cached customer response.
                User currentUser = OpenCartManager.getCurrentUser(activity);

                if(currentUser!=null) {

                    txtName.setText(currentUser.getDisplayName());
                    txtEmail.setText(currentUser.getEmail());
                    txtPhone.setText(getCustomerResponse.getTelephone());

                    int storeId = getCustomerResponse.getStoreId();

                    // For markets with ids 1 and 2 and a store id of 2, the button shows market
                    // 2's store name and is made visible and enabled. If no id matches, the button
                    // stays disabled.
                    if(markets.size()>1){

                        for (Market market : markets) {

                            if (market.getMarketId() == storeId) {
                                btnMarket.setText(market.getStoreName());
                                btnMarket.setVisibility(View.VISIBLE);
                                btnMarket.setEnabled(true);
                                break;
                            }
                        }
                    }
                    btnEditProfile.setEnabled(true);
                    btnChangePassword.setEnabled(true);
                    btnManageAddresses.setEnabled(true);
                }
                else{

                    // Cached customer data with no signed-in user closes the whole account
                    // activity instead of showing the details.
                    activity.finish();
                }
            }
        }

        return view;
    }

    /**
     * Refreshes the activity's country data. Any response, whatever its status or body, leads on
     * to loadOpenCartUser. A transport failure only hides the progress bar, so the customer is not
     * fetched.
     */
    private void loadCountries(){
        Log.i(TAG,"loadCountries:");

        GetCountriesRequest request = new GetCountriesRequest();
        request.setKey("YOUR_API_KEY");
        request.setEnv("prod");
        request.setLanguage(LocaleUtils.getLanguage());

        // This progress bar is not hidden here on a response. loadOpenCartUser either hides it at
        // once when no user is signed in, or shows it again and hides it when its own call ends.
        activity.showProgressBar();

        OpenCartManagerV2.getInstance().getOpenCartInterface()
                .getCountries(request)
                .enqueue(new Callback<GetCountriesResponse>() {

                    @Override
                    public void onResponse(Call<GetCountriesResponse> call, Response<GetCountriesResponse> response) {
                        Log.i(TAG,"loadCountries:onResponse: response = "+response);
                        if(activity!=null){
                            if(response.isSuccessful()){
                                GetCountriesResponse getCountriesResponse = response.body();
                                if(getCountriesResponse!=null){
                                    // Both lists are cleared before refilling, so a repeated load
                                    // does not duplicate entries. The map is keyed by phone code,
                                    // so a later country with the same code replaces the earlier
                                    // one.
                                    activity.getCountries().clear();
                                    activity.getPhoneCountries().clear();
                                    List<DeliveryCountry> deliveryCountries = getCountriesResponse.getCountries();
                                    for(DeliveryCountry country : deliveryCountries){
                                        activity.getPhoneCountries().add(country);
                                        activity.getPhoneCountryMap().put(country.getPhoneCode(),country);
                                        // Every country goes into the phone lists, but
                                        // getCountries keeps only those in the current market.
                                        // With current market 3, a country of market 3 is added
                                        // and one of market 5 is skipped. With no current market
                                        // the list stays empty, and checkAndLoadData will fetch
                                        // countries again on the next uncached visit.
                                        Market market = activity.getStoryApplication().getMarket();
                                        if(market!=null){
                                            if(market.getMarketId()==country.getMarketId()){
                                                activity.getCountries().add(country);
                                            }
                                        }
                                    }
                                 }
                            }
                            // Runs even after an error status or an empty body, so the customer is
                            // still loaded with whatever country data the activity already held.
                            loadOpenCartUser();
                        }
                    }
                    @Override
                    public void onFailure(Call<GetCountriesResponse> call, Throwable t) {
                        Log.i(TAG,"loadCountries:onFailure: error = "+t.getMessage());
                        if(activity!=null){
                            activity.hideProgressBar();
                        }
                    }
                });
    }
    /**
     * Fetches the customer by the current user's email and caches it on the activity, so later
     * visits take the cached path in onCreateView. It then fills the same fields and button states
     * as that path. When no user is signed in, it only hides the progress bar.
     */
    private void loadOpenCartUser(){
        Log.i(TAG,"loadOpenCartUser+");

        User currentUser = OpenCartManager.getCurrentUser(activity);

        if(currentUser!=null) {
            GetCustomerRequest request = new GetCustomerRequest();
            request.setKey("YOUR_API_KEY");
            request.setEnv("prod");
            request.setEmail(currentUser.getEmail());

            // Shown again here because checkAndLoadData can call this method directly, skipping
            // loadCountries and its progress bar.
            activity.showProgressBar();
            OpenCartManagerV2.getInstance().getOpenCartInterface()
                    .getCustomer(request)
                    .enqueue(new Callback<GetCustomerResponse>() {

                        @Override
                        public void onResponse(Call<GetCustomerResponse> call,
                                               Response<GetCustomerResponse> response) {
                            Log.i(TAG, "loadOpenCartUser:onResponse: " + response);
                            if(activity!=null){
                                // Hidden on every response, including an error status, before the
                                // body is checked.
                                activity.hideProgressBar();

                                if(response.isSuccessful()){
                                    GetCustomerResponse getCustomerResponse = response.body();
                                    if (getCustomerResponse != null) {

                                        activity.setGetCustomerResponse(getCustomerResponse);

                                        txtName.setText(currentUser.getDisplayName());
                                        txtEmail.setText(currentUser.getEmail());
                                        txtPhone.setText(getCustomerResponse.getTelephone());

                                        int storeId = getCustomerResponse.getStoreId();

                                        List<Market> markets = activity.getStoryApplication().getMarkets();

                                        // Same matching rule as the cached path in onCreateView:
                                        // the store button is shown and enabled only when a market
                                        // id equals the customer's store id.
                                        if (markets.size() > 1){
                                            for (Market market : markets) {
                                                if (market.getMarketId() == storeId) {
                                                    btnMarket.setText(market.getStoreName());
                                                    btnMarket.setVisibility(View.VISIBLE);
                                                    btnMarket.setEnabled(true);
                                                    break;
                                                }
                                            }
                                        }
                                        btnEditProfile.setEnabled(true);
                                        btnChangePassword.setEnabled(true);
                                        btnManageAddresses.setEnabled(true);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<GetCustomerResponse> call, Throwable t) {
                            Log.i(TAG, "loadOpenCartUser:onFailure: error = " + t.getMessage());
                            if(activity!=null){
                                activity.hideProgressBar();
                            }
                        }
                    });
        }
        else{
            activity.hideProgressBar();
        }
    }

    /**
     * An empty country list is taken as the sign that countries must be fetched first; otherwise
     * only the customer is fetched. Offline, each OK on the dialog repeats this whole check, so it
     * keeps offering the dialog until a connection is found.
     */
    private void checkAndLoadData(){
        Log.i(TAG,"checkAndLoadData:");

        if(NetworkUtils.isConnected(activity)){

            if(activity.getCountries().isEmpty()){
                loadCountries();
            }
            else{
                loadOpenCartUser();
            }
        }
        else{
            new NoInternetDialog(activity, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    checkAndLoadData();
                }
            }).show();
        }
    }

    /**
     * Opens the address list only when online, because AddressListFragment fetches addresses over
     * the network when its list is empty. Offline, each OK on the dialog repeats this check.
     */
    private void checkAndOpenAddressBook(){
        Log.i(TAG, "checkAndOpenAddressBook:");

        if(NetworkUtils.isConnected(activity)){

            Fragment addressListFragment = new AddressListFragment();

            activity.replaceFragment(addressListFragment);
        }
        else{
            new NoInternetDialog(activity, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    checkAndOpenAddressBook();
                }
            }).show();
        }
    }
}

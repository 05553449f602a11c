/*
 * Form for adding a delivery address during checkout, shown inside CheckoutActivity. onCreateView
 * binds the fields, sets the activity's progress step and Next button, and starts loadCountries.
 * loadCountries fills the country spinner, keeping only countries of the current market when there
 * is one. addNewAddress checks the fields, sends them without a region, picks the newest address
 * from the reply, puts it first in the activity's list, selects it and pops back. The saving flag,
 * set while the request runs, makes allowBackPressed refuse to leave.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.item.Address;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry;
import ai.ixritra.aibooks.checkout.opencart.item.OCAddress;
import ai.ixritra.aibooks.checkout.opencart.request.GetCountriesRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetAddressResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetCountriesResponse;
import ai.ixritra.aibooks.util.LocaleUtils;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The delivery address form of the checkout. Next (see CheckoutActivity) calls addNewAddress,
 * which saves the address to the customer's account, selects it and returns to the address list.
 */
public class AddNewAddressFragment extends Fragment {
    private static final String TAG = "AddNewAddressFragment";

    /**
     * Set in onCreateView; the later methods use it without a null check, so they expect the
     * fragment to be attached to a CheckoutActivity.
     */
    private CheckoutActivity checkoutActivity;
    private EditText editFirstName, editLastName, editLine1, editLine2, editCity, editPostCode, editPhone;
    private Spinner spinnerCountry;
    /**
     * Kept in the same order as countryAdapter, so the spinner's selected position is also the
     * index into this list.
     */
    private final List<DeliveryCountry> countries = new ArrayList<>();
    /**
     * Holds only the country names; the matching DeliveryCountry is looked up in countries by
     * position.
     */
    private ArrayAdapter<String> countryAdapter;
    /**
     * True only between sending the address and its reply or failure; allowBackPressed reads it.
     */
    private boolean saving = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_new_address, container, false);
        editFirstName = view.findViewById(R.id.edit_first_name);
        editLastName = view.findViewById(R.id.edit_last_name);
        editLine1 = view.findViewById(R.id.edit_line_1);
        editLine2 = view.findViewById(R.id.edit_line_2);
        editCity = view.findViewById(R.id.edit_city);
        editPostCode = view.findViewById(R.id.edit_post_code);
        editPhone = view.findViewById(R.id.edit_phone);
        spinnerCountry = view.findViewById(R.id.spinner_country);

        // When there is no activity, the countries are never loaded, and the empty spinner makes
        // addNewAddress stop with the fill-in message.
        checkoutActivity = (CheckoutActivity) getActivity();
        if (checkoutActivity != null) {
            checkoutActivity.updateProgress(CheckoutActivity.PROGRESS_PICKUP_SEND);
            checkoutActivity.getBottomPanel().setVisibility(View.VISIBLE);
            checkoutActivity.getBtnNext().setEnabled(true);

            // The adapter starts empty, so the spinner shows nothing until loadCountries' reply
            // arrives.
            countryAdapter = new ArrayAdapter<>(checkoutActivity, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>());
            spinnerCountry.setAdapter(countryAdapter);
            loadCountries();
        }
        return view;
    }

    private void loadCountries() {
        GetCountriesRequest request = new GetCountriesRequest();
        request.setKey("YOUR_API_KEY");
        request.setEnv("prod");
        // The language is sent so the reply's country names match the app's current locale.
        request.setLanguage(LocaleUtils.getLanguage());
        OpenCartManagerV2.getInstance().getOpenCartInterface().getCountries(request).enqueue(new Callback<GetCountriesResponse>() {
            @Override
            public void onResponse(Call<GetCountriesResponse> call, Response<GetCountriesResponse> response) {
                GetCountriesResponse body = response.body();
                // isAdded skips a reply that arrives after the fragment has been detached, because
                // by then there is no form to fill.
                if (response.isSuccessful() && body != null && isAdded()) {
                    // Both lists are cleared together so their positions stay aligned when the
                    // countries are reloaded.
                    countries.clear();
                    countryAdapter.clear();
                    // When the application has no market, every returned country is kept.
                    // Otherwise, with market id 2 for example, only countries whose market id is 2
                    // are kept.
                    for (DeliveryCountry country : body.getCountries()) {
                        // Only the countries of the current market are offered.
                        if (checkoutActivity.getStoryApplication().getMarket() == null
                                || checkoutActivity.getStoryApplication().getMarket().getMarketId() == country.getMarketId()) {
                            countries.add(country);
                            countryAdapter.add(country.getName());
                        }
                    }
                    // The adapter is notified once after all names have been added, rather than
                    // once per name.
                    countryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<GetCountriesResponse> call, Throwable t) {
                // A failed load only logs. The spinner stays empty, so saving stops at the field
                // check.
                Log.i(TAG, "loadCountries:onFailure: " + t.getMessage());
            }
        });
    }

    /**
     * Saves the form as a new address. Fields left empty (the second line aside) or no country
     * stop it with a message.
     */
    public void addNewAddress() {
        Log.i(TAG, "addNewAddress+");
        User user = OpenCartManager.getCurrentUser(checkoutActivity);
        // Is minus one when nothing is selected; the range check below rejects it.
        int countryIndex = spinnerCountry.getSelectedItemPosition();
        String firstName = editFirstName.getText().toString().trim();
        String lastName = editLastName.getText().toString().trim();
        String line1 = editLine1.getText().toString().trim();
        String line2 = editLine2.getText().toString().trim();
        String city = editCity.getText().toString().trim();
        String postcode = editPostCode.getText().toString().trim();
        String phone = editPhone.getText().toString().trim();
        // The second address line is the only field that may be empty. A missing user, or a
        // country index outside the loaded list, gives the same message as an empty field.
        if (user == null || firstName.isEmpty() || lastName.isEmpty() || line1.isEmpty() || city.isEmpty()
                || postcode.isEmpty() || phone.isEmpty() || countryIndex < 0 || countryIndex >= countries.size()) {
            ToastUtils.showToast(checkoutActivity, R.string.txt_please_fill_in_all_fields);
            return;
        }
        // Set before the request is sent, so a back press during the call is refused.
        saving = true;
        checkoutActivity.showProgressDialog();
        // Sends the country id from the loaded list at the spinner's position, plus an empty
        // string in the slot after the last name.
        OpenCartManagerV2.getInstance().getOpenCartInterface().addNewAddressWithoutRegion("YOUR_API_KEY", user.getEmail(),
                firstName, lastName, "", line1, line2, postcode, city, countries.get(countryIndex).getId(), phone)
                .enqueue(new Callback<GetAddressResponse>() {
                    @Override
                    public void onResponse(Call<GetAddressResponse> call, Response<GetAddressResponse> response) {
                        Log.i(TAG, "addNewAddress:onResponse: " + response);
                        // Cleared before anything else in the reply so that every outcome,
                        // including a rejected save, allows leaving again.
                        saving = false;
                        checkoutActivity.hideProgressDialog();
                        GetAddressResponse body = response.body();
                        // A reply with no addresses counts as a failed save, even when the HTTP
                        // status is a success.
                        if (response.isSuccessful() && body != null && !body.getAddresses().isEmpty()) {
                            // The new address has the highest id of the customer's addresses.
                            OCAddress newest = body.getAddresses().get(0);
                            // For ids 12, 30 and 17 the loop keeps 30, the highest, as the new
                            // address.
                            for (OCAddress ocAddress : body.getAddresses()) {
                                if (ocAddress.getAddressId() > newest.getAddressId()) {
                                    newest = ocAddress;
                                }
                            }
                            // Turns the OCAddress from the store into the checkout's Address so
                            // the address list and the selection can use it directly.
                            Address address = new Address();
                            address.setId(newest.getAddressId());
                            address.setName(newest.getFirstname() + " " + newest.getLastname());
                            address.setFirstName(newest.getFirstname());
                            address.setLastName(newest.getLastname());
                            address.setLine1(newest.getAddress1());
                            address.setLine2(newest.getAddress2());
                            address.setCity(newest.getCity());
                            address.setPostcode(newest.getPostcode());
                            address.setCountry(newest.getCountry());
                            address.setCountryId(newest.getCountryId());
                            address.setPhone(newest.getTelephone());
                            // Placed first so the new address tops the list when the address
                            // screen is shown again.
                            checkoutActivity.getAddresses().add(0, address);
                            checkoutActivity.setSelectedAddress(address);
                            // Popping the back stack after the activity has saved its state would
                            // throw, so the form then stays open; the address is already selected.
                            if (!checkoutActivity.getSupportFragmentManager().isStateSaved()) {
                                checkoutActivity.getSupportFragmentManager().popBackStack();
                            }
                        } else {
                            // A server-side rejection and an empty reply both show the same
                            // not-saved message.
                            ToastUtils.showToast(checkoutActivity, R.string.txt_address_not_saved);
                        }
                    }

                    @Override
                    public void onFailure(Call<GetAddressResponse> call, Throwable t) {
                        Log.i(TAG, "addNewAddress:onFailure: " + t.getMessage());
                        // A network failure also clears the flag and closes the dialog, so the
                        // user can try again.
                        saving = false;
                        checkoutActivity.hideProgressDialog();
                        ToastUtils.showToast(checkoutActivity, R.string.txt_address_not_saved);
                    }
                });
    }

    /**
     * Leaving is held back while the address is being saved.
     */
    public boolean allowBackPressed() {
        // Returns false only while a save is in flight.
        return !saving;
    }
}

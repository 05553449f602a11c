/*
 * Collects pick-up contact details (first name, last name, email and a phone number with a country
 * dial code) during checkout, and keeps the host activity's Next button enabled only while the
 * form is valid. On creation it fills the activity's shared phone country list from the countries
 * service if that list is empty. It then prefills the form from the activity's cached address,
 * else from the cached customer record, else from a customer fetched by the signed-in user's
 * email. The activity owns the shared state: the country list and code map, the cached address and
 * customer, the progress dialog and Next. The public getAddressMeta reads the form back and may
 * push a changed name or phone to the customer service.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.adapter.CountryCodeAdapter;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.AddressMeta;
import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry;
import ai.ixritra.aibooks.checkout.opencart.request.GetCountriesRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetCustomerRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetCountriesResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetCustomerResponse;
import ai.ixritra.aibooks.util.LocaleUtils;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements TextWatcher so one listener, registered on all four text fields, revalidates the form
 * after any edit.
 */
public class PickUpInformationFragment extends Fragment implements TextWatcher {

    private final static String TAG = "PickUpInformationFragment";

    /**
     * Set in onCreateView from getActivity(); the other methods use it without a null check, so
     * they assume the fragment is attached.
     */
    private CheckoutActivity checkoutActivity;

    /**
     * The flag image and code label show the dial code currently chosen, and getAddressMeta reads
     * that label back as the phone prefix.
     */
    private ImageView imgFlag;
    private TextView txtCountryCode;
    private EditText editFirstName, editLastName, editPhone, editEmail;
    /**
     * frmPhoneNumber anchors both the country popup and the help spotlight; frmCountryCode stays
     * invisible until a prefill path makes it visible.
     */
    private LinearLayout frmPhoneNumber, frmCountryCode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_pick_up_information, container, false);
        checkoutActivity = (CheckoutActivity) getActivity();
        // Views are bound and listeners set only when there is an activity; otherwise the inflated
        // layout is returned untouched.
        if(checkoutActivity != null) {
            checkoutActivity.updateProgress(CheckoutActivity.PROGRESS_PICKUP_SEND);
            // Next starts disabled and is turned on only by validateForm once every field passes.
            checkoutActivity.getBtnNext().setEnabled(false);
            checkoutActivity.getBtnNext().setVisibility(View.VISIBLE);
            checkoutActivity.getTxtPrice().setVisibility(View.VISIBLE);
            editFirstName = root.findViewById(R.id.edit_first_name);
            editLastName = root.findViewById(R.id.edit_last_name);
            editPhone = root.findViewById(R.id.edit_phone);
            editEmail = root.findViewById(R.id.edit_email);
            imgFlag = root.findViewById(R.id.img_flag);
            txtCountryCode = root.findViewById(R.id.txt_country_code);
            frmPhoneNumber = root.findViewById(R.id.frm_phone_number);
            frmCountryCode = root.findViewById(R.id.frm_country_code);
            editFirstName.addTextChangedListener(this);
            editLastName.addTextChangedListener(this);
            editEmail.addTextChangedListener(this);
            editPhone.addTextChangedListener(this);
            // INVISIBLE rather than GONE keeps the selector's space in the layout while the
            // country data and prefill are still pending.
            frmCountryCode.setVisibility(View.INVISIBLE);
            frmCountryCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A fresh popup and adapter are built on each click, so it always reflects the
                    // current contents of the shared phone country list.
                    ListPopupWindow popupWindow = new ListPopupWindow(checkoutActivity);
                    popupWindow.setAnchorView(frmPhoneNumber);
                    popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {
                            Log.i(TAG, "onItemClick: position = " + position);
                            // The clicked position indexes the same list the adapter was built on,
                            // so it maps straight to the chosen country.
                            DeliveryCountry country = checkoutActivity.getPhoneCountries().get(position);
                            txtCountryCode.setText(country.getPhoneCode());
                            Glide.with(imgFlag).load(country.getIcon())
                                    .placeholder(country.getIconResId()).centerCrop()
                                    .into(imgFlag);
                            popupWindow.dismiss();
                        }
                    });
                    popupWindow.setAdapter(new CountryCodeAdapter(checkoutActivity, checkoutActivity.getPhoneCountries()));
                    popupWindow.show();
                }
            });
            // Countries are fetched only while the shared list is empty; the fetch is posted 450
            // ms later on the UI thread through the Next button, otherwise the form is prefilled
            // at once.
            if(checkoutActivity.getPhoneCountries().isEmpty()) {
                checkoutActivity.getBtnNext().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadCountries();
                    }
                }, 450);
            } else {
                loadFormData();
            }
        }
        return root;
    }
    private void loadCountries() {
        Log.i(TAG, "loadCountries+");
        // The dialog is hidden on failure, on an empty body, or further down by loadFormData,
        // loadUserData or loadOpenCartUser.
        checkoutActivity.showProgressDialog();
        // The request carries the API key, the environment and the device language from
        // LocaleUtils.
        GetCountriesRequest request = new GetCountriesRequest();
        request.setKey("YOUR_API_KEY");
        request.setEnv("prod");
        request.setLanguage(LocaleUtils.getLanguage());
        OpenCartManagerV2.getInstance().getOpenCartInterface().getCountries(request)
                .enqueue(new Callback<GetCountriesResponse>() {
                    @Override
                    public void onResponse(
                            Call<GetCountriesResponse> call,
                            Response<GetCountriesResponse> response) {
                        Log.i(TAG, "loadCountries:onResponse: response = " + response);
                        if(response.isSuccessful()) {
                            GetCountriesResponse countriesResponse = response.body();
                            if(countriesResponse != null) {
                                // The list is replaced wholesale, but the code map is only added
                                // to, so entries from earlier loads stay; countries sharing a dial
                                // code overwrite each other, e.g. two countries with "+1" leave
                                // the later one in the map.
                                checkoutActivity.getPhoneCountries().clear();
                                checkoutActivity.getPhoneCountries().addAll(countriesResponse.getCountries());
                                Iterator<DeliveryCountry> iterator = checkoutActivity.getPhoneCountries().iterator();
                                while(iterator.hasNext()) {
                                    DeliveryCountry country = iterator.next();
                                    checkoutActivity.getPhoneCountryMap().put(country.getPhoneCode(), country);
                                }
                                // The first country becomes the default code and flag; a stored
                                // phone found during prefill can replace it.
                                if(checkoutActivity.getPhoneCountries().size() > 0) {
                                    DeliveryCountry country = checkoutActivity.getPhoneCountries().get(0);
                                    txtCountryCode.setText(country.getPhoneCode());
                                    Glide.with(imgFlag).load(country.getIcon())
                                            .placeholder(country.getIconResId())
                                            .centerCrop()
                                            .into(imgFlag);
                                }
                                // Prefill now runs with the code map filled, so a stored dial code
                                // can be matched to its flag.
                                loadFormData();
                            } else {
                                checkoutActivity.hideProgressDialog();
                            }
                        } else {
                            checkoutActivity.hideProgressDialog();
                        }
                    }

                    @Override
                    public void onFailure(Call<GetCountriesResponse> call, Throwable t) {
                        Log.i(TAG, "loadCountries:onFailure: error = " + t.getMessage());
                        checkoutActivity.hideProgressDialog();
                    }
                });
    }
    /**
     * Prefers the address cached on the activity over the customer record, and hides the progress
     * dialog itself only when that address exists.
     */
    private void loadFormData() {
        Log.i(TAG, "loadFormData+");
        AddressMeta addressMeta = checkoutActivity.getAddressMeta();
        if(addressMeta != null) {
            checkoutActivity.hideProgressDialog();
            editFirstName.setText(addressMeta.getFirstName());
            editLastName.setText(addressMeta.getLastName());
            editEmail.setText(addressMeta.getEmail());
            Log.i(TAG, "loadFormData: addressMeta phone = " + addressMeta.getPhone());
            String phone = addressMeta.getPhone();
            // Only the first space-separated token is tested as a dial code, e.g. "+44 7700
            // 900123" gives code "+44" and number "7700 900123"; without a leading "+" the phone
            // field and the default code stay as they are.
            String [] phoneParts = phone.split(" ");
            if(phoneParts[0].startsWith("+")) {
                String code = phoneParts[0];
                String phoneNumber = phone.replace(code, "").trim();
                Log.i(TAG, "loadFormData: code = " + code +
                        " phoneNumber = " + phoneNumber);
                // A known code shows that country's own code and flag; an unknown code is shown as
                // plain text and the flag keeps its current image.
                if(checkoutActivity.getPhoneCountryMap().containsKey(code)) {
                    DeliveryCountry deliveryCountry = checkoutActivity.getPhoneCountryMap().get(code);
                    if(deliveryCountry != null) {
                        txtCountryCode.setText(deliveryCountry.getPhoneCode());
                        Glide.with(imgFlag).load(deliveryCountry.getIcon())
                                .placeholder(deliveryCountry.getIconResId())
                                .centerCrop()
                                .into(imgFlag);
                    }
                } else {
                    txtCountryCode.setText(code);
                }
                editPhone.setText(phoneNumber);
            }
            frmCountryCode.setVisibility(View.VISIBLE);
        } else {
            loadUserData();
        }
        // The help journey starts on both branches, whether or not a cached address was found.
        startHelp();
    }
    /**
     * Enables Next only when both names and the phone are non-empty and the email matches the
     * platform email pattern; the phone number's format is not checked.
     */
    private void validateForm() {
        Log.d(TAG, "validateForm+");
        String firstName = editFirstName.getText().toString();
        String lastName = editLastName.getText().toString();
        String phone = editPhone.getText().toString();
        String email = editEmail.getText().toString();
        if(firstName.isEmpty() || lastName.isEmpty() ||
                email.isEmpty() || !isValidEmail(email) || phone.isEmpty()) {
            checkoutActivity.getBtnNext().setEnabled(false);
        } else {
            checkoutActivity.getBtnNext().setEnabled(true);
        }
    }
    /**
     * TextUtils.isEmpty treats null and "" alike, so both give false before the pattern is tried.
     */
    public static boolean isValidEmail(CharSequence target) {
        Log.d(TAG, "isValidEmail: target: " + target);
        return !TextUtils.isEmpty(target) &&
                Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
    /**
     * Fires for programmatic setText calls too, so a complete prefill enables Next without any
     * typing.
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        if(checkoutActivity != null) {
            validateForm();
        }
    }
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void afterTextChanged(Editable editable) {}

    /**
     * Builds a new AddressMeta from the fields, joining the phone as "<code> <number>", e.g. "+44"
     * and "7700900123" give "+44 7700900123", the same shape loadFormData splits apart. It also
     * calls updateUser as a side effect.
     */
    public AddressMeta getAddressMeta() {
        Log.i(TAG, "getAddressMeta+");
        AddressMeta addressMeta = new AddressMeta();
        addressMeta.setFirstName(editFirstName.getText().toString());
        addressMeta.setLastName(editLastName.getText().toString());
        addressMeta.setEmail(editEmail.getText().toString());
        addressMeta.setPhone(txtCountryCode.getText().toString() + " " +
                editPhone.getText().toString());
        updateUser(addressMeta);
        Log.i(TAG, "getAddressMeta: addressMeta = " + addressMeta);
        return addressMeta;
    }
    /**
     * Does nothing unless there is both a signed-in user and a cached customer record to compare
     * against.
     */
    private void updateUser(AddressMeta addressMeta) {
        Log.i(TAG, "updateUser:");
        User currentUser = OpenCartManager.getCurrentUser(checkoutActivity);
        GetCustomerResponse customerResponse = checkoutActivity.getGetCustomerResponse();
        if(currentUser != null && customerResponse != null) {
            Log.i(TAG, "updateUser: currentUser email " + currentUser.getEmail() +
                    " phone = " + currentUser.getPhone());
            Log.i(TAG, "updateUser: addressMeta email " + addressMeta.getEmail());
            boolean nameChanged = false;
            boolean phoneChanged = false;
            String [] oldNameArray = new String[]{customerResponse.getFirstname(), customerResponse.getLastname()};
            // The array is passed as the varargs, so first and last name fill the two %s slots,
            // e.g. "Ann Lee"; a null part is formatted as "null".
            String oldName = String.format("%s %s", oldNameArray);
            String [] newNameArray = new String[]{addressMeta.getFirstName(), addressMeta.getLastName()};
            String newName = String.format("%s %s", newNameArray);
            if(!oldName.equals(newName))
                nameChanged = true;
            // The stored telephone is compared against the full "<code> <number>" string. A stored
            // number with no code, or no stored number, therefore always counts as changed.
            if(!addressMeta.getPhone().equals(customerResponse.getTelephone()))
                phoneChanged = true;
            Log.i(TAG, "updateUser: nameChanged = " + nameChanged +
                    " phoneChanged = " + phoneChanged);
            // The update is sent only when the form email still equals the signed-in user's email.
            // It is fire-and-forget and does not refresh the cached customer, so each later call
            // compares against the old record again.
            if(currentUser.getEmail().equals(addressMeta.getEmail()) &&
                    (nameChanged || phoneChanged)) {
                OpenCartManagerV2.getInstance().getOpenCartInterface().updateUser("YOUR_API_KEY",
                        currentUser.getEmail(), addressMeta.getFirstName(),
                        addressMeta.getLastName(), addressMeta.getPhone())
                        .enqueue(new Callback<GetCustomerResponse>() {
                            @Override
                            public void onResponse(Call<GetCustomerResponse> call,
                                                   Response<GetCustomerResponse> response) {
                                Log.i(TAG, "updateUser: response = " + response);
                                if(response.isSuccessful()) {
                                    Log.i(TAG, "updateUser: phone number updated!");
                                }
                            }
                            @Override
                            public void onFailure(Call<GetCustomerResponse> call, Throwable t) {
                                Log.i(TAG, "onFailure: error = " + t.getMessage());
                            }
                        });
            }
        }
    }
    /**
     * Fills the form from the cached customer record or, when none is cached, starts a fetch that
     * calls back into this method.
     */
    private void loadUserData() {
        Log.i(TAG, "loadUserData:");
        GetCustomerResponse customerResponse = checkoutActivity.getGetCustomerResponse();
        if(customerResponse != null) {
            checkoutActivity.hideProgressDialog();
            editFirstName.setText(customerResponse.getFirstname());
            editLastName.setText(customerResponse.getLastname());
            editEmail.setText(customerResponse.getEmail());
            String phone = customerResponse.getTelephone();
            Log.i(TAG, "loadUserData:onResponse: telephone = " + phone);
            if(phone != null) {
                String [] phoneParts = phone.split(" ");
                // split drops trailing empty strings, so a zero-length array arises only when the
                // telephone is made up of spaces alone.
                if(phoneParts.length == 0) {
                    editPhone.setText(phone);
                } else if(phoneParts[0].startsWith("+")) {
                    // The code is looked up in the phone country map. If countries were never
                    // loaded, the map has no entry, the flag keeps its current value and the code
                    // label shows the stored code.
                    String code = phoneParts[0];
                    // replace removes every occurrence of the code and trim drops the space that
                    // followed it.
                    String phoneNumber = phone.replace(code, "").trim();
                    if(checkoutActivity.getPhoneCountryMap().containsKey(code)) {
                        DeliveryCountry deliveryCountry = checkoutActivity.getPhoneCountryMap().get(code);
                        if(deliveryCountry != null) {
                            txtCountryCode.setText(deliveryCountry.getPhoneCode());
                            Glide.with(imgFlag).load(deliveryCountry.getIcon())
                                    .placeholder(deliveryCountry.getIconResId()).centerCrop()
                                    .into(imgFlag);
                        }
                    } else {
                        txtCountryCode.setText(code);
                    }
                    editPhone.setText(phoneNumber);
                } else {
                    // A telephone without a leading "+" goes into the phone field whole, and the
                    // code label keeps its current value.
                    editPhone.setText(phone);
                }
            }
            // The code selector is shown even when the cached customer has no telephone.
            frmCountryCode.setVisibility(View.VISIBLE);
        } else {
            // With no cached customer, the record is fetched by the signed-in user's email.
            // When no user is signed in, only the progress dialog is hidden.
            User currentUser = OpenCartManager.getCurrentUser(checkoutActivity);
            if(currentUser != null) {
                loadOpenCartUser(currentUser.getEmail());
            } else {
                checkoutActivity.hideProgressDialog();
            }
        }
    }
    /**
     * Fetches the customer record by email, caches it on the activity, and then re-runs
     * loadUserData so the cached branch fills the form.
     */
    private void loadOpenCartUser(String username) {
        Log.i(TAG, "loadOpenCartUser+");
        GetCustomerRequest request = new GetCustomerRequest();
        request.setKey("YOUR_API_KEY");
        request.setEnv("prod");
        request.setEmail(username);
        OpenCartManagerV2.getInstance().getOpenCartInterface().getCustomer(request)
                .enqueue(new Callback<GetCustomerResponse>() {
                    @Override
                    public void onResponse(Call<GetCustomerResponse> call,
                                           Response<GetCustomerResponse> response) {
                        Log.i(TAG, "loadOpenCartUser:onResponse: " + response);
                        // The dialog is hidden before the status is checked, so an unsuccessful
                        // response still clears it.
                        checkoutActivity.hideProgressDialog();
                        if(response.isSuccessful()) {
                            GetCustomerResponse customerResponse = response.body();
                            // Caching the record here also gives updateUser the old name and
                            // telephone to compare against later.
                            checkoutActivity.setGetCustomerResponse(customerResponse);
                            loadUserData();
                        }
                    }
                    @Override
                    public void onFailure(Call<GetCustomerResponse> call, Throwable t) {
                        Log.i(TAG, "onFailure: error = " + t.getMessage());
                        checkoutActivity.hideProgressDialog();
                    }
                });
    }
    private void startHelp() {
        SpotLightView view = checkoutActivity.findViewById(R.id.spotlight);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Back within the delay detaches the fragment first.
                if (!isAdded()) return;
                // The journey has a single step, which highlights the phone frame with its
                // explanatory text under the key "checkout_pick_up_info_phone".
                List<HelpJourneyItem> items = new ArrayList<>();
                items.add(new HelpJourneyItem(frmPhoneNumber,
                        getString(R.string.txt_just_in_case_the_store_needs_to_contact_you_about_your_pickup),
                        "checkout_pick_up_info_phone"));
                HelpUtils.startHelpJourney(checkoutActivity, items, view);
            }
        }, 500);
    }
}

/*
 * Runs the form screen for adding a new delivery address or editing an existing one, and sends the
 * result to a remote store interface reached through OpenCartManagerV2. On creation the activity
 * reads the mode and any address from its intent, binds its views and calls loadCountries. That
 * call seeds both spinners with placeholder entries whose id is -1 and fetches the country list;
 * in edit mode the form is filled only after that list arrives. Text changes revalidate the form
 * and, for the first address line, ask the Places SDK for predictions; a chosen prediction's
 * details are parsed into the form fields, and saveAddress picks one of four endpoints by mode and
 * by whether the country has regions.
 */
package ai.ixritra.aibooks.account;

import ai.ixritra.aibooks.account.adapter.AddressSearchListAdapter;
import ai.ixritra.aibooks.account.adapter.CountryCodeAdapter;
import ai.ixritra.aibooks.account.adapter.CountryListAdapter;
import ai.ixritra.aibooks.checkout.adapter.RegionListAdapter;
import ai.ixritra.aibooks.checkout.item.Address;
import ai.ixritra.aibooks.checkout.item.AddressPrediction;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry;
import ai.ixritra.aibooks.checkout.opencart.item.Region;
import ai.ixritra.aibooks.checkout.opencart.request.GetCountriesRequest;
import ai.ixritra.aibooks.checkout.opencart.request.GetRegionsRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetAddressResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetCountriesResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetRegionsResponse;
import ai.ixritra.aibooks.util.EncryptionUtils;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Registered as the TextWatcher for all seven edit fields, so one onTextChanged handles validation
 * for every field and address autocomplete for the first line.
 */
public class AddNewAddressActivity extends AppCompatActivity implements TextWatcher {

    /**
     * Values of the "mode" intent extra; edit mode disables the country spinner and prefills the
     * form from the "address" extra.
     */
    public static final int ACTION_EDIT = 1000;
    public static final int ACTION_NEW = 2000;

    private static final String TAG = "AddNewAddressActivity";

    /**
     * Created on first use by showProgressDialog and reused for every later network or location
     * call.
     */
    public ProgressDialog mProgressDialog;

    private ImageView imgFlag;
    private ImageView ivClose;
    private ImageView ivCurrentLocation;

    /**
     * Maps a phone prefix to its country, so a stored number such as "+44 ..." can be matched back
     * to a flag; when two countries share a prefix, the one later in the list replaces the earlier
     * one.
     */
    private Map<String, DeliveryCountry> phoneCountryMap = new HashMap<>();
    /**
     * Holds only the fetched countries, with no placeholder, so a row position in the phone-code
     * popup indexes this list directly.
     */
    private List<DeliveryCountry> phoneCountries = new ArrayList<>();
    private TextView txtCountryCode;

    private LinearLayout frmPhoneNumber;

    private LinearLayout frmCountryCode;

    private EditText editFirstName;
    private EditText editLastName;
    private EditText editAddress1;
    private EditText editAddress2;
    private EditText editPostCode;
    private EditText editCity;
    private EditText editPhone;

    private FrameLayout frmSpinnerRegion;
    private TextView btnSave;

    private Spinner spinnerCountry;
    private CountryListAdapter countryListAdapter;
    /**
     * Backs the country spinner; index 0 is always the local placeholder with id -1, and fetched
     * countries follow it, so server entry i shows at spinner position i + 1.
     */
    private List<DeliveryCountry> deliveryCountries = new ArrayList<>();
    /**
     * Starts as the placeholder; a country with id -1 fails validation and suppresses address
     * autocomplete.
     */
    private DeliveryCountry selectedCountry;

    private Spinner spinnerRegion;
    private RegionListAdapter regionListAdapter;
    /**
     * Backs the region spinner; after every load index 0 is a placeholder with id -1, so a size
     * above 1 means the chosen country has real regions.
     */
    private List<Region> regions = new ArrayList<>();
    private Region selectedRegion;

    /**
     * Shared by both the autocomplete results and the current-location results; both are shown
     * through predictionsAdapter in the same popup, and a tap on either kind goes through the same
     * detail fetch.
     */
    private List<AddressPrediction> predictions = new ArrayList<>();
    private AddressSearchListAdapter predictionsAdapter;

    private int action = ACTION_NEW;
    private Address address;
    private boolean editFormLoaded = false;

    /**
     * Prediction popup anchored under the first address line; onTextChanged and findCurrentPlace
     * both fill and show it.
     */
    private ListPopupWindow popupWindow;

    private PlacesClient placesClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Anything other than an explicit mode extra falls back to ACTION_NEW.
        action = getIntent().getIntExtra("mode", ACTION_NEW);
        // Only read in edit mode; loadEditForm skips filling when this is null.
        address = (Address) getIntent().getSerializableExtra("address");
        setContentView(R.layout.activity_new_address);
        Window window = getWindow();

        // let the window draw the status bar background
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // finally change the color
        window.setStatusBarColor(getColor(R.color.colorBaseTopBarBG));

        TextView txtTitle = findViewById(R.id.txt_title);
        // The layout's default title is kept for new addresses.
        if (action == ACTION_EDIT) {
            txtTitle.setText(R.string.txt_edit_address);
        }

        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        imgFlag = findViewById(R.id.img_flag);

        txtCountryCode = findViewById(R.id.txt_country_code);

        frmPhoneNumber = findViewById(R.id.frm_phone_number);
        frmCountryCode = findViewById(R.id.frm_country_code);

        editFirstName = findViewById(R.id.edit_first_name);
        editLastName = findViewById(R.id.edit_last_name);
        editAddress1 = findViewById(R.id.edit_address_1);
        editAddress2 = findViewById(R.id.edit_address_2);
        editCity = findViewById(R.id.edit_city);
        editPostCode = findViewById(R.id.edit_postcode);
        editPhone = findViewById(R.id.edit_phone);
        spinnerCountry = findViewById(R.id.spinner_country);
        spinnerRegion = findViewById(R.id.spinner_region);
        frmSpinnerRegion = findViewById(R.id.frm_spinner_region);
        ivClose = findViewById(R.id.iv_close);
        ivCurrentLocation = findViewById(R.id.iv_current_location);
        btnSave = findViewById(R.id.btn_save);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: Save");
                saveAddress();
            }
        });

        // Must come after the views are bound: it calls getRegions(-1), which runs validateForm at
        // once and reads the edit fields and the save button.
        loadCountries();

        // Stays hidden until a real country is chosen in new mode, or until a stored phone prefix
        // is read in edit mode.
        frmCountryCode.setVisibility(View.INVISIBLE);

        frmCountryCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new local popup is built on each tap; it shadows the prediction popup field
                // and is anchored under the phone row.
                ListPopupWindow popupWindow = new ListPopupWindow(AddNewAddressActivity.this);
                popupWindow.setAnchorView(frmPhoneNumber);

                popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Log.i(TAG, "onItemClick: position = " + position);

                        // Picking a code changes only the prefix label and flag, not the delivery
                        // country; saveAddress later prepends whatever the label shows.
                        DeliveryCountry country = phoneCountries.get(position);

                        txtCountryCode.setText(country.getPhoneCode());

                        Glide.with(imgFlag)
                                .load(country.getIcon())
                                .placeholder(country.getIconResId())
                                .centerCrop()
                                .into(imgFlag);
                        popupWindow.dismiss();
                    }
                });

                CountryCodeAdapter listAdapter = new CountryCodeAdapter(AddNewAddressActivity.this, phoneCountries);
                popupWindow.setAdapter(listAdapter);

                popupWindow.show();
            }
        });

        // Every keystroke in any of these fields reruns validateForm through onTextChanged,
        // keeping the save button in step with the inputs.
        editFirstName.addTextChangedListener(this);
        editLastName.addTextChangedListener(this);
        editAddress1.addTextChangedListener(this);
        editAddress2.addTextChangedListener(this);
        editCity.addTextChangedListener(this);
        editPostCode.addTextChangedListener(this);
        editPhone.addTextChangedListener(this);

        // Define a variable to hold the Places API key.
        String apiKey = EncryptionUtils.decryptKey("BbnGfUEknJgkTJTfX7hHDNDk4h5Af3oNpi3SjFSlVMgLqSVpdOqSRzd4LY1xCUGU");

        // Initialize the SDK
        Places.initialize(AddNewAddressActivity.this, apiKey);

        // Create a new PlacesClient instance
        placesClient = Places.createClient(this);

        // Wraps the same predictions list that the autocomplete and current-place callbacks
        // refill, so notifyDataSetChanged is enough to refresh the popup.
        predictionsAdapter = new AddressSearchListAdapter(this, predictions);

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: clear");
                // Clears the address part of the form but keeps the name and phone fields.
                clearForm();
            }
        });

        ivCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "onClick: current location");
                // With the permission already granted the lookup runs at once; otherwise request
                // code 1000 is used, which onRequestPermissionsResult checks before retrying the
                // lookup.
                int response = ContextCompat.checkSelfPermission(AddNewAddressActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);

                if (response == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "onClick: permissions granted");
                    findCurrentPlace();
                } else {
                    Log.i(TAG, "onClick: No permissions");
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
                }
            }
        });

        // Created once with a fixed anchor and adapter; later code only changes its width and
        // whether it shows.
        popupWindow = new ListPopupWindow(AddNewAddressActivity.this);
        popupWindow.setAnchorView(editAddress1);
        popupWindow.setAdapter(predictionsAdapter);

        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "onItemClick: position = " + position);
                // Once a suggestion is chosen, the icon at the end of the field switches from "use
                // current location" to "clear".
                ivClose.setVisibility(View.VISIBLE);
                ivCurrentLocation.setVisibility(View.INVISIBLE);
                popupWindow.dismiss();
                // The tapped position indexes predictions directly, since the adapter shows that
                // list unchanged.
                AddressPrediction prediction = predictions.get(position);

                Log.i(TAG, "onItemClick: placeId = " + prediction.getPlaceId());
                Log.i(TAG, "onItemClick: name = " + prediction.getName());
                // Specify the fields to return.
                final List<Place.Field> placeFields = Arrays.asList(Place.Field.ADDRESS, Place.Field.ADDRESS_COMPONENTS);

                // Construct a request object, passing the place ID and fields array.
                final FetchPlaceRequest request = FetchPlaceRequest.newInstance(prediction.getPlaceId(), placeFields);

                // Only the formatted address and its components are requested; the form is filled
                // asynchronously when the place arrives, and a failure is only logged.
                placesClient.fetchPlace(request).addOnSuccessListener((response) -> {
                    Place place = response.getPlace();
                    Log.i(TAG, "fetchPlace: onSuccess: address = " + place.getAddress());

                    fillTheForm(place);
                }).addOnFailureListener((exception) -> {
                    if (exception instanceof ApiException) {
                        final ApiException apiException = (ApiException) exception;
                        Log.e(TAG, "fetchPlace: onFailure: Place not found error = " + exception.getMessage());
                    }
                });

                // Clearing focus before fillTheForm sets the text means onTextChanged sees the
                // field without focus and does not start a new autocomplete query for the
                // filled-in address.
                editAddress1.clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(AddNewAddressActivity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editAddress1.getWindowToken(), 0);
            }
        });
    }

    /**
     * Called only from the countries callback in edit mode, so the country spinner already holds
     * the fetched list when the stored country is looked up. The stored name is split on single
     * spaces: "Mary Ann Smith" gives first name "Mary" and last name "Ann", and a single word
     * leaves the last name empty.
     */
    private void loadEditForm() {

        Log.i(TAG, "loadEditForm address = " + address);

        if (address != null) {

            String[] nameParts = address.getName().split(" ");
            editFirstName.setText(nameParts[0]);
            editLastName.setText(nameParts.length > 1 ? nameParts[1] : "");
            editAddress1.setText(address.getLine1());
            editAddress2.setText(address.getLine2());
            editCity.setText(address.getCity());
            editPostCode.setText(address.getPostcode());

            // The lookup finds the spinner entry equal to a probe that carries only the stored
            // country name, so the match depends on how DeliveryCountry defines equality.
            DeliveryCountry country = new DeliveryCountry();
            country.setName(address.getCountry());
            int index = deliveryCountries.indexOf(country);
            Log.i(TAG, "loadEditForm: index = " + index);

            if (index > -1) {
                // The spinner has no selection listener in edit mode, so the selected country and
                // its region fetch have to be set here by hand.
                spinnerCountry.setSelection(index);
                selectedCountry = deliveryCountries.get(index);
                getRegions(selectedCountry.getId());
            }
            String phone = address.getPhone();

            // A stored phone such as "+44 7700 900123" splits into prefix "+44" and number "7700
            // 900123"; a number without a leading plus is shown whole with no prefix.
            String[] chunks = phone.split(" ");

            if (chunks.length == 0) {
                editPhone.setText(phone);
            } else if (chunks[0].startsWith("+")) {
                String phoneCode = chunks[0];
                String phoneNumber = phone.replace(phoneCode, "").trim();
                Log.i(TAG, "loadEditForm: phone code = " + phoneCode + " number = " + phoneNumber);

                // If the prefix matches no loaded country, the code label shows the prefix itself
                // and the flag stays as it was, so saving keeps the stored code.
                if (phoneCountryMap.containsKey(phoneCode)) {
                    DeliveryCountry deliveryCountry = phoneCountryMap.get(phoneCode);
                    Log.i(TAG, "loadEditForm: phone country = " + deliveryCountry);
                    if (deliveryCountry != null) {
                        txtCountryCode.setText(deliveryCountry.getPhoneCode());
                        Glide.with(imgFlag)
                                .load(deliveryCountry.getIcon())
                                .placeholder(deliveryCountry.getIconResId())
                                .centerCrop()
                                .into(imgFlag);
                        // Shown only once a stored prefix is read, since the country spinner
                        // listener never runs in edit mode.
                        frmCountryCode.setVisibility(View.VISIBLE);
                    }
                } else {
                    txtCountryCode.setText(phoneCode);
                    frmCountryCode.setVisibility(View.VISIBLE);
                }
                editPhone.setText(phoneNumber);
            } else {
                editPhone.setText(phone);
            }

            // An already-filled address shows the clear icon instead of the current-location icon.
            ivClose.setVisibility(View.VISIBLE);
            ivCurrentLocation.setVisibility(View.INVISIBLE);
        }
    }

    private void fillTheForm(Place place) {

        // The spinner's current country decides which administrative level is read; with no
        // selection no region text is collected.
        DeliveryCountry deliveryCountry = (DeliveryCountry) spinnerCountry.getSelectedItem();
        StringBuilder builder = new StringBuilder();

        String route = "";
        String number = "";
        String neighborhood = "";
        String postalCode = "";
        String city = "";
        String administrativeArea = "";

        AddressComponents components = place.getAddressComponents();
        if (components != null) {
            // The builder only gathers type and name pairs for the log line below; it does not
            // affect the fields.
            for (AddressComponent component : place.getAddressComponents().asList()) {
                builder.append("\n");
                builder.append(component.getTypes().get(0));
                builder.append("\t");
                builder.append(component.getName());

                if (component.getTypes().contains("street_number")) {
                    number = component.getName();
                }

                if (component.getTypes().contains("route")) {
                    route = component.getName();
                }

                if (component.getTypes().contains("neighborhood")) {
                    neighborhood = component.getName();
                }

                if (component.getTypes().contains("sublocality_level_1")) {
                    neighborhood = component.getName();
                }

                if (component.getTypes().contains("postal_town")) {
                    city = component.getName();
                }
                if (component.getTypes().contains("locality")) {
                    city = component.getName();
                }
                if (component.getTypes().contains("postal_code")) {
                    postalCode = component.getName();
                }
                if (deliveryCountry != null) {
                    if (deliveryCountry.getIsoCode2().equals("GB")) {
                        if (component.getTypes().contains("administrative_area_level_2")) {
                            administrativeArea = component.getName();
                        }
                    } else {
                        if (component.getTypes().contains("administrative_area_level_1")) {
                            administrativeArea = component.getName();
                        }
                        // Irish regions are matched without the "County " prefix.
                        if (deliveryCountry.getIsoCode2().equals("IE")) {
                            // For example, "County Cork" becomes "Cork".
                            if (administrativeArea.startsWith("County ")) {
                                administrativeArea = administrativeArea.replace("County ", "");
                            }
                        }
                    }
                }
            }
        }

        Log.i(TAG, "fillTheForm: components = " + builder);

        editAddress1.setText(number + " " + route);
        editAddress2.setText(neighborhood);
        editPostCode.setText(postalCode);
        editCity.setText(city);

        // The region is found by equality with a probe holding only the parsed name; with no match
        // the placeholder at index 0 is selected, which leaves validation failing whenever the
        // country has real regions.
        Region region = new Region();
        region.setName(administrativeArea);

        int index = regions.indexOf(region);
        Log.i(TAG, "fillTheForm: region index = " + index);

        if (index >= 0) {
            spinnerRegion.setSelection(index);
            selectedRegion = regions.get(index);
        } else {
            spinnerRegion.setSelection(0);
            selectedRegion = regions.get(0);
        }
    }

    /**
     * Sets up both spinners and starts the asynchronous country fetch; called once, from onCreate.
     * It first leaves the lists as just their placeholders, so the selected country has id -1, the
     * region list holds only its placeholder, and the save button starts disabled.
     */
    private void loadCountries() {

        Log.i(TAG, "loadCountries+");

        deliveryCountries.clear();

        DeliveryCountry selectCountry = new DeliveryCountry();
        selectCountry.setName(getString(R.string.txt_country));
        selectCountry.setIsoCode2("N/A");
        selectCountry.setId(-1);

        deliveryCountries.add(selectCountry);

        countryListAdapter = new CountryListAdapter(this, deliveryCountries);
        spinnerCountry.setAdapter(countryListAdapter);
        countryListAdapter.notifyDataSetChanged();

        regionListAdapter = new RegionListAdapter(this, regions);
        spinnerRegion.setAdapter(regionListAdapter);
        regionListAdapter.notifyDataSetChanged();

        selectedCountry = (DeliveryCountry) spinnerCountry.getSelectedItem();

        // With the placeholder id of -1 this takes the local branch of getRegions and fills the
        // region spinner with its placeholder at once, without a network call.
        getRegions(selectedCountry.getId());

        Log.i(TAG, "loadCountries: action = " + action);
        // Only new mode lets the user change the country; in edit mode the country comes from the
        // stored address and the spinner is disabled.
        if (action == ACTION_NEW) {
            spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.i(TAG, "onItemSelected: position = " + position + " country = " + deliveryCountries.get(position));

                    DeliveryCountry country = deliveryCountries.get(position);
                    // A selection equal to the current country, such as the first report for the
                    // placeholder, neither refetches regions nor clears the form; a real change
                    // loads that country's regions and clears the address fields.
                    if (!selectedCountry.equals(country)) {
                        getRegions(country.getId());
                        clearForm();
                    }
                    selectedCountry = country;

                    // Position 0 is the placeholder, which has no phone code or flag to show.
                    if (position > 0) {
                        txtCountryCode.setText(selectedCountry.getPhoneCode());

                        Glide.with(imgFlag)
                                .load(selectedCountry.getIcon())
                                .placeholder(selectedCountry.getIconResId())
                                .centerCrop()
                                .into(imgFlag);
                    }

                    if (position > 0) {
                        frmCountryCode.setVisibility(View.VISIBLE);
                    } else {
                        frmCountryCode.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    Log.i(TAG, "onNothingSelected: ");
                }
            });
        } else {
            spinnerCountry.setEnabled(false);
        }

        // Set in both modes; in edit mode getRegions' setSelection on the stored region reaches
        // this listener, which records it and revalidates.
        spinnerRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "onItemSelected: position = " + position + " country = " + regions.get(position));
                selectedRegion = regions.get(position);
                validateForm();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.i(TAG, "onNothingSelected: ");
            }
        });

        GetCountriesRequest request = new GetCountriesRequest();
        request.setKey("YOUR_API_KEY");
        request.setLanguage(Locale.getDefault().getLanguage());

        // Countries are appended after the placeholder when the response arrives; a null body
        // leaves only the placeholder, and a failure is only logged.
        OpenCartManagerV2.getInstance().getOpenCartInterface().getCountries(request).enqueue(new Callback<GetCountriesResponse>() {
            @Override
            public void onResponse(Call<GetCountriesResponse> call, Response<GetCountriesResponse> response) {
                Log.i(TAG, "loadCountries:onResponse: response = " + response);

                GetCountriesResponse countriesResponse = response.body();
                if (countriesResponse != null) {

                    deliveryCountries.addAll(countriesResponse.getCountries());
                    countryListAdapter.notifyDataSetChanged();

                    // The same countries also fill the phone-code popup and the prefix map, which
                    // must be ready before loadEditForm parses a stored phone prefix.
                    phoneCountries.addAll(countriesResponse.getCountries());
                    for (DeliveryCountry c : phoneCountries) {
                        Log.i(TAG, "loadCountries:onResponse: code = " + c.getPhoneCode() + " country = " + c);
                        phoneCountryMap.put(c.getPhoneCode(), c);
                    }

                    if (action == ACTION_EDIT) {
                        loadEditForm();
                    }
                }
            }

            @Override
            public void onFailure(Call<GetCountriesResponse> call, Throwable t) {
                Log.i(TAG, "loadCountries:onFailure: error = " + t.getMessage());
            }
        });
    }

    /**
     * Rebuilds the region list for a country. An id of -1 resets it at once to just the
     * placeholder; any other id fetches the regions asynchronously, and the reply replaces the
     * list with the placeholder followed by the fetched regions. An unsuccessful reply or a null
     * body leaves the previous list in place.
     */
    private void getRegions(int countryId) {
        Log.i(TAG, "getRegions+");

        if (countryId > -1) {

            GetRegionsRequest request = new GetRegionsRequest();
            request.setKey("YOUR_API_KEY");
            request.setCountryId(countryId);
            request.setLanguage(Locale.getDefault().getLanguage());

            OpenCartManagerV2.getInstance().getOpenCartInterface().getRegions(request).enqueue(new Callback<GetRegionsResponse>() {
                @Override
                public void onResponse(Call<GetRegionsResponse> call, Response<GetRegionsResponse> response) {

                    Log.i(TAG, "getRegions:onResponse: " + response);

                    if (response.isSuccessful()) {
                        GetRegionsResponse regionsResponse = response.body();
                        if (regionsResponse != null) {
                            List<Region> items = regionsResponse.getResults();
                            Log.i(TAG, "getRegions:onResponse: results.size = " + items.size());
                            regions.clear();
                            // The region spinner is hidden for countries with no regions; the
                            // placeholder is still added, so the list size stays at 1 and
                            // validation treats the region as not required.
                            if (items.size() > 0) {
                                frmSpinnerRegion.setVisibility(View.VISIBLE);
                            } else {
                                frmSpinnerRegion.setVisibility(View.GONE);
                            }
                            Region select = new Region();
                            select.setName(getString(R.string.txt_region));
                            select.setId(-1);

                            regions.add(select);
                            regions.addAll(items);

                            regionListAdapter.notifyDataSetChanged();

                            // In edit mode the stored state name is matched by equality; a match
                            // is selected and the spinner listener validates, and a miss validates
                            // directly with the region left as it was.
                            if (action == ACTION_EDIT) {
                                Region region = new Region();
                                region.setName(address.getState());
                                int index = regions.indexOf(region);
                                Log.i(TAG, "getRegions:onResponse: index = " + index);
                                if (index > -1) {
                                    spinnerRegion.setSelection(index);
                                } else {
                                    validateForm();
                                }
                            } else {
                                // In new mode each new region list starts on the placeholder, so a
                                // region has to be chosen again after any country change.
                                spinnerRegion.setSelection(0);
                                selectedRegion = regions.get(0);
                                validateForm();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<GetRegionsResponse> call, Throwable t) {
                    Log.i(TAG, "getRegions:onFailure: error = " + t.getMessage());
                }
            });
        } else {

            regions.clear();
            Region select = new Region();
            select.setName(getString(R.string.txt_region));
            select.setId(-1);

            regions.add(select);
            regionListAdapter.notifyDataSetChanged();

            spinnerRegion.setSelection(0);
            selectedRegion = regions.get(0);
            validateForm();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    private void validateForm() {

        Log.i(TAG, "validateForm+");

        String firstname = editFirstName.getText().toString();
        String lastname = editLastName.getText().toString();
        String address1 = editAddress1.getText().toString();
        String postcode = editPostCode.getText().toString();
        String city = editCity.getText().toString();
        String phone = editPhone.getText().toString();

        boolean countryIsValid = false;
        boolean regionIsValid = false;

        if (selectedCountry.getId() > -1) {
            countryIsValid = true;
        }

        if (regions.size() > 1) {
            if (selectedRegion.getId() > -1) {
                regionIsValid = true;
            }
        } else {
            regionIsValid = true;
        }

        Log.i(TAG, "validateForm validRegion = " + regionIsValid);
        Log.i(TAG, "validateForm validCountry = " + countryIsValid);

        if (firstname.isEmpty() || lastname.isEmpty() || address1.isEmpty() || postcode.isEmpty()
                || city.isEmpty() || phone.isEmpty() || !countryIsValid || !regionIsValid) {
            btnSave.setEnabled(false);
        } else {
            btnSave.setEnabled(true);
        }
    }

    /**
     * Resets the address part of the form for a fresh search: the address lines, city and postcode
     * are emptied and the region goes back to the placeholder. Each setText also fires
     * onTextChanged, which revalidates; the button is then disabled explicitly as the last step.
     */
    private void clearForm() {
        Log.i(TAG, "clearForm+");

        ivClose.setVisibility(View.INVISIBLE);
        ivCurrentLocation.setVisibility(View.VISIBLE);

        editAddress1.setText("");
        editAddress2.setText("");
        editCity.setText("");
        editPostCode.setText("");

        spinnerRegion.setSelection(0);
        selectedRegion = regions.get(0);
        // Focusing the emptied first line makes it the target for the next autocomplete query.
        editAddress1.setEnabled(true);

        editAddress1.requestFocus();

        btnSave.setEnabled(false);
    }

    /**
     * Any change in the seven fields first revalidates the form. Autocomplete runs only when the
     * selected country is real and the first address line is non-empty and has focus, so text set
     * from code while another field has focus does not start a query. Each query gets a new
     * session token, is limited to the country's two-letter code and to address results, and
     * replaces the whole predictions list.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        validateForm();

        DeliveryCountry country = (DeliveryCountry) spinnerCountry.getSelectedItem();

        Log.i(TAG, "onTextChanged: county.id = " + country.getId());
        if (country.getId() > -1) {
            if (editAddress1.getText().length() > 0) {
                if (editAddress1.hasFocus()) {
                    ivClose.setVisibility(View.VISIBLE);
                    ivCurrentLocation.setVisibility(View.INVISIBLE);
                    // Use the builder to create a FindAutocompletePredictionsRequest.
                    // Create a new programmatic Place Autocomplete Session token.
                    AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
                    FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                                    .setCountries(country.getIsoCode2())
                                    .setTypeFilter(TypeFilter.ADDRESS)
                                    .setSessionToken(token)
                                    .setQuery(s.toString())
                                    .build();

                    placesClient.findAutocompletePredictions(request).addOnSuccessListener((response) -> {
                        predictions.clear();
                        for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                            Log.i(TAG, "onSuccess: prediction = " + prediction.getFullText(null));
                            AddressPrediction addressPrediction = new AddressPrediction();
                            addressPrediction.setName(prediction.getFullText(null).toString());
                            addressPrediction.setPlaceId(prediction.getPlaceId());
                            predictions.add(addressPrediction);
                        }

                        Log.i(TAG, "onSuccess: predictions.size = " + predictions.size());
                        // An empty result closes the popup; otherwise the popup is resized to the
                        // field's measured width before being shown the first time.
                        if (predictions.isEmpty()) {
                            popupWindow.dismiss();
                        } else {
                            predictionsAdapter.notifyDataSetChanged();
                            if (!popupWindow.isShowing()) {
                                popupWindow.setWidth(editAddress1.getMeasuredWidth());
                                popupWindow.show();
                            }
                        }
                    }).addOnFailureListener((exception) -> {
                        if (exception instanceof ApiException) {
                            ApiException apiException = (ApiException) exception;
                            Log.e(TAG, "Place not found: " + apiException.getStatusCode());
                        }
                    });
                } else {
                    popupWindow.dismiss();
                }
            } else {
                // An empty first line restores the current-location icon and closes any open
                // suggestions.
                ivClose.setVisibility(View.INVISIBLE);
                ivCurrentLocation.setVisibility(View.VISIBLE);
                popupWindow.dismiss();
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Collects the form and sends it for the current user; with no user nothing is sent. A
     * non-empty phone gets the prefix label in front, so "7700 900123" with label "+44" is saved
     * as "+44 7700 900123", the form that loadEditForm splits apart again. A successful reply sets
     * RESULT_OK and closes the screen; an unsuccessful reply or a failure only hides the progress
     * dialog and leaves the form open.
     */
    public void saveAddress() {

        Log.i(TAG, "saveAddress action = " + action);

        String firstname = editFirstName.getText().toString();
        String lastname = editLastName.getText().toString();

        String address1 = editAddress1.getText().toString();
        String address2 = editAddress2.getText().toString();

        String city = editCity.getText().toString();
        String postcode = editPostCode.getText().toString();
        DeliveryCountry deliveryCountry = (DeliveryCountry) spinnerCountry.getSelectedItem();
        Log.i(TAG, "saveAddress: deliveryCountry = " + deliveryCountry);
        Log.i(TAG, "saveAddress: Region = " + selectedRegion);

        String phone = editPhone.getText().toString();
        if (!phone.trim().isEmpty()) {
            phone = txtCountryCode.getText() + " " + phone;
        }

        User user = OpenCartManager.getCurrentUser(AddNewAddressActivity.this);

        if (user != null) {

            showProgressDialog();

            Callback<GetAddressResponse> responseCallback = new Callback<GetAddressResponse>() {
                @Override
                public void onResponse(Call<GetAddressResponse> call, Response<GetAddressResponse> response) {
                    Log.i(TAG, "saveAddress:onResponse: " + response);

                    hideProgressDialog();

                    if (response.isSuccessful()) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }

                @Override
                public void onFailure(Call<GetAddressResponse> call, Throwable t) {
                    Log.i(TAG, "saveAddress:onFailure: " + t.getMessage());
                    hideProgressDialog();
                }
            };

            // Both modes choose between a call with a region id and one without, using the same
            // regions.size() > 1 rule that validateForm applies.
            if (action == ACTION_NEW) {
                if (regions.size() > 1) {
                    OpenCartManagerV2.getInstance().getOpenCartInterface().addNewAddress(
                            "YOUR_API_KEY", user.getEmail(), firstname, lastname, "",
                            address1, address2, postcode, city,
                            deliveryCountry.getId(), selectedRegion.getId(), phone
                    ).enqueue(responseCallback);
                } else {
                    OpenCartManagerV2.getInstance().getOpenCartInterface().addNewAddressWithoutRegion(
                            "YOUR_API_KEY", user.getEmail(), firstname, lastname, "",
                            address1, address2, postcode, city,
                            deliveryCountry.getId(), phone
                    ).enqueue(responseCallback);
                }
            } else {

                // Editing sends the stored address id first, so the existing record is updated
                // rather than a new one created.
                if (regions.size() > 1) {
                    OpenCartManagerV2.getInstance().getOpenCartInterface().editAddress(
                            address.getId(), "YOUR_API_KEY", user.getEmail(), firstname, lastname, "",
                            address1, address2, postcode, city,
                            deliveryCountry.getId(), selectedRegion.getId(), phone
                    ).enqueue(responseCallback);
                } else {
                    OpenCartManagerV2.getInstance().getOpenCartInterface().editAddressWithoutRegion(
                            address.getId(), "YOUR_API_KEY", user.getEmail(), firstname, lastname, "",
                            address1, address2, postcode, city,
                            deliveryCountry.getId(), phone
                    ).enqueue(responseCallback);
                }
            }
        }
    }

    /**
     * Handles the reply to the location request made from the current-location icon; only request
     * code 1000 is handled, and the lookup runs only if the first permission returned is fine
     * location and it was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.i(TAG, "onRequestPermissionsResult: requestCode = " + requestCode);
        Log.i(TAG, "onRequestPermissionsResult: permissions = " + Arrays.toString(permissions));
        Log.i(TAG, "onRequestPermissionsResult: grantResults = " + Arrays.toString(grantResults));

        if (requestCode == 1000) {

            // the arrays are empty when the permission request was cancelled
            if (permissions.length > 0 && grantResults.length > 0
                    && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "onRequestPermissionsResult: permissions granted!");
                findCurrentPlace();
            } else {
                Log.i(TAG, "onRequestPermissionsResult: permissions denied!");
            }
        }
    }

    /**
     * Looks up places near the device and offers them in the prediction popup; a progress dialog
     * covers the call and is hidden on completion whether it succeeded or failed. At most five
     * places are kept, the loop stopping once the list holds five, each shown as "name, address".
     * Tapping one goes through the same detail fetch and fillTheForm path as a typed suggestion.
     */
    private void findCurrentPlace() {
        Log.i(TAG, "findCurrentPlace+");
        showProgressDialog();
        // Use fields to define the data types to return.
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);

        // Use the builder to create a FindCurrentPlaceRequest.
        FindCurrentPlaceRequest request = FindCurrentPlaceRequest.newInstance(placeFields);

        // Call findCurrentPlace and handle the response.
        placesClient.findCurrentPlace(request).addOnCompleteListener(new OnCompleteListener<FindCurrentPlaceResponse>() {
            @Override
            public void onComplete(@NonNull Task<FindCurrentPlaceResponse> task) {

                hideProgressDialog();

                if (task.isSuccessful()) {
                    FindCurrentPlaceResponse response = task.getResult();
                    if (response != null) {
                        Log.i(TAG, "findCurrentPlace:onComplete: size = " + response.getPlaceLikelihoods().size());
                        for (PlaceLikelihood placeLikelihood : response.getPlaceLikelihoods()) {
                            Log.i(TAG, "findCurrentPlace:onComplete: name = " + placeLikelihood.getPlace().getName() +
                                    "\t address = " + placeLikelihood.getPlace().getAddress() + "\t likelihood = " + placeLikelihood.getLikelihood());
                        }
                        // Replaces any earlier autocomplete results, since both sources share one
                        // list and one adapter.
                        predictions.clear();
                        for (int i = 0; i < response.getPlaceLikelihoods().size(); i++) {

                            if (predictions.size() == 5) {
                                break;
                            }

                            Place place = response.getPlaceLikelihoods().get(i).getPlace();

                            StringBuilder builder = new StringBuilder();
                            builder.append(place.getName());
                            builder.append(", ");
                            builder.append(place.getAddress());

                            AddressPrediction prediction = new AddressPrediction();
                            prediction.setName(builder.toString());
                            prediction.setPlaceId(place.getId());
                            predictions.add(prediction);
                        }

                        if (predictions.isEmpty()) {
                            popupWindow.dismiss();
                        } else {
                            predictionsAdapter.notifyDataSetChanged();
                            if (!popupWindow.isShowing()) {
                                popupWindow.setWidth(editAddress1.getMeasuredWidth());
                                popupWindow.show();
                            }
                        }
                    }
                } else {
                    Exception exception = task.getException();
                    if (exception instanceof ApiException) {
                        ApiException apiException = (ApiException) exception;
                        Log.e(TAG, "findCurrentPlace: Place not found: " + exception.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Builds the dialog once as indeterminate and not cancelable, so the user cannot dismiss it
     * while a request is running; later calls reuse it.
     */
    public void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Please wait...");
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setIndeterminate(true);
        }
        mProgressDialog.show();
    }

    /**
     * Does nothing if the dialog was never created or is already hidden, so every completion path
     * can call it without checking first.
     */
    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }
}

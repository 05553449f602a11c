/*
 * Shows a form for adding or editing a delivery address for the host AccountActivityV2, loads the
 * regions of the chosen country from a remote API, suggests line-1 addresses through the Places
 * SDK, and sends the result to add or edit endpoints. onCreateView binds the views, restores
 * regions and the selected country and region from JSON in the saved state, and wires the
 * listeners; onViewCreated then runs loadData after a 500 ms delay. loadData fills the country
 * spinner and requests regions; in edit mode it also calls loadEditForm, and the regions response
 * reveals the hidden form. Every text change and region pick runs validateForm, which decides
 * whether Save is enabled. The regions and predictions lists are shared with their adapters and
 * are changed in place, so the adapters must exist before any response calls notifyDataSetChanged.
 */
package ai.ixritra.aibooks.account.fragment;

import ai.ixritra.aibooks.account.AccountActivityV2;
import ai.ixritra.aibooks.account.adapter.AddressSearchListAdapter;
import ai.ixritra.aibooks.account.adapter.CountryCodeAdapter;
import ai.ixritra.aibooks.account.adapter.CountryListAdapter;
import ai.ixritra.aibooks.checkout.adapter.RegionListAdapter;
import ai.ixritra.aibooks.checkout.item.Address;
import ai.ixritra.aibooks.checkout.item.AddressPrediction;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.DeliveryCountry;
import ai.ixritra.aibooks.checkout.opencart.item.Region;
import ai.ixritra.aibooks.checkout.opencart.request.GetRegionsRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetAddressResponse;
import ai.ixritra.aibooks.checkout.opencart.response.GetRegionsResponse;
import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.util.EncryptionUtils;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.ixritra.aibooks.util.ToastUtils;
import ai.dalridex.ixritra.opencart.OpenCartManager;
import ai.dalridex.ixritra.opencart.item.User;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;

/**
 * One instance is the TextWatcher for all seven edit texts. Only onTextChanged does work, so any
 * keystroke in any field revalidates the form.
 */
public class AddNewAddressFragment extends Fragment implements TextWatcher {

    private static final String TAG = "AddNewAddressFragment";

    /**
     * Backing list of the country spinner, so its indices are spinner positions. It holds an
     * optional placeholder with id -1 at index 0, then every country of the activity.
     */
    private List<DeliveryCountry> deliveryCountries = new ArrayList<>();
    /**
     * Backing list of regionListAdapter, cleared and refilled in place. After any load, index 0 is
     * a placeholder with id -1, so a size of 1 means the country has no regions.
     */
    private List<Region> regions = new ArrayList<>();
    /**
     * Backing list of predictionsAdapter and of the line-1 popup. It is filled either by
     * autocomplete results plus a trailing logo row or by up to five nearby places.
     */
    private List<AddressPrediction> predictions = new ArrayList<>();

    private AccountActivityV2 activity;
    private LinearLayout frmPhoneNumber, frmCountryCode;
    private ConstraintLayout frmAddressForm;
    private TextView btnSave, txtCountryCode;
    private ImageView ivClose, ivCurrentLocation, imgFlag;
    private EditText editFirstName, editLastName, editAddress1,
            editAddress2, editCity, editPostCode, editPhone;
    /**
     * Country the regions were last requested for. An id of -1 marks the placeholder entry.
     */
    private DeliveryCountry selectedCountry;
    /**
     * Region currently picked in the spinner. The placeholder at regions index 0 has id -1 and
     * counts as no choice.
     */
    private Region selectedRegion;
    private FrameLayout frmSpinnerRegion;
    private View frmAddAddress;
    private Spinner spinnerCountry, spinnerRegion;
    private ListPopupWindow popupWindow;
    /**
     * Time in milliseconds of the last toast shown by showToast. It starts at 0, so the first
     * toast always passes the throttle.
     */
    private long lastToastTime;
    private CountryListAdapter countryListAdapter;
    private RegionListAdapter regionListAdapter;

    private PlacesClient placesClient;
    /**
     * Created on the first autocomplete keystroke while null and reused by later prediction
     * requests and by fetchPlace. A successful fetch sets it back to null, so the next typing
     * starts a new session.
     */
    private AutocompleteSessionToken autocompleteSessionToken;
    private AddressSearchListAdapter predictionsAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Everything below except the return depends on the host activity being present. With no
        // activity, the inflated view is returned unwired.
        final View view = inflater.inflate(R.layout.fragment_account_add_new_address, container, false);

        activity = (AccountActivityV2) getActivity();

        if(activity != null) {

            // These three keys are written as JSON by onSaveInstanceState. The restored regions
            // list replaces the empty initial one before loadData builds regionListAdapter on it.
            if (savedInstanceState != null) {
                Gson gson = new Gson();
                String strRegions = savedInstanceState.getString("regions");
                String strSelectedCountry = savedInstanceState.getString("selectedCountry");
                String strSelectedRegion = savedInstanceState.getString("selectedRegion");
                regions = gson.fromJson(strRegions, new TypeToken<List<Region>>() {}.getType());
                selectedCountry = gson.fromJson(strSelectedCountry, DeliveryCountry.class);
                selectedRegion = gson.fromJson(strSelectedRegion, Region.class);
            }

            if(activity.isNewAddress()) {
                activity.getTxtTitle().setText(R.string.txt_add_a_new_address);
            } else {
                activity.getTxtTitle().setText(R.string.txt_edit_address);
            }

            frmAddressForm = view.findViewById(R.id.frm_address);
            // The form stays hidden until loadData shows it for a new address, or the regions
            // response shows it when editing.
            frmAddressForm.setVisibility(View.INVISIBLE);
            imgFlag = view.findViewById(R.id.img_flag);
            txtCountryCode = view.findViewById(R.id.txt_country_code);
            frmPhoneNumber = view.findViewById(R.id.frm_phone_number);
            frmCountryCode = view.findViewById(R.id.frm_country_code);
            editFirstName = view.findViewById(R.id.edit_first_name);
            editLastName = view.findViewById(R.id.edit_last_name);
            editAddress1 = view.findViewById(R.id.edit_address_1);
            editAddress2 = view.findViewById(R.id.edit_address_2);
            editCity = view.findViewById(R.id.edit_city);
            editPostCode = view.findViewById(R.id.edit_postcode);
            editPhone = view.findViewById(R.id.edit_phone);
            // Must run after the edit texts are bound, because it rewrites their existing hints.
            markRequiredFields();
            spinnerCountry = view.findViewById(R.id.spinner_country);
            spinnerRegion = view.findViewById(R.id.spinner_region);
            frmSpinnerRegion = view.findViewById(R.id.frm_spinner_region);
            frmAddAddress = view.findViewById(R.id.frm_add_address);
            // Must run after frmAddAddress and both spinners are bound, because it attaches touch
            // listeners to them.
            dismissKeyboardOnTouch();
            ivClose = view.findViewById(R.id.iv_close);
            ivCurrentLocation = view.findViewById(R.id.iv_current_location);
            btnSave = view.findViewById(R.id.btn_save);
            // Save starts disabled, and only validateForm enables it.
            btnSave.setEnabled(false);
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "onClick: Save");
                    checkAndSaveAddress();
                }
            });

            // The phone-code row stays hidden until a country pick or a stored phone code fills
            // its label.
            frmCountryCode.setVisibility(View.INVISIBLE);
            frmCountryCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Positions in this popup index activity.getCountries() directly, with no
                    // placeholder offset. A pick changes only the code label and flag;
                    // selectedCountry and the regions stay as they are.
                    final ListPopupWindow popupWindow = new ListPopupWindow(activity);
                    popupWindow.setAnchorView(frmPhoneNumber);
                    popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            Log.i(TAG, "onItemClick: position = " + position);

                            DeliveryCountry country = activity.getCountries().get(position);
                            txtCountryCode.setText(country.getPhoneCode());
                            Glide.with(imgFlag)
                                    .load(country.getIcon())
                                    .placeholder(country.getIconResId())
                                    .centerCrop()
                                    .into(imgFlag);

                            popupWindow.dismiss();
                        }
                    });
                    popupWindow.setAdapter(new CountryCodeAdapter(activity, activity.getCountries()));
                    popupWindow.show();
                }
            });


            editFirstName.addTextChangedListener(this);
            editLastName.addTextChangedListener(this);
            editAddress1.addTextChangedListener(this);
            editAddress2.addTextChangedListener(this);
            editCity.addTextChangedListener(this);
            editPostCode.addTextChangedListener(this);
            editPhone.addTextChangedListener(this);

            // Places must be initialized before createClient. The key is produced at runtime by
            // EncryptionUtils.decryptKey.
            Places.initialize(activity, EncryptionUtils.decryptKey("BbnVvUJawNclWRVcB3nFEAJu5k7Ke4xJav7WgTKdZKxAzDXakRbMXgn8CB6pVBYD"));
            placesClient = Places.createClient(activity);
            predictionsAdapter = new AddressSearchListAdapter(activity, predictions);
            ivClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "onClick: clear");
                    clearForm();
                }
            });

            ivCurrentLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.i(TAG, "onClick: current location");

                    // If the permission is already granted, the lookup runs at once. Otherwise the
                    // result arrives in onRequestPermissionsResult under request code 1000.
                    int permission = ContextCompat.checkSelfPermission(activity, ACCESS_FINE_LOCATION);

                    if(permission == PackageManager.PERMISSION_GRANTED) {
                        Log.i(TAG, "onClick: permissions granted");
                        findCurrentPlace();
                    } else {
                        Log.i(TAG, "onClick: No permissions");
                        requestPermissions(new String[] {ACCESS_FINE_LOCATION}, 1000);
                    }
                }
            });

            // Backed by predictionsAdapter, so a notifyDataSetChanged after the predictions list
            // changes refreshes the open popup.
            popupWindow = new ListPopupWindow(activity);
            popupWindow.setAnchorView(editAddress1);
            popupWindow.setAdapter(predictionsAdapter);
            popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    Log.i(TAG, "onItemClick: position = " + position);

                    // The position indexes the predictions list directly, including the logo row
                    // that autocomplete appends at the end.
                    AddressPrediction prediction = predictions.get(position);

                    // The trailing "powered by Google" row is not a selectable address
                    if(!prediction.isGoogleLogo()) {
                        Log.i(TAG, "onItemClick: placeId = " + prediction.getPlaceId());

                        Log.i(TAG, "onItemClick: name = " + prediction.getName());

                        ivClose.setVisibility(View.VISIBLE);
                        ivCurrentLocation.setVisibility(View.INVISIBLE);

                        popupWindow.dismiss();

                        // Only the formatted address and its components are requested; fillTheForm
                        // reads only the components.
                        List<com.google.android.libraries.places.api.model.Place.Field> neededData = Arrays.asList(
                                com.google.android.libraries.places.api.model.Place.Field.ADDRESS,
                                com.google.android.libraries.places.api.model.Place.Field.ADDRESS_COMPONENTS
                        );

                        // Reuses the token of the prediction requests. It is null when the list
                        // came from findCurrentPlace and nothing has been typed yet.
                        FetchPlaceRequest request = FetchPlaceRequest.builder(prediction.getPlaceId(), neededData)
                                .setSessionToken(autocompleteSessionToken)
                                .build();

                        Log.i(TAG, "onItemClick: fetchPlace sessionToken = " + request.getSessionToken());

                        placesClient.fetchPlace(request)
                                .addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
                                    @Override
                                    public void onSuccess(FetchPlaceResponse response) {
                                        // The fetch ends the autocomplete session
                                        autocompleteSessionToken = null;
                                        Place place = response.getPlace();
                                        Log.i(TAG, "fetchPlace: onSuccess: address = " + place.getAddress());
                                        fillTheForm(place);
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        if (e instanceof ApiException) {
                                            ApiException apiException = (ApiException) e;
                                            Log.e(TAG, "fetchPlace: onFailure: Place not found error = " + e.getMessage());
                                        }
                                    }
                                });

                        editAddress1.clearFocus();
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editAddress1.getWindowToken(), 0);
                    }
                }
            });
        }

        return view;
    }

    /**
     * One GestureDetector is fed by three touch listeners, and only a single tap does anything: it
     * hides the keyboard. Each listener returns false, so the container and both spinners still
     * handle the touch themselves, for example a spinner still opens.
     */
    private void dismissKeyboardOnTouch() {

        final GestureDetector gd = new GestureDetector(activity, new GestureDetector.OnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent event) {

                Log.i(TAG, "onSingleTapUp:");

                // getCurrentFocus is null when no view has focus, so there is then no keyboard
                // window to hide.
                if(activity.getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
                }

                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {

            }
        });

        frmAddAddress.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gd.onTouchEvent(motionEvent);
                return false;
            }
        });

        spinnerRegion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gd.onTouchEvent(motionEvent);
                return false;
            }
        });

        spinnerCountry.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gd.onTouchEvent(motionEvent);
                return false;
            }
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The callback is posted through btnSave's view queue and runs on the main thread half a
        // second later. loadData needs every view bound in onCreateView.
        btnSave.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Leaving the screen within the delay detaches the fragment first.
                if (!isAdded()) return;
                loadData();
            }
        }, 500);
    }

    /**
     * Fills the form from the activity's selected address when editing. The form stays invisible
     * until the regions response selects the stored state and hides the progress bar shown here; a
     * failed regions request hides the progress bar with an error and leaves the form hidden.
     */
    private void loadEditForm() {

        // The phone is split below with getPhone, so the stored address is expected to carry a
        // phone string.
        Address address = activity.getSelectedAddress();

        Log.i(TAG, "loadEditForm address = " + address);

        if(address != null) {

            activity.showProgressBar();

            editFirstName.setText(address.getFirstName());
            editLastName.setText(address.getLastName());
            editAddress1.setText(address.getLine1());
            editAddress2.setText(address.getLine2());
            editCity.setText(address.getCity());
            editPostCode.setText(address.getPostcode());

            // A probe holding only the address's country id is looked up with indexOf, so the
            // match depends on DeliveryCountry.equals. The index is into deliveryCountries and
            // therefore equals the spinner position, placeholder included.
            DeliveryCountry country = new DeliveryCountry();
            country.setId(address.getCountryId());
            int index = deliveryCountries.indexOf(country);

            Log.i(TAG, "loadEditForm: index = " + index);

            if (index > -1) {
                spinnerCountry.setSelection(index);

                country = deliveryCountries.get(index);

                selectedCountry = country;

                // The form becomes visible only from this request's response, which also selects
                // the stored state.
                getRegions(selectedCountry.getId());
            }

            // The stored phone is "<phone code> <number>"
            String phone = address.getPhone();
            // Example: "+44 123 456" splits into "+44", "123" and "456". The first part starts
            // with "+", so the code is "+44", and removing it and trimming leaves "123 456" for
            // the number field.
            String[] phoneSplit = phone.split(" ");

            if(phoneSplit.length == 0) {
                editPhone.setText(phone);
            } else if(phoneSplit[0].startsWith("+")) {
                String code = phoneSplit[0];
                String phoneNumber = phone.replace(code, "").trim();

                Log.i(TAG, "loadEditForm: phone code = " + code + " number = " + phoneNumber);

                // If the code is not in the activity's phone map, the code label shows the code
                // itself, so saving keeps it. The number is shown with the code stripped.
                if(activity.getPhoneCountryMap().containsKey(code)) {
                    // The map is keyed by the full code token, for example "+44", as it appears in
                    // the stored phone.
                    DeliveryCountry phoneCountry = activity.getPhoneCountryMap().get(code);
                    Log.i(TAG, "loadEditForm: phone country = " + phoneCountry);
                    if(phoneCountry != null) {
                        txtCountryCode.setText(phoneCountry.getPhoneCode());
                        Glide.with(imgFlag)
                                .load(phoneCountry.getIcon())
                                .placeholder(phoneCountry.getIconResId())
                                .centerCrop()
                                .into(imgFlag);
                        frmCountryCode.setVisibility(View.VISIBLE);
                    }
                } else {
                    txtCountryCode.setText(code);
                    frmCountryCode.setVisibility(View.VISIBLE);
                }

                editPhone.setText(phoneNumber);
            } else {
                editPhone.setText(phone);
            }

            ivClose.setVisibility(View.VISIBLE);
            ivCurrentLocation.setVisibility(View.INVISIBLE);
        }
    }

    private void fillTheForm(Place place) {

        String houseNo = "";
        String streetName = "";
        String line2 = "";
        String postcode = "";
        String townCity = "";
        String county = "";

        // This local value shadows the field and reads the country currently shown in the spinner.
        DeliveryCountry selectedCountry = (DeliveryCountry) spinnerCountry.getSelectedItem();

        // Built only for the log line below. Each component adds its first type and its name.
        StringBuilder components = new StringBuilder();
        if(place.getAddressComponents() != null) {
            for(AddressComponent component:place.getAddressComponents().asList()) {
                components.append("\n");
                components.append(component.getTypes().get(0));
                components.append("\t");
                components.append(component.getName());

                if(component.getTypes().contains("street_number")) {
                    houseNo = component.getName();
                }

                if(component.getTypes().contains("route")) {
                    streetName = component.getName();
                }

                if(component.getTypes().contains("neighborhood")) {
                    line2 = component.getName();
                }

                if(component.getTypes().contains("sublocality_level_1")) {
                    line2 = component.getName();
                }

                if(component.getTypes().contains("postal_town")) {
                    townCity = component.getName();
                }

                if(component.getTypes().contains("locality")) {
                    townCity = component.getName();
                }

                if(component.getTypes().contains("postal_code")) {
                    postcode = component.getName();
                }

                if(selectedCountry != null) {
                    // UK counties are level 2 areas; elsewhere the region is level 1
                    if(selectedCountry.getIsoCode2().equals("GB")) {
                        if(component.getTypes().contains("administrative_area_level_2")) {
                            county = component.getName();
                        }
                    } else {
                        if(component.getTypes().contains("administrative_area_level_1")) {
                            county = component.getName();
                        }

                        // Irish level-1 names are stripped of the prefix, so "County Cork" becomes
                        // "Cork" before the region lookup by name.
                        if(selectedCountry.getIsoCode2().equals("IE")) {
                            if(county.startsWith("County ")) {
                                county = county.replace("County ", "");
                            }
                        }
                    }
                }
            }
        }

        Log.i(TAG, "fillTheForm: components = " + components);

        // Example: street_number "12" and route "High Street" give "12 High Street". With no
        // street number the result starts with a space: " High Street".
        String address1 = houseNo + " " + streetName;

        editAddress1.setText(address1);
        editAddress2.setText(line2);
        editPostCode.setText(postcode);
        editCity.setText(townCity);

        // A probe with only the name set is found through Region.equals. The county string must
        // match a region name exactly, after the Irish prefix stripping above.
        Region region = new Region();
        region.setName(county);

        int index = regions.indexOf(region);

        Log.i(TAG, "fillTheForm: region index = " + index);

        if(index >= 0) {
            spinnerRegion.setSelection(index);
            selectedRegion = regions.get(index);
        } else {
            // When there is no match, the spinner falls back to the placeholder. If the country
            // has real regions this keeps Save disabled until the user picks one.
            spinnerRegion.setSelection(0);
            selectedRegion = regions.get(0);
        }
    }

    /**
     * Builds the country list, attaches both adapters, and requests regions for the first spinner
     * entry. It then either shows the empty form with a country listener for a new address, or
     * fills the edit form.
     */
    private void loadData() {

        Log.i(TAG, "loadData: newAddress = " + activity.isNewAddress());

        deliveryCountries.clear();

        // The placeholder is added only when there are several countries. Example: 3 countries
        // give 4 entries and the spinner starts on the placeholder (id -1), so getRegions takes
        // its local branch. With 1 country, that country is selected at once and its regions are
        // requested.
        if(activity.getCountries().size() > 1) {
            DeliveryCountry selectCountry = new DeliveryCountry();
            selectCountry.setName(getString(R.string.txt_country));
            selectCountry.setIsoCode2("N/A");
            selectCountry.setId(-1);
            deliveryCountries.add(selectCountry);
        }

        deliveryCountries.addAll(activity.getCountries());
        countryListAdapter = new CountryListAdapter(activity, deliveryCountries);
        spinnerCountry.setAdapter(countryListAdapter);
        countryListAdapter.notifyDataSetChanged();

        // regionListAdapter must exist before getRegions runs, because both its local branch and
        // its response call notifyDataSetChanged on it.
        regionListAdapter = new RegionListAdapter(activity, regions);
        spinnerRegion.setAdapter(regionListAdapter);
        // In edit mode the country cannot be changed; the stored country is selected in
        // loadEditForm.
        spinnerCountry.setEnabled(activity.isNewAddress());
        regionListAdapter.notifyDataSetChanged();

        // Right after setAdapter the selected item is position 0, either the placeholder or the
        // only country.
        selectedCountry = (DeliveryCountry)spinnerCountry.getSelectedItem();
        getRegions(selectedCountry.getId());

        if(activity.isNewAddress()) {
            frmAddressForm.setVisibility(View.VISIBLE);
            // The listener is attached after selectedCountry is set. If the spinner reports its
            // first position, the equality check below avoids a second regions request and a form
            // clear.
            spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    Log.i(TAG, "onItemSelected: position = " + position + " country = " + deliveryCountries.get(position));
                    DeliveryCountry country = deliveryCountries.get(position);
                    // Only a real change of country reloads regions and clears the address parts.
                    // Names and phone are kept.
                    if(!selectedCountry.equals(country)) {
                        getRegions(country.getId());
                        clearForm();
                    }
                    selectedCountry = country;

                    // Position 0 is the placeholder when there are several countries, so the phone
                    // code then defaults to the first real country. With a single country,
                    // position 0 is that country, and the default branch shows the same data.
                    if(position > 0) {
                        txtCountryCode.setText(selectedCountry.getPhoneCode());
                        Glide.with(imgFlag)
                                .load(selectedCountry.getIcon())
                                .placeholder(selectedCountry.getIconResId())
                                .centerCrop()
                                .into(imgFlag);
                    } else {
                        DeliveryCountry defaultCountry = activity.getCountries().get(0);
                        txtCountryCode.setText(defaultCountry.getPhoneCode());
                        Glide.with(imgFlag)
                                .load(defaultCountry.getIcon())
                                .placeholder(defaultCountry.getIconResId())
                                .centerCrop()
                                .into(imgFlag);
                    }

                    frmCountryCode.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    Log.i(TAG, "onNothingSelected: ");
                }
            });
        } else {
            loadEditForm();
        }

        // Attached in both modes. In edit mode, the setSelection done by the regions response
        // arrives here, and that is what sets selectedRegion for the stored state.
        spinnerRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                Log.i(TAG, "onItemSelected: position = " + position + " country = " + regions.get(position));
                selectedRegion = regions.get(position);
                validateForm();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                Log.i(TAG, "onNothingSelected: ");
            }
        });
    }

    /**
     * Refills regions for a country id. For -1 (the placeholder country) no request is sent and
     * the list becomes just the placeholder. Otherwise the asynchronous response clears and
     * refills the same list object the adapter holds, then selects the stored or placeholder
     * entry.
     */
    private void getRegions(int countryId) {
        Log.i(TAG, "getRegions+");
        if (countryId > -1) {
            GetRegionsRequest request = new GetRegionsRequest();
            request.setKey("YOUR_API_KEY");
            request.setCountryId(countryId);
            // Sends only the language part of the default locale, for example "en".
            request.setLanguage(Locale.getDefault().getLanguage());

            Call<GetRegionsResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface().getRegions(request);
            call.enqueue(new Callback<GetRegionsResponse>() {
                @Override
                public void onResponse(Call<GetRegionsResponse> call, Response<GetRegionsResponse> response) {

                    Log.i(TAG, "getRegions:onResponse: " + response);

                    if (activity != null) {
                        if (response.isSuccessful()) {

                            GetRegionsResponse regionsResponse = response.body();

                            if (regionsResponse != null) {

                                List<Region> results = regionsResponse.getResults();

                                Log.i(TAG, "getRegions:onResponse: results.size = " + results.size());

                                regions.clear();

                                // With no results the region spinner is hidden, and regions then
                                // holds only the placeholder. validateForm then treats the region
                                // as valid, and saveAddress calls the without-region endpoints.
                                if(results.size()>0) {
                                    frmSpinnerRegion.setVisibility(View.VISIBLE);
                                } else {
                                    frmSpinnerRegion.setVisibility(View.GONE);
                                }

                                // Placeholder entry shown as the spinner's first item
                                Region r = new Region();
                                r.setName(activity.getString(R.string.txt_region));
                                r.setId(-1);
                                regions.add(r);

                                regions.addAll(results);
                                regionListAdapter.notifyDataSetChanged();

                                // Edit mode looks up the stored state by name. A match goes
                                // through the spinner listener, which sets selectedRegion and
                                // validates. A miss validates directly, leaving selectedRegion as
                                // it was.
                                if(!activity.isNewAddress()) {
                                    r = new Region();
                                    r.setName(activity.getSelectedAddress().getState());
                                    int index = regions.indexOf(r);

                                    Log.i(TAG, "getRegions:onResponse: index = " + index);

                                    if (index > -1) {
                                        spinnerRegion.setSelection(index);
                                    } else {
                                        validateForm();
                                    }

                                    // This is the point where the edit form first becomes visible.
                                    activity.hideProgressBar();
                                    frmAddressForm.setVisibility(View.VISIBLE);
                                } else {
                                    // New-address mode always resets to the placeholder after a
                                    // country change.
                                    spinnerRegion.setSelection(0);
                                    selectedRegion = regions.get(0);
                                    validateForm();
                                }
                            }
                        } else if (!activity.isNewAddress()) {
                            // An edit without its regions ends the progress bar with an error.
                            activity.hideProgressBar();
                            ToastUtils.showToast(activity, R.string.aib_home_error);
                        }
                    }
                }

                @Override
                public void onFailure(Call<GetRegionsResponse> call, Throwable t) {
                    Log.i(TAG, "getRegions:onFailure: error = " + t.getMessage());
                    // Only edit mode reports the failure. In new-address mode it is just logged,
                    // and regions keeps its previous content.
                    if (!activity.isNewAddress()) {
                        activity.hideProgressBar();
                        ToastUtils.showToast(activity, R.string.aib_home_error);
                    }
                }
            });
        } else {
            // Same placeholder-only state as a response with no results, but built at once and
            // without hiding the region frame.
            regions.clear();
            Region r = new Region();
            r.setName(getString(R.string.txt_region));
            r.setId(-1);
            regions.add(r);
            regionListAdapter.notifyDataSetChanged();
            spinnerRegion.setSelection(0);
            selectedRegion = regions.get(0);
            validateForm();
        }
    }

    private void validateForm() {
        Log.i(TAG, "validateForm+");

        String firstName = editFirstName.getText().toString();
        String lastName = editLastName.getText().toString();
        String line1 = editAddress1.getText().toString();
        String postcode = editPostCode.getText().toString();
        String city = editCity.getText().toString();
        String phone = editPhone.getText().toString();
        boolean validCountry = selectedCountry.getId() > -1;
        boolean validRegion;

        // A region counts as valid when the list holds only the placeholder (a country without
        // regions) or a non-placeholder entry is picked. Example: regions of size 5 with index 0
        // selected gives false.
        if(regions.size() <= 1 || selectedRegion.getId() > -1) {
            validRegion = true;
        } else {
            validRegion = false;
        }

        Log.i(TAG, "validateForm validRegion = " + validRegion);
        Log.i(TAG, "validateForm validCountry = " + validCountry);

        boolean validCharacters = true;
        EditText[] editTexts = new EditText[] {editFirstName, editLastName, editAddress1, editAddress2, editCity, editPostCode};

        for(EditText editText:editTexts) {
            String text = editText.getText().toString();
            if(text.contains(";") || text.contains("<") || text.contains(">") || text.contains("\\")) {
                editText.setTextColor(activity.getColor(R.color.colorDangerCTA));
                validCharacters = false;
                // Only the focused field can raise the message, and showToast limits it to one
                // every two seconds while the user keeps typing.
                if(editText.hasFocus()) {
                    showToast(activity, getString(R.string.txt_invalid_characters_message));
                }
            } else {
                editText.setTextColor(activity.getColor(R.color.colorBasePagePrimaryText));
            }
        }

        Log.i(TAG, "validateForm noSpecialCharacters = " + validCharacters);

        if(firstName.isEmpty() || lastName.isEmpty() || line1.isEmpty() || postcode.isEmpty() || city.isEmpty() || phone.isEmpty() || !validCountry || !validRegion || !validCharacters) {
            btnSave.setEnabled(false);
        } else {
            btnSave.setEnabled(true);
        }
    }

    /**
     * Shows at most one toast per 2000 ms. Example: a toast at 10000 sets lastToastTime; a call at
     * 11500 fails 10000 < 9500 and is dropped; a call at 12100 passes 10000 < 10100 and is shown.
     */
    public void showToast(@NonNull Context context, String message) {
        long currentTs = System.currentTimeMillis();
        if(lastToastTime < (currentTs - 2000)) {
            lastToastTime = currentTs;
            ToastUtils.showToast(context, message);
        }
    }

    private void clearForm() {
        Log.i(TAG, "clearForm+");
        ivClose.setVisibility(View.INVISIBLE);
        ivCurrentLocation.setVisibility(View.VISIBLE);
        editAddress1.setText("");
        editAddress2.setText("");
        editCity.setText("");
        editPostCode.setText("");
        spinnerRegion.setSelection(0);
        // regions always holds at least the placeholder once loadData has run, so index 0 exists.
        selectedRegion = regions.get(0);
        editAddress1.setEnabled(true);
        editAddress1.requestFocus();
        btnSave.setEnabled(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        validateForm();

        // Uses the spinner's current item rather than selectedCountry. The placeholder (id -1)
        // turns off autocomplete and the icon handling below.
        DeliveryCountry country = (DeliveryCountry) spinnerCountry.getSelectedItem();

        if(country!=null && country.getId() > -1) {

            Log.i(TAG, "onTextChanged: county.id = " + country.getId());

            if (editAddress1.getText().length() > 0) {

                if (editAddress1.hasFocus()) {
                    ivClose.setVisibility(View.VISIBLE);
                    ivCurrentLocation.setVisibility(View.INVISIBLE);

                    if (autocompleteSessionToken == null) {
                        autocompleteSessionToken = AutocompleteSessionToken.newInstance();
                    }

                    Log.i(TAG, "onTextChanged: autocomplete sessionToken = " + autocompleteSessionToken);

                    // Results are limited to addresses in the selected country's two-letter code,
                    // and s is sent as the query text.
                    FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                            .setCountries(country.getIsoCode2())
                            .setTypeFilter(TypeFilter.ADDRESS)
                            .setSessionToken(autocompleteSessionToken)
                            .setQuery(s.toString())
                            .build();

                    placesClient.findAutocompletePredictions(request)
                            .addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
                                @Override
                                public void onSuccess(FindAutocompletePredictionsResponse response) {

                                    // The list is replaced on each response. A slower, older
                                    // response can overwrite a newer one, because nothing orders
                                    // them.
                                    predictions.clear();
                                    List<AutocompletePrediction> autocompletePredictions = response.getAutocompletePredictions();
                                    for (AutocompletePrediction prediction : autocompletePredictions) {

                                        Log.i(TAG, "onSuccess: prediction = " + prediction.getFullText(null));

                                        AddressPrediction addressPrediction = new AddressPrediction();
                                        addressPrediction.setName(prediction.getFullText(null).toString());
                                        addressPrediction.setPlaceId(prediction.getPlaceId());
                                        predictions.add(addressPrediction);
                                    }

                                    Log.i(TAG, "onSuccess: predictions.size = " + predictions.size());

                                    // With results, a logo row is appended, so the popup shows
                                    // results plus one row. onItemClick ignores that row.
                                    if(predictions.isEmpty()) {
                                        popupWindow.dismiss();
                                    } else {
                                        AddressPrediction addressPrediction = new AddressPrediction();
                                        addressPrediction.setGoogleLogo(true);
                                        predictions.add(addressPrediction);
                                        predictionsAdapter.notifyDataSetChanged();
                                        if(!popupWindow.isShowing()) {
                                            popupWindow.setWidth(editAddress1.getMeasuredWidth());
                                            popupWindow.show();
                                        }
                                    }
                                }
                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    if (e instanceof ApiException) {
                                        ApiException apiException = (ApiException) e;
                                        Log.e(TAG, "Place not found: " + apiException.getStatusCode());
                                    }
                                }
                            });
                } else {
                    popupWindow.dismiss();
                }
            } else {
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
     * Collects the form, joins the phone code and number, and sends one of four requests: new or
     * edit, with or without a region. Both use a shared callback. It is reached through
     * checkAndSaveAddress after Save is enabled.
     */
    public void saveAddress() {

        Log.i(TAG, "saveAddress action = " + activity.isNewAddress());

        String firstName = editFirstName.getText().toString();
        String lastName = editLastName.getText().toString();
        String line1 = editAddress1.getText().toString();
        String line2 = editAddress2.getText().toString();
        String city = editCity.getText().toString();
        String postcode = editPostCode.getText().toString();
        DeliveryCountry deliveryCountry = (DeliveryCountry) spinnerCountry.getSelectedItem();

        Log.i(TAG, "saveAddress: deliveryCountry = " + deliveryCountry);
        Log.i(TAG, "saveAddress: Region = " + selectedRegion);

        String phone = editPhone.getText().toString();

        // Joined as code, space, number, which is the format loadEditForm splits. Example: label
        // "+353" and number "87 123" give "+353 87 123".
        if(!phone.trim().isEmpty()) {
            phone = txtCountryCode.getText() + " " + phone;
        }

        User user = OpenCartManager.getCurrentUser(activity);

        // With no signed-in user nothing is sent and no progress dialog appears.
        if (user != null) {

            activity.showProgressDialog();

            Callback<GetAddressResponse> callback = new Callback<GetAddressResponse>() {
                @Override
                public void onResponse(Call<GetAddressResponse> call, Response<GetAddressResponse> response) {

                    Log.i(TAG, "saveAddress:onResponse: " + response);

                    // The dialog is hidden on every response. Only a successful one clears the
                    // activity's address list and navigates back; an error status just leaves the
                    // form open.
                    activity.hideProgressDialog();

                    if (response.isSuccessful()) {
                        activity.getAddresses().clear();
                        activity.onBackPressed();
                    }
                }

                @Override
                public void onFailure(Call<GetAddressResponse> call, Throwable t) {
                    Log.i(TAG, "saveAddress:onFailure: " + t.getMessage());
                    activity.hideProgressDialog();
                }
            };

            // regions.size() > 1 means the country has real regions, so selectedRegion's id is
            // sent. Otherwise the without-region calls omit it.
            if (activity.isNewAddress()) {
                    if(regions.size()>1) {
                        Call<GetAddressResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface().addNewAddress("YOUR_API_KEY",
                                user.getEmail(),
                                firstName,
                                lastName,
                                "",
                                line1,
                                line2,
                                postcode,
                                city,
                                deliveryCountry.getId(),
                                selectedRegion.getId(),
                                phone);

                        call.enqueue(callback);
                    } else {
                        Call<GetAddressResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface().addNewAddressWithoutRegion("YOUR_API_KEY",
                                user.getEmail(),
                                firstName,
                                lastName,
                                "",
                                line1,
                                line2,
                                postcode,
                                city,
                                deliveryCountry.getId(),
                                phone);

                        call.enqueue(callback);
                    }
            } else {
                if(regions.size()>1) {
                    // Edits target the id of the address chosen in the activity; the country and
                    // region ids come from the current selections.
                    Call<GetAddressResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface().editAddress(activity.getSelectedAddress().getId(),
                            "YOUR_API_KEY",
                            user.getEmail(),
                            firstName,
                            lastName,
                            "",
                            line1,
                            line2,
                            postcode,
                            city,
                            deliveryCountry.getId(),
                            selectedRegion.getId(),
                            phone);
                    call.enqueue(callback);
                } else {
                    Call<GetAddressResponse> call = OpenCartManagerV2.getInstance().getOpenCartInterface().editAddressWithoutRegion(activity.getSelectedAddress().getId(),
                            "YOUR_API_KEY",
                            user.getEmail(),
                            firstName,
                            lastName,
                            "",
                            line1,
                            line2,
                            postcode,
                            city,
                            deliveryCountry.getId(),
                            phone);
                    call.enqueue(callback);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.i(TAG, "onRequestPermissionsResult: requestCode = " + requestCode);
        Log.i(TAG, "onRequestPermissionsResult: permissions = " + Arrays.toString(permissions));
        Log.i(TAG, "onRequestPermissionsResult: grantResults = " + Arrays.toString(grantResults));

        // 1000 is the request code used by the location icon's permission request. A denial is
        // only logged and shows nothing.
        if(requestCode == 1000) {
            // The arrays are empty when the permission request was interrupted
            if (permissions.length > 0 && grantResults.length > 0
                    && permissions[0].equals(ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "onRequestPermissionsResult: permissions granted!");
                findCurrentPlace();
            } else {
                Log.i(TAG, "onRequestPermissionsResult: permissions denied!");
            }
        }
    }

    /**
     * Needs ACCESS_FINE_LOCATION, which the callers check or request first. It turns up to five
     * nearby places into suggestions in the same popup, so picking one goes through the same
     * fetchPlace path as autocomplete. No logo row is added here.
     */
    private void findCurrentPlace() {

        Log.i(TAG, "findCurrentPlace+");

        activity.showProgressDialog();

        List<com.google.android.libraries.places.api.model.Place.Field> placeFields = Arrays.asList(
                com.google.android.libraries.places.api.model.Place.Field.ID,
                com.google.android.libraries.places.api.model.Place.Field.NAME,
                com.google.android.libraries.places.api.model.Place.Field.ADDRESS,
                com.google.android.libraries.places.api.model.Place.Field.LAT_LNG
        );

        FindCurrentPlaceRequest request = FindCurrentPlaceRequest.newInstance(placeFields);
        placesClient.findCurrentPlace(request)
                .addOnCompleteListener(new OnCompleteListener<FindCurrentPlaceResponse>() {
                    @Override
                    public void onComplete(@NonNull Task<FindCurrentPlaceResponse> task) {
                        // Hidden before the result is checked, so the dialog closes on success and
                        // on failure alike.
                        activity.hideProgressDialog();
                        if (task.isSuccessful()) {
                            FindCurrentPlaceResponse response = task.getResult();
                            if(response != null) {

                                Log.i(TAG, "findCurrentPlace:onComplete: size = " + response.getPlaceLikelihoods().size());

                                for(PlaceLikelihood likelihood:response.getPlaceLikelihoods()) {
                                    Log.i(TAG, "findCurrentPlace:onComplete: name = " + likelihood.getPlace().getName() + "\t address = " + likelihood.getPlace().getAddress() + "\t likelihood = " + likelihood.getLikelihood());
                                }

                                // Previous suggestions, including any logo row, are discarded
                                // before the nearby places are added.
                                predictions.clear();

                                // Show at most five nearby places
                                for (int i = 0; i < response.getPlaceLikelihoods().size(); i++) {
                                    if(predictions.size() == 5) {
                                        break;
                                    }
                                    Place place = response.getPlaceLikelihoods().get(i).getPlace();
                                    // Example: name "Corner Cafe" and address "1 Main St" give
                                    // "Corner Cafe, 1 Main St".
                                    String name = place.getName() + ", " + place.getAddress();

                                    AddressPrediction addressPrediction = new AddressPrediction();
                                    addressPrediction.setName(name);
                                    addressPrediction.setPlaceId(place.getId());
                                    predictions.add(addressPrediction);
                                }

                                if(predictions.isEmpty()) {
                                    popupWindow.dismiss();
                                } else {
                                    predictionsAdapter.notifyDataSetChanged();
                                    if(!popupWindow.isShowing()) {
                                        popupWindow.setWidth(editAddress1.getMeasuredWidth());
                                        popupWindow.show();
                                    }
                                }
                            }
                        } else {
                            Exception exception = task.getException();
                            if (exception instanceof ApiException) {
                                ApiException apiException = (ApiException) exception;
                                Log.e(TAG, "findCurrentPlace: Place not found: " + apiException.getMessage());
                            }
                        }
                    }
                });
    }

    private void markRequiredFields() {
        Log.i(TAG, "markRequiredFields:");
        EditText[] editTexts = new EditText[] {editFirstName, editLastName, editAddress1, editCity, editPostCode, editPhone};

        // Prefix each required hint with a red asterisk
        for(EditText editText:editTexts) {
            // Example: the hint "City" becomes "*City", and the span over index 0 to 1 colors only
            // the asterisk.
            String hint = String.format("%s%s", "*", editText.getHint());
            SpannableStringBuilder spannable = new SpannableStringBuilder(hint);
            spannable.setSpan(new ForegroundColorSpan(activity.getColor(R.color.colorDangerCTA)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            editText.setHint(spannable);
        }
    }

    /**
     * Only regions, the selected country and the selected region are saved. onCreateView reads
     * them back as JSON under the same three keys.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        Gson gson = new Gson();
        String strRegions = gson.toJson(regions);
        String strSelectedCountry = gson.toJson(selectedCountry);
        String strSelectedRegion = gson.toJson(selectedRegion);
        outState.putString("regions", strRegions);
        outState.putString("selectedCountry", strSelectedCountry);
        outState.putString("selectedRegion", strSelectedRegion);
    }

    /**
     * Returns false after closing an open suggestions popup, so that back press only dismisses the
     * popup; otherwise it returns true.
     */
    public boolean allowBackPressed() {
        if(popupWindow.isShowing()) {
            popupWindow.dismiss();
            return false;
        }
        return true;
    }

    /**
     * While offline, the dialog's OK calls this method again, so each OK either saves or shows a
     * new dialog.
     */
    private void checkAndSaveAddress() {
        Log.i(TAG, "checkAndSaveAddress:");
        if(NetworkUtils.isConnected(activity)) {
            saveAddress();
        } else {
            NoInternetDialog dialog = new NoInternetDialog(activity, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    checkAndSaveAddress();
                }
            });

            dialog.show();
        }
    }
}

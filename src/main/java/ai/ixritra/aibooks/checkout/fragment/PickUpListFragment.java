/*
 * Lets the user choose a pick-up store during checkout by finding stores near an address they type
 * or near the device's current location. Typing into the search field fetches address predictions
 * into a popup. Picking a prediction fetches that place's coordinates, and findCurrentPlace gets
 * coordinates from the most likely current place. Both paths end in getPickupLocations, which
 * replaces CheckoutActivity's pick-up list and refreshes the adapter. The store list and the
 * chosen store live in the activity rather than here. One autocomplete session token is shared by
 * the typing requests and the fetchPlace that follows them.
 */
package ai.ixritra.aibooks.checkout.fragment;

import ai.ixritra.aibooks.checkout.CheckoutActivity;
import ai.ixritra.aibooks.checkout.adapter.AddressSearchListAdapter;
import ai.ixritra.aibooks.checkout.adapter.PickUpListAdapter;
import ai.ixritra.aibooks.checkout.item.AddressPrediction;
import ai.ixritra.aibooks.checkout.opencart.OpenCartManagerV2;
import ai.ixritra.aibooks.checkout.opencart.item.Store;
import ai.ixritra.aibooks.checkout.opencart.request.GetNearestStoresRequest;
import ai.ixritra.aibooks.checkout.opencart.response.GetNearestStoresResponse;
import ai.ixritra.aibooks.dialog.NoInternetDialog;
import ai.ixritra.aibooks.util.EncryptionUtils;
import ai.ixritra.aibooks.util.NetworkUtils;
import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;
import ai.ixritra.aibooks.util.help.HelpJourneyItem;
import ai.ixritra.aibooks.util.help.HelpUtils;
import ai.ixritra.aibooks.view.SpotLightView;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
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
import com.puppibook.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as the TextWatcher for the search field. Every view field is assigned in onCreateView,
 * and the listeners that use them run only after that method has returned.
 */
public class PickUpListFragment extends Fragment implements TextWatcher {
    private static final String TAG = "PickUpListFragment";
    private RecyclerView recyclerView;
    private PickUpListAdapter pickUpListAdapter;
    private EditText editSearch;
    private ImageView ivClose;
    private ImageView ivCurrentLocation;
    private PlacesClient placesClient;
    /**
     * Stays null until the first keystroke of a focused search. It is set back to null after a
     * successful fetchPlace, so the next search starts a new session.
     */
    private AutocompleteSessionToken autocompleteSessionToken;
    /**
     * This exact list object is handed to predictionsAdapter. It is cleared and refilled in place
     * so the adapter always reads the current predictions, and popup click positions index into
     * it.
     */
    private List<AddressPrediction> predictions = new ArrayList<>();
    private AddressSearchListAdapter predictionsAdapter;
    private ListPopupWindow popupWindow;

    /**
     * Holds the shared checkout state: the pick-up list, the chosen store, the Next button and the
     * progress dialog.
     */
    private CheckoutActivity checkoutActivity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_pickup_list, container, false);

        // When the fragment is not attached to an activity, the bare layout is returned with no
        // adapter or listeners wired. The other fields then stay null.
        checkoutActivity = (CheckoutActivity) getActivity();

        if (checkoutActivity == null) {
            return view;
        }

        checkoutActivity.updateProgress(CheckoutActivity.PROGRESS_PICKUP_SEND);
        checkoutActivity.getBottomPanel().setVisibility(View.VISIBLE);
        checkoutActivity.getTxtPrice().setText("");
        checkoutActivity.getBtnNext().setText(R.string.txt_next);

        // Returning to this step with a store already chosen keeps Next usable. Without a chosen
        // store it stays disabled until a row is tapped.
        if (checkoutActivity.getSelectedPickUpLocation() == null) {
            checkoutActivity.getBtnNext().setEnabled(false);
        } else {
            checkoutActivity.getBtnNext().setEnabled(true);
        }

        pickUpListAdapter = new PickUpListAdapter(checkoutActivity);

        // The adapter is given the activity's own list. A later clear/addAll on that list,
        // followed by notifyDataSetChanged, is what updates the rows.
        pickUpListAdapter.setPickUpLocations(checkoutActivity.getPickUpLocations());
        pickUpListAdapter.setSelectedPickUpLocation(checkoutActivity.getSelectedPickUpLocation());

        pickUpListAdapter.setOnItemClickListener(new PickUpListAdapter.OnItemClickListener() {
            @Override
            public void onAddressClicked(int position) {
                Log.i(TAG, "onAddressClicked: position = " + position);
                // The position indexes the same activity list the adapter displays.
                Store store = checkoutActivity.getPickUpLocations().get(position);
                checkoutActivity.setSelectedPickUpLocation(store);
                checkoutActivity.getBtnNext().setEnabled(true);
                // Logs the shipping-info event with the "PIS" label and the current cart items
                // each time a store is tapped.
                UserDataAnalyticsUtilsV2.logAddShippingInfoEvent("PIS", checkoutActivity.getShoppingCartItems());
            }
        });

        recyclerView = view.findViewById(R.id.rv_address_list);
        recyclerView.setAdapter(pickUpListAdapter);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager addressListLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(addressListLayoutManager);
        pickUpListAdapter.notifyDataSetChanged();

        // Places must be initialized before createClient below can return a working client.
        Places.initialize(checkoutActivity, EncryptionUtils.decryptKey("BbnVvUJawNclWRVcB3nFEAJu5k7Ke4xJav7WgTKdZKxAzDXakRbMXgn8CB6pVBYD"));

        placesClient = Places.createClient(checkoutActivity);

        editSearch = view.findViewById(R.id.edit_search);
        // Every edit, including the programmatic setText calls in the click handlers, goes through
        // onTextChanged.
        editSearch.addTextChangedListener(this);

        predictionsAdapter = new AddressSearchListAdapter(checkoutActivity, predictions);

        popupWindow = new ListPopupWindow(checkoutActivity);
        popupWindow.setAnchorView(editSearch);
        popupWindow.setAdapter(predictionsAdapter);
        // When a prediction is chosen, its coordinates are looked up under the same session token,
        // and the nearby stores are then loaded from those coordinates.
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, "onItemClick: position = " + position);
                ivClose.setVisibility(View.VISIBLE);
                popupWindow.dismiss();
                AddressPrediction addressPrediction = predictions.get(position);
                Log.i(TAG, "onItemClick: placeId = " + addressPrediction.getPlaceId());

                // Only the name and coordinates are requested; the coordinates are the only part
                // passed on to getPickupLocations.
                List<Place.Field> placeFields = Arrays.asList(Place.Field.NAME, Place.Field.LAT_LNG);
                FetchPlaceRequest request = FetchPlaceRequest.builder(addressPrediction.getPlaceId(), placeFields)
                        .setSessionToken(autocompleteSessionToken)
                        .build();

                Log.i(TAG, "onItemClick: fetchPlace sessionToken = " + request.getSessionToken());
                // The dialog is hidden by the failure listener below or by getPickupLocations'
                // callbacks.
                checkoutActivity.showProgressDialog();
                placesClient.fetchPlace(request)
                        .addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
                            @Override
                            public void onSuccess(FetchPlaceResponse response) {
                                // Ends the autocomplete session, because fetchPlace closes it.
                                autocompleteSessionToken = null;
                                Place place = response.getPlace();
                                Log.i(TAG, "fetchPlace: onSuccess: place = " + place.getName() + " " + place.getLatLng());
                                if (place.getLatLng() != null) {
                                    getPickupLocations(place.getLatLng().latitude, place.getLatLng().longitude);
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        checkoutActivity.hideProgressDialog();
                        if (e instanceof ApiException) {
                            Log.e(TAG, "fetchPlace: onFailure: Place not found error = " + e.getMessage());
                        }
                    }
                });

                // Focus is cleared before setText, so onTextChanged takes its unfocused branch.
                // That branch shows the close icon and hides the current-location icon instead of
                // starting another autocomplete. Disabling the field locks the chosen address
                // until the close icon is tapped.
                editSearch.clearFocus();
                editSearch.setEnabled(false);
                editSearch.setText(addressPrediction.getName());
                InputMethodManager imm = (InputMethodManager) checkoutActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
            }
        });

        ivClose = view.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: clear");
                // Resets the step. The empty text makes onTextChanged hide this icon, show the
                // current-location icon and dismiss the popup. The chosen store and the activity's
                // list are cleared, and Next is disabled until a new store is tapped.
                ivClose.setVisibility(View.INVISIBLE);
                editSearch.setText("");
                editSearch.setEnabled(true);
                editSearch.requestFocus();
                checkoutActivity.getBtnNext().setEnabled(false);
                checkoutActivity.setSelectedPickUpLocation(null);
                checkoutActivity.getPickUpLocations().clear();
                pickUpListAdapter.notifyDataSetChanged();
                InputMethodManager imm = (InputMethodManager) checkoutActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editSearch, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        ivCurrentLocation = view.findViewById(R.id.iv_current_location);
        ivCurrentLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "onClick: current location");
                // With the permission already granted the lookup starts at once. Otherwise the
                // request code 1000 is matched in onRequestPermissionsResult, which starts the
                // same lookup on a grant.
                if (ContextCompat.checkSelfPermission(checkoutActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.i(TAG, "onClick: permissions granted");
                    checkAndFindCurrentPlace();
                } else {
                    Log.i(TAG, "onClick: No permissions");
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1000);
                }
            }
        });

        startHelp();

        return view;
    }

    /**
     * Asks the store service for the stores nearest the given coordinates. Both callbacks hide the
     * progress dialog shown by the caller. The list is replaced only on a successful response with
     * a non-null body, so an HTTP error or a network failure leaves the previous stores on screen.
     */
    private void getPickupLocations(double latitude, double longitude) {
        Log.i(TAG, "getPickupLocations: latitude = " + latitude + " longitude = " + longitude);

        GetNearestStoresRequest getNearestStoresRequest = new GetNearestStoresRequest();
        getNearestStoresRequest.setKey("YOUR_NEAREST_STORES_API_KEY");
        getNearestStoresRequest.setDistanceUnit("k");
        getNearestStoresRequest.setLatitudeFrom(latitude);
        getNearestStoresRequest.setLongitudeFrom(longitude);
        Call<GetNearestStoresResponse> getNearestStoresResponseCall = OpenCartManagerV2.getInstance().getOpenCartInterface().getNearestStores(getNearestStoresRequest);
        getNearestStoresResponseCall.enqueue(new Callback<GetNearestStoresResponse>() {

            @Override
            public void onResponse(Call<GetNearestStoresResponse> call, Response<GetNearestStoresResponse> response) {
                Log.i(TAG, "getPickupLocations: onResponse: " + response);
                checkoutActivity.hideProgressDialog();
                if (response.isSuccessful()) {
                    GetNearestStoresResponse getNearestStoresResponse = response.body();
                    if (getNearestStoresResponse != null) {
                        List<Store> stores = getNearestStoresResponse.getStores();
                        // Clearing before addAll replaces the old results instead of appending to
                        // them. The chosen store is not reset here.
                        checkoutActivity.getPickUpLocations().clear();
                        checkoutActivity.getPickUpLocations().addAll(stores);
                        pickUpListAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onFailure(Call<GetNearestStoresResponse> call, Throwable t) {
                Log.i(TAG, "getPickupLocations: onFailure: " + t.getMessage());
                checkoutActivity.hideProgressDialog();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult: requestCode = " + requestCode);
        Log.i(TAG, "onRequestPermissionsResult: permissions = " + Arrays.toString(permissions));
        Log.i(TAG, "onRequestPermissionsResult: grantResults = " + Arrays.toString(grantResults));
        // 1000 is the code passed to requestPermissions from the current-location click.
        if (requestCode == 1000) {
            // The arrays are empty when the permission request was interrupted
            if (permissions.length > 0 && grantResults.length > 0
                    && permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "onRequestPermissionsResult: permissions granted!");
                checkAndFindCurrentPlace();
            } else {
                Log.i(TAG, "onRequestPermissionsResult: permissions denied!");
            }
        }
    }

    private void checkAndFindCurrentPlace() {
        Log.i(TAG, "checkAndFindCurrentPlace:");

        // When offline, tapping OK in the dialog re-runs this check. The dialog keeps reappearing
        // until a connection is found or it is closed another way.
        if (NetworkUtils.isConnected(checkoutActivity)) {
            findCurrentPlace();
        } else {
            new NoInternetDialog(checkoutActivity, new NoInternetDialog.DialogListener() {
                @Override
                public void onOkClicked() {
                    checkAndFindCurrentPlace();
                }
            }).show();
        }
    }

    /**
     * Only the first place likelihood is used. The progress dialog is hidden here on failure or
     * when no coordinates are found, and otherwise by getPickupLocations.
     */
    private void findCurrentPlace() {
        Log.i(TAG, "findCurrentPlace+");
        checkoutActivity.showProgressDialog();

        // Use fields to define the data types to return.
        List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG);


        // Create a FindCurrentPlaceRequest for these fields.
        FindCurrentPlaceRequest request = FindCurrentPlaceRequest.newInstance(placeFields);

        placesClient.findCurrentPlace(request).addOnCompleteListener(new OnCompleteListener<FindCurrentPlaceResponse>() {
            @Override
            public void onComplete(@NonNull Task<FindCurrentPlaceResponse> task) {
                // A successful response that is null, has no likelihoods or has no coordinates
                // falls through to the hide call below.
                if (task.isSuccessful()) {
                    FindCurrentPlaceResponse response = task.getResult();
                    if (response != null) {
                        Log.i(TAG, "findCurrentPlace:onComplete: size = " + response.getPlaceLikelihoods().size());
                        for (PlaceLikelihood placeLikelihood : response.getPlaceLikelihoods()) {
                            Log.i(TAG, "findCurrentPlace:onComplete: name = " + placeLikelihood.getPlace().getName() + "\t address = " + placeLikelihood.getPlace().getAddress() + "\t likelihood = " + placeLikelihood.getLikelihood());
                        }

                        if (response.getPlaceLikelihoods().size() > 0) {
                            Place place = response.getPlaceLikelihoods().get(0).getPlace();
                            // The combined name and address is only logged; just the coordinates
                            // are used.
                            String address = place.getName() + ", " + place.getAddress();
                            Log.i(TAG, "findCurrentPlace:onComplete: address = " + address);
                            Log.i(TAG, "findCurrentPlace:onComplete: place = " + place.getLatLng());
                            if (place.getLatLng() != null) {
                                getPickupLocations(place.getLatLng().latitude, place.getLatLng().longitude);
                                // Returning skips the hide below, leaving the dialog for
                                // getPickupLocations to close.
                                return;
                            }
                        }
                    }
                    checkoutActivity.hideProgressDialog();
                } else {
                    checkoutActivity.hideProgressDialog();
                    Exception exception = task.getException();
                    if (exception instanceof ApiException) {
                        ApiException apiException = (ApiException) exception;
                        Log.e(TAG, "findCurrentPlace: Place not found: " + apiException.getMessage());
                    }
                }
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        Log.i(TAG, "onTextChanged: s = " + charSequence);
        // Three cases are handled. Non-empty text in a focused field asks for predictions.
        // Non-empty text in an unfocused field, set from a chosen prediction, swaps the icons and
        // closes the popup. Empty text restores the current-location icon and closes the popup.
        if (charSequence.length() > 0) {
            if (editSearch.hasFocus()) {
                // Created lazily, so every keystroke of one search shares a token until fetchPlace
                // clears it.
                if (autocompleteSessionToken == null) {
                    autocompleteSessionToken = AutocompleteSessionToken.newInstance();
                }
                Log.i(TAG, "onTextChanged: autocomplete sessionToken = " + autocompleteSessionToken);
                // Restricted to addresses, with the country filter "GB" and the shared session
                // token.
                FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                        .setCountries("GB")
                        .setTypeFilter(TypeFilter.ADDRESS)
                        .setSessionToken(autocompleteSessionToken)
                        .setQuery(charSequence.toString())
                        .build();
                placesClient.findAutocompletePredictions(request)
                        .addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
                            @Override
                            public void onSuccess(FindAutocompletePredictionsResponse response) {
                                // Each response rebuilds the whole list, so the popup shows only
                                // the latest response's predictions.
                                predictions.clear();
                                for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                                    Log.i(TAG, "onSuccess: prediction = " + prediction.getFullText(null));
                                    AddressPrediction addressPrediction = new AddressPrediction();
                                    // getFullText(null) returns the full text without any styling
                                    // spans.
                                    addressPrediction.setName(prediction.getFullText(null).toString());
                                    addressPrediction.setPlaceId(prediction.getPlaceId());
                                    predictions.add(addressPrediction);
                                }
                                Log.i(TAG, "onSuccess: predictions.size = " + predictions.size());

                                // An empty result closes the popup. Otherwise the width is matched
                                // to the search field's measured width just before the popup is
                                // first shown; an open popup only has its rows refreshed.
                                if (predictions.isEmpty()) {
                                    popupWindow.dismiss();
                                } else {
                                    predictionsAdapter.notifyDataSetChanged();
                                    if (!popupWindow.isShowing()) {
                                        int widthPx = editSearch.getMeasuredWidth();
                                        popupWindow.setWidth(widthPx);
                                        popupWindow.show();
                                    }
                                }

                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                if (exception instanceof ApiException) {
                                    ApiException apiException = (ApiException) exception;
                                    Log.e(TAG, "Place not found: " + apiException.getStatusCode());
                                }
                            }
                        });
            } else {
                ivClose.setVisibility(View.VISIBLE);
                ivCurrentLocation.setVisibility(View.INVISIBLE);
                popupWindow.dismiss();
            }
        } else {
            ivClose.setVisibility(View.INVISIBLE);
            ivCurrentLocation.setVisibility(View.VISIBLE);
            popupWindow.dismiss();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    /**
     * Returns false when the back press was used to close the predictions popup, and true when the
     * caller may go ahead with its normal back handling.
     */
    public boolean allowBackPressed() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Starts a one-step help journey that spotlights the search field. The spotlight view lives in
     * the activity's layout, and the journey is posted 500 ms later so it runs after the
     * fragment's view has been laid out.
     */
    private void startHelp() {

        SpotLightView spotLight;
        spotLight = checkoutActivity.findViewById(R.id.spotlight);
        spotLight.postDelayed(new Runnable() {
            @Override
            public void run() {
                List<HelpJourneyItem> helpJourneyItems = new ArrayList<>();
                helpJourneyItems.add(new HelpJourneyItem(editSearch, getString(R.string.txt_pick_up_search_message), "checkout_pick_up_search"));

                HelpUtils.startHelpJourney(checkoutActivity, helpJourneyItems, spotLight);

            }
        }, 500);
    }
}

package ai.dalridex.ixritra.utils.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.List;

/**
 * A class to find the user's last known location and a text address from the location
 */
public final class LocationRetriever {

    private static final String TAG = "LocationRetriever";

    private GoogleApiClient apiClient;
    private SharedPreferences prefs;
    private boolean isConnected;

    public LocationRetriever(final Context ctx) {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        apiClient = new GoogleApiClient.Builder(ctx)
                .addConnectionCallbacks(
                        new GoogleApiClient.ConnectionCallbacks() {
                            @Override public void onConnected(Bundle connectionHint) {
                                isConnected = true;
                            }

                            @Override public void onConnectionSuspended(int cause) {
                                isConnected = false;
                            }
                        }
                )
                .addOnConnectionFailedListener(
                        new GoogleApiClient.OnConnectionFailedListener() {
                            @Override public void onConnectionFailed(ConnectionResult result) {
                                isConnected = false;
                            }
                        }
                )
                .addApi(LocationServices.API)
                .build();
    }

    public void connect() {
        apiClient.connect();
    }

    public void disconnect() {
        apiClient.disconnect();
        isConnected = false;
    }

    public String getSavedHomeAddress() {
        return prefs.getString("home.location", null);
    }

    /**
     * Gets the last known location and stores it into SharedPreferences.
     *
     * @return the address of the current location (if available)
     */
    public String fetchCurrentLocationDetails() {
        // isConnected turns true only in the connection callbacks, so this returns an error until
        // connect() has completed. Failures come back as strings starting "ERROR: ", never as
        // exceptions, and callers must check that prefix.
        if (!isConnected) return errorMessage("Disconnected from Play Services");

        Location l;
        try {
            l = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            if (l == null) return errorMessage("Couldn't get last known location");
        } catch (SecurityException e) {
            e.printStackTrace();
            return "ERROR: " + e.getMessage();
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();

        // Doubles are narrowed to floats, which keeps about a metre or two of precision over these
        // ranges.
        float lat = (float) l.getLatitude();
        float lon = (float) l.getLongitude();
        // Coordinates are saved even when the address lookup fails. Only an address without the
        // "ERROR: " prefix replaces "home.location".
        String addr = getAddressFromCoordinates(l.getLatitude(), l.getLongitude());

        prefsEditor.putFloat("home.location.latitude", lat);
        prefsEditor.putFloat("home.location.longitude", lon);
        if (addr != null && !addr.startsWith("ERROR: "))
            prefsEditor.putString("home.location", addr);

        prefsEditor.apply();
        return addr;
    }

    /**
     * Stores the given home location info into SharedPreferences.
     *
     * @param address
     *         the formatted address
     * @param lat
     *         the latitude, a value from -90 to 90
     * @param lon
     *         the longitude, a value from -180 to 180
     */
    public void saveCurrentLocation(String address, float lat, float lon) {
        prefs.edit()
                .putString("home.location", address)
                .putFloat("home.location.latitude", lat)
                .putFloat("home.location.longitude", lon)
                .apply();
    }

    private String getAddressFromCoordinates(double lat, double lon) {
        if (!Geocoder.isPresent()) return errorMessage("Geocoder not present at the moment");

        List<Address> addresses;
        try {
            // getFromLocation blocks on network I/O, so this path should not run on the main
            // thread. At most one result is requested.
            addresses = new Geocoder(apiClient.getContext()).getFromLocation(lat, lon, 1);
            if (addresses == null || addresses.isEmpty())
                return errorMessage("No address found for current location");
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR: " + e.getMessage();
        }

        Address addr = addresses.get(0);
        // A negative index means the address has no lines.
        if (addr.getMaxAddressLineIndex() < 0) return errorMessage("No addresses found");

        String country = addr.getCountryName();
        if (country == null) return errorMessage("No country name found");

        // The result has the form "<first address line>, <country>".
        return addr.getAddressLine(0) + ", " + country;
    }

    private String errorMessage(String msg) {
        // The log label names fetchCurrentLocationDetails even when the error comes from the
        // geocoder step.
        Log.e(TAG, "fetchCurrentLocationDetails: " + msg);
        return "ERROR: " + msg;
    }

}

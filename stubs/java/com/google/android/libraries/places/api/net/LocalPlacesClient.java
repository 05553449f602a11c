// Stand-in for the Places SDK (not served): answers from a small local list of addresses.
// Autocomplete matches every word of the query against a place's name and address within the
// requested countries; current place ranks the list by distance from the device's last known
// location (list order when none is known).
package com.google.android.libraries.places.api.net;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the Places SDK, no service is called, and the requested place fields, type filter and
 * session token are ignored, so every Place comes back with all of its values.
 */
public class LocalPlacesClient implements PlacesClient {
    /** Status code of the Places SDK for "not found". */
    private static final int NOT_FOUND = 9013;

    private static final List<Place> PLACES = Arrays.asList(
            place("GB-1", "10 Downing Street", "10", "Downing Street", "Westminster", "London", "SW1A 2AA", "England", "GB", "United Kingdom", 51.5034, -0.1276),
            place("GB-2", "221B Baker Street", "221B", "Baker Street", "Marylebone", "London", "NW1 6XE", "England", "GB", "United Kingdom", 51.5238, -0.1586),
            place("GB-3", "1 Deansgate", "1", "Deansgate", "City Centre", "Manchester", "M3 1AZ", "England", "GB", "United Kingdom", 53.4838, -2.2451),
            place("GB-4", "5 Princes Street", "5", "Princes Street", "New Town", "Edinburgh", "EH2 2AN", "Scotland", "GB", "United Kingdom", 55.9533, -3.1883),
            place("IE-1", "1 Grafton Street", "1", "Grafton Street", "Dublin 2", "Dublin", "D02 VF25", "County Dublin", "IE", "Ireland", 53.3424, -6.2597),
            place("IE-2", "12 Patrick Street", "12", "Patrick Street", "Centre", "Cork", "T12 X2K3", "County Cork", "IE", "Ireland", 51.8985, -8.4731),
            place("US-1", "350 Fifth Avenue", "350", "Fifth Avenue", "Midtown", "New York", "10118", "New York", "US", "United States", 40.7484, -73.9857),
            place("US-2", "1 Market Street", "1", "Market Street", "Financial District", "San Francisco", "94105", "California", "US", "United States", 37.7941, -122.3951));

    private final Context context;

    public LocalPlacesClient(Context context) {
        this.context = context;
    }

    private static Place place(String id, String name, String number, String route, String neighborhood, String city,
                               String postalCode, String region, String countryCode, String country, double lat, double lng) {
        String address = number + " " + route + ", " + city + " " + postalCode + ", " + country;
        AddressComponents components = new AddressComponents(Arrays.asList(
                new AddressComponent(number, "street_number"),
                new AddressComponent(route, "route"),
                new AddressComponent(neighborhood, "neighborhood", "political"),
                new AddressComponent(city, "locality", "political"),
                new AddressComponent(postalCode, "postal_code"),
                new AddressComponent(region, "administrative_area_level_1", "political"),
                new AddressComponent(country, "country", "political")));
        return new Place(id, name, address, new LatLng(lat, lng), components);
    }

    private static String countryOf(Place place) {
        return place.getId().substring(0, 2);
    }

    /** Whether the requested country codes name the place's country; "UK" names GB, as callers send it. */
    private static boolean inCountries(List<String> countries, Place place) {
        String code = countryOf(place);
        return containsIgnoreCase(countries, code) || code.equals("GB") && containsIgnoreCase(countries, "UK");
    }

    @Override
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
        List<AutocompletePrediction> out = new ArrayList<>();
        String query = request.query == null ? "" : request.query.trim().toLowerCase(Locale.ROOT);
        if (!query.isEmpty()) {
            for (Place p : PLACES) {
                if (!request.countries.isEmpty() && !inCountries(request.countries, p)) {
                    continue;
                }
                String text = (p.getName() + " " + p.getAddress()).toLowerCase(Locale.ROOT);
                boolean all = true;
                // Every word must appear in the name plus the address. For example, "baker,
                // london" splits into "baker" and "london", which together match only GB-2,
                // whereas the SDK gets its predictions from the Places service.
                for (String word : query.split("[\\s,]+")) {
                    if (!word.isEmpty() && !text.contains(word)) {
                        all = false;
                        break;
                    }
                }
                if (all) {
                    out.add(new AutocompletePrediction(p.getId(), p.getAddress()));
                }
            }
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(out));
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        for (String s : list) {
            if (s != null && s.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        for (Place p : PLACES) {
            if (p.getId().equals(request.placeId)) {
                return Tasks.forResult(new FetchPlaceResponse(p));
            }
        }
        return Tasks.forException(new ApiException(new Status(NOT_FOUND, "NOT_FOUND: " + request.placeId)));
    }

    @Override
    public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
        final Location here = lastKnownLocation();
        List<Place> ranked = new ArrayList<>(PLACES);
        if (here != null) {
            Collections.sort(ranked, new Comparator<Place>() {
                @Override
                public int compare(Place a, Place b) {
                    return Float.compare(distance(here, a), distance(here, b));
                }
            });
        }
        List<PlaceLikelihood> out = new ArrayList<>();
        for (int i = 0; i < ranked.size(); i++) {
            // These likelihoods are set by rank, not estimated as in the SDK: 1/2 for the nearest
            // place, then 1/3, 1/4 and so on down to 1/9 for the eighth.
            out.add(new PlaceLikelihood(ranked.get(i), 1.0 / (i + 2)));
        }
        return Tasks.forResult(new FindCurrentPlaceResponse(out));
    }

    private static float distance(Location here, Place p) {
        float[] result = new float[1];
        Location.distanceBetween(here.getLatitude(), here.getLongitude(), p.getLatLng().latitude, p.getLatLng().longitude, result);
        return result[0];
    }

    private Location lastKnownLocation() {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return null;
            }
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null) {
                    return l;
                }
            }
        } catch (SecurityException ignored) {
            // No location permission: rank in list order.
        }
        return null;
    }
}

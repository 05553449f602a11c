// Stand-in for the Places SDK (com.google.android.libraries.places:places, not served). The
// client answers autocomplete, place details and current place from a small local list
// (LocalPlaces); no Places service is called.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.LocalPlacesClient;
import com.google.android.libraries.places.api.net.PlacesClient;

public class Places {
    private static boolean initialized;

    public static synchronized void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (!initialized) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new LocalPlacesClient(context.getApplicationContext());
    }
}

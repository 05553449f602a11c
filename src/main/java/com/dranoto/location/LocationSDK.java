package com.dranoto.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client of the location-name service, which names the place a list of coordinates lies in. The
 * system property puppibook.placenames.url sets its base URL.
 */
public class LocationSDK {
    private static LocationSDK instance;

    private final LocationService service;

    private LocationSDK() {
        service = new Retrofit.Builder()
                .baseUrl(System.getProperty("puppibook.placenames.url", "http://api.placenames.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(LocationService.class);
    }

    public static synchronized LocationSDK getInstance(Context context) {
        if (instance == null) {
            instance = new LocationSDK();
        }
        return instance;
    }

    /** Asks for the name of the places asynchronously; the answer goes to the callback. */
    public void getLocationName(List<LocationData> locations, Callback<LocationResponse> callback) {
        service.getLocationName("application/json", new LocationDataRequestBody(new ArrayList<>(locations)))
                .enqueue(callback);
    }
}

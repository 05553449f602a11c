/*
 * Starts a stub server and clears the LocationSDK singleton, so the next getInstance builds a
 * fresh instance while that server is running. It then asks for the name of the place around two
 * nearby points. The callback only records a response or a failure. The test pumps the main looper
 * until one of them arrives, then checks the title and subtitle of the returned LocationResponse.
 */
package com.dranoto.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import stubserver.StubServers;

/** The name of the place a collection's photos were taken, from the location-name service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocationSDKTest {

    @Test
    public void namesThePlaceThePhotosWereTakenIn() throws Exception {
        StubServers.start(0);
        // Resetting the static field by reflection keeps an instance cached by an earlier test
        // from being reused here.
        ReflectionHelpers.setStaticField(LocationSDK.class, "instance", null);
        List<LocationData> places = new ArrayList<>();
        // Each pair is latitude then longitude and becomes one LocationData.
        for (double[] point : new double[][]{{51.50, -0.12}, {51.52, -0.10}}) {
            LocationData data = new LocationData();
            data.setLat(point[0]);
            data.setLng(point[1]);
            places.add(data);
        }
        // The lists are final so the anonymous Callback can add to them; they are read only after
        // the wait loop below.
        final List<Response<LocationResponse>> responses = new ArrayList<>();
        final List<Throwable> failures = new ArrayList<>();
        LocationSDK.getInstance(RuntimeEnvironment.getApplication()).getLocationName(places, new Callback<LocationResponse>() {
            @Override
            public void onResponse(Call<LocationResponse> call, Response<LocationResponse> response) {
                responses.add(response);
            }

            @Override
            public void onFailure(Call<LocationResponse> call, Throwable t) {
                failures.add(t);
            }
        });
        // the caller's list may be cleared at once: the request keeps its own copy
        places.clear();
        // Polls at most 200 times, 25 ms apart (about 5 seconds), idling the main looper each time
        // so a callback posted to the main thread can run; the loop stops as soon as either list
        // has an entry.
        for (int i = 0; i < 200 && responses.isEmpty() && failures.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Any failure fails the test here, before the response body is read.
        assertEquals(0, failures.size());
        assertEquals("London", responses.get(0).body().getTitle());
        assertEquals("United Kingdom", responses.get(0).body().getSubtitle());
    }
}

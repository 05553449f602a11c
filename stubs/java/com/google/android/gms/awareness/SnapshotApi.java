// Stand-in for the Awareness API snapshots (play-services-awareness is not served); see Awareness.
package com.google.android.gms.awareness;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.awareness.snapshot.LocationResult;
import com.google.android.gms.awareness.snapshot.WeatherResult;
import com.google.android.gms.awareness.state.Weather;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.TimeUnit;

public class SnapshotApi {
    public PendingResult<LocationResult> getLocation(GoogleApiClient client) {
        Location found = null;
        try {
            LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getProviders(true)) {
                if (found == null) found = lm.getLastKnownLocation(provider);
            }
        } catch (RuntimeException ignored) {
            // no context, no permission: no location
        }
        final Location location = found;
        final Status status = new Status(location != null ? CommonStatusCodes.SUCCESS : CommonStatusCodes.ERROR);
        return new Immediate<LocationResult>(new LocationResult() {
            @Override public Status getStatus() { return status; }
            @Override public Location getLocation() { return location; }
        });
    }

    public PendingResult<WeatherResult> getWeather(GoogleApiClient client) {
        final Status status = new Status(CommonStatusCodes.API_NOT_CONNECTED, "No weather service on this machine");
        return new Immediate<WeatherResult>(new WeatherResult() {
            @Override public Status getStatus() { return status; }
            @Override public Weather getWeather() { return null; }
        });
    }

    private static final class Immediate<R extends Result> extends PendingResult<R> {
        private final R result;

        Immediate(R result) {
            this.result = result;
        }

        @Override public R await() { return result; }
        @Override public R await(long time, TimeUnit unit) { return result; }
        /**
         * cancel does nothing here and isCanceled always returns false; in Play services,
         * cancelling a pending result marks it cancelled and its callback is not called.
         */
        @Override public void cancel() { }
        @Override public boolean isCanceled() { return false; }

        @Override
        public void setResultCallback(final ResultCallback<? super R> callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}

/*
 * Records the current weather once per incoming intent, and skips the record when the newest
 * stored row is recent and close enough. It reads the last saved row, checks the fine location
 * permission, then asks the Awareness snapshot API for the location. Depending on how far the
 * location and request time are from that row, it either stops or asks for the weather and writes
 * a new row. Each outcome path ends by disconnecting the shared GoogleApiClient. Most paths also
 * send an ACTION_STATUS broadcast that carries one of the status codes below.
 */
package com.dranoto.weather;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.snapshot.LocationResult;
import com.google.android.gms.awareness.snapshot.WeatherResult;
import com.google.android.gms.awareness.state.Weather;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

public class WeatherService extends IntentService {

	/**
	 * Status broadcasts use this action with CATEGORY_DEFAULT, and the status code goes under
	 * ID_RESPONSE_EXTRA_STATUS; callers pass the request time under ID_REQUEST_EXTRA_TIMESTAMP.
	 */
	public static final String ACTION_STATUS = "com.dranoto.weatherservice.action.STATUS";
	public static final String ID_REQUEST_EXTRA_TIMESTAMP = "com.dranoto.weatherservice.id.TIMESTAMP";
	public static final String ID_RESPONSE_EXTRA_STATUS = "com.dranoto.weatherservice.id.STATUS";

	/**
	 * These codes are distinct ints that WeatherServiceResponseReceiver switches on, so a new code
	 * needs a matching case there.
	 */
	public static final int DB_UPDATE_SUCCESS = 0;
	public static final int CONNECTION_FAILED = 1;
	public static final int PERMISSIONS_NOT_GRANTED = 2;
	public static final int GET_LOCATION_FAILED = 3;
	public static final int GET_WEATHER_FAILED = 4;
	public static final int LOGGING_NOT_REQUIRED = 5;

	private static final String TAG = "WeatherService";

	public WeatherService() {
		super("WeatherService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// If the extra is missing, the timestamp is 0; this value is both stored in the new row
		// and compared against the last row's timestamp.
		final long timestamp = intent.getLongExtra(ID_REQUEST_EXTRA_TIMESTAMP, 0);
		Log.i(TAG, "::onHandleIntent::request timestamp::" + timestamp);
		// The failure listener only broadcasts CONNECTION_FAILED; it does not cancel the location
		// request issued below.
		final GoogleApiClient apiClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(
				Awareness.API).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
			@Override
			public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
				Log.e(TAG, "::onHandleIntent::Could not connect");
				Intent intent = new Intent();
				intent.setAction(ACTION_STATUS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(ID_RESPONSE_EXTRA_STATUS, CONNECTION_FAILED);
				sendBroadcast(intent);
			}
		}).build();
		apiClient.connect();

		// The last row is read up front so the location callback can use it; if nothing is stored
		// it is null, and the weather is then polled without a distance or time check.
		final WeatherDataSource dataSource = new WeatherDataSource(getApplicationContext());
		dataSource.open();
		final WeatherDBItem lastItem = dataSource.loadLastWeatherDBItem();
		dataSource.close();

		// The snapshot location and weather calls need fine location permission; without it the
		// client is disconnected and PERMISSIONS_NOT_GRANTED is broadcast.
		if (ContextCompat.checkSelfPermission(getApplicationContext(),
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Awareness.SnapshotApi.getLocation(apiClient).setResultCallback(
					new ResultCallback<LocationResult>() {
						@Override
						public void onResult(@NonNull LocationResult locationResult) {
							// On a failed location snapshot the client is disconnected before
							// GET_LOCATION_FAILED is sent, and the early return stops any weather
							// request.
							if (!locationResult.getStatus().isSuccess()) {
								Log.e(TAG, "::onHandleIntent::Could not get location");
								apiClient.disconnect();
								Intent intent = new Intent();
								intent.setAction(ACTION_STATUS);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra(ID_RESPONSE_EXTRA_STATUS, GET_LOCATION_FAILED);
								sendBroadcast(intent);
								return;
							}
							Location currentLocation = locationResult.getLocation();
							Log.i(TAG, "::onHandleIntent::Location::(" + currentLocation.getLatitude() + ", " +
									currentLocation.getLongitude() + ")");
							if (lastItem == null) {
								pollWeather(apiClient, timestamp, currentLocation);
							} else {
								// Logging is skipped only when both hold: at most 10800000 (three
								// hours if timestamps are in milliseconds) since the last row, and
								// at most 30000 metres away. For example, 2 hours and 10 km gives
								// LOGGING_NOT_REQUIRED, while 4 hours or 31 km polls the weather.
								if (((timestamp - lastItem.getTimestamp()) <= 10800000) &&
										!(WeatherUtil.getDistanceBetweenLocations(
												currentLocation.getLatitude(), currentLocation.getLongitude(),
												lastItem.getLatitude(), lastItem.getLongitude()) > 30000)) {
									Log.i(TAG, "::onHandleIntent::Weather logging not required");
									apiClient.disconnect();
									Intent intent = new Intent();
									intent.setAction(ACTION_STATUS);
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.putExtra(ID_RESPONSE_EXTRA_STATUS, LOGGING_NOT_REQUIRED);
									sendBroadcast(intent);
								} else {
									Log.i(TAG, "::onHandleIntent::Weather logging required");
									pollWeather(apiClient, timestamp, currentLocation);
								}
							}
						}
					}
			);
		} else {
			Log.e(TAG, "::onHandleIntent::Fine Location Permissions not granted");
			apiClient.disconnect();
			Intent statusIntent = new Intent();
			statusIntent.setAction(ACTION_STATUS);
			statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
			statusIntent.putExtra(ID_RESPONSE_EXTRA_STATUS, PERMISSIONS_NOT_GRANTED);
			sendBroadcast(statusIntent);
		}
	}

	/**
	 * The permission is checked again because this call is reached from an asynchronous callback;
	 * if it is denied, this method only disconnects the client.
	 */
	private void pollWeather(final GoogleApiClient apiClient, final long timestamp, final Location currentLocation) {
		if (ContextCompat.checkSelfPermission(getApplicationContext(),
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Awareness.SnapshotApi.getWeather(apiClient).setResultCallback(
					new ResultCallback<WeatherResult>() {
						@Override
						public void onResult(@NonNull WeatherResult weatherResult) {
							if (!weatherResult.getStatus().isSuccess()) {
								Log.e(TAG, "::onHandleIntent::Could not get weather");
								apiClient.disconnect();
								Intent intent = new Intent();
								intent.setAction(ACTION_STATUS);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra(ID_RESPONSE_EXTRA_STATUS, GET_WEATHER_FAILED);
								sendBroadcast(intent);
								return;
							}
							Weather weather = weatherResult.getWeather();
							Log.i(TAG, "::onHandleIntent::weather::" + weather);
							// The row is saved before disconnecting, so the client stays open
							// until the weather has been handled.
							addWeatherDataToDB(timestamp, currentLocation, weather);
							apiClient.disconnect();
						}
					}
			);
		} else {
			apiClient.disconnect();
		}
	}

	/**
	 * Builds a row from the request time, the location and the weather, saves it, and broadcasts
	 * DB_UPDATE_SUCCESS; the data source is closed only after the broadcast.
	 */
	private void addWeatherDataToDB(long timestamp, Location location, Weather weather) {
		WeatherDataSource dataSource = new WeatherDataSource(getApplicationContext());
		dataSource.open();
		WeatherDBItem dbItem = new WeatherDBItem();
		dbItem.setTimestamp(timestamp);
		dbItem.setLatitude(location.getLatitude());
		dbItem.setLongitude(location.getLongitude());
		StringBuilder weatherConditions = new StringBuilder();
		// Each condition code is followed by a comma, so conditions [1, 3] are stored as "1,3,",
		// and an empty array is stored as "".
		for (int condition : weather.getConditions()) {
			weatherConditions.append(condition);
			weatherConditions.append(",");
		}
		dbItem.setWeatherConditions(weatherConditions.toString());
		// All three temperatures are stored in Celsius, which keeps the columns comparable.
		dbItem.setTemperature(weather.getTemperature(Weather.CELSIUS));
		dbItem.setFeelsLikeTemperature(weather.getFeelsLikeTemperature(Weather.CELSIUS));
		dbItem.setDewPoint(weather.getDewPoint(Weather.CELSIUS));
		dbItem.setHumidity(weather.getHumidity());

		dataSource.saveWeatherItem(dbItem);
		Log.i(TAG, "::addWeatherDataToDB::Weather DB successfully udpated");
		Intent intent = new Intent();
		intent.setAction(ACTION_STATUS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ID_RESPONSE_EXTRA_STATUS, DB_UPDATE_SUCCESS);
		sendBroadcast(intent);
		dataSource.close();
	}

}

/*
 * Receives the status broadcasts from WeatherService and logs a message for each known status
 * code. Codes not listed in the switch are ignored.
 */
package com.dranoto.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class WeatherServiceResponseReceiver extends BroadcastReceiver {

	private static final String TAG = "WeatherResponseReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra defaults to 0, which equals DB_UPDATE_SUCCESS, so an intent without a
		// status is logged as a success.
		int status = intent.getIntExtra(WeatherService.ID_RESPONSE_EXTRA_STATUS, 0);
		switch (status) {
			case WeatherService.DB_UPDATE_SUCCESS:
				Log.i(TAG, "::Database update success");
				break;
			case WeatherService.CONNECTION_FAILED:
				Log.i(TAG, "::Connection failed");
				break;
			case WeatherService.PERMISSIONS_NOT_GRANTED:
				Log.i(TAG, "::Permissions not granted");
				break;
			case WeatherService.GET_LOCATION_FAILED:
				break;
			case WeatherService.GET_WEATHER_FAILED:
				Log.i(TAG, "::Get weather failed");
				break;
			case WeatherService.LOGGING_NOT_REQUIRED:
				Log.i(TAG, "::Logging not required");
				break;
		}
	}

}

/*
 * Single shared entry point for weather. startWeatherService launches WeatherService with the
 * current time as an extra, and getWeatherDBItem opens a WeatherDataSource, looks up the stored
 * row nearest in time and place, and closes it again.
 */
package com.dranoto.weather;

import android.content.Context;
import android.content.Intent;

public class WeatherApi {

    private static final WeatherApi INSTANCE = new WeatherApi();

    private WeatherApi() {

    }

    /**
     * Returns the same instance for every context.
     */
    public static WeatherApi getInstance(Context context) {
        return INSTANCE;
    }

    public void startWeatherService(Context context) {
        Intent serviceIntent = new Intent(context, WeatherService.class);
        serviceIntent.putExtra("com.dranoto.weatherservice.id.TIMESTAMP", System.currentTimeMillis());
        context.startService(serviceIntent);
    }

    public WeatherDBItem getWeatherDBItem(Context context, long deviceTimeStamp, double deviceLatitude, double deviceLongitude) {
        WeatherDataSource dataSource = new WeatherDataSource(context);
        dataSource.open();
        WeatherDBItem weatherItem = dataSource.loadWeatherDBItem(deviceTimeStamp, deviceLatitude, deviceLongitude);
        dataSource.close();

        return weatherItem;
    }
}

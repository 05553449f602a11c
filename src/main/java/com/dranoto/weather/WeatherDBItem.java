/*
 * Plain holder for one stored weather reading. WeatherDataSource fills it from a database row and
 * reads it back when saving; every field has a getter and a setter, and no value is checked.
 */
package com.dranoto.weather;

public class WeatherDBItem {
    private final String TAG = "WeatherDBItem";

    /**
     * Milliseconds, the same unit as the window WeatherDataSource applies when searching by time.
     */
    private long timestamp;
    /**
     * Position of the reading; lookups accept it only within 15 km of the queried position.
     */
    private double latitude, longitude;
    private String weatherConditions;
    private float temperature, feelsLikeTemperature, dewPoint;
    /**
     * Stored in an integer column and read back with getInt.
     */
    private int humidity;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setWeatherConditions(String weatherConditions) {
        this.weatherConditions = weatherConditions;
    }

    public String getWeatherConditions() {
        return weatherConditions;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setFeelsLikeTemperature(float feelsLikeTemperature) {
        this.feelsLikeTemperature = feelsLikeTemperature;
    }

    public float getFeelsLikeTemperature() {
        return feelsLikeTemperature;
    }

    public void setDewPoint(float dewPoint) {
        this.dewPoint = dewPoint;
    }

    public float getDewPoint() {
        return dewPoint;
    }

    public void setHumidity(int humidity) {
        this.humidity = humidity;
    }

    public int getHumidity() {
        return humidity;
    }
}

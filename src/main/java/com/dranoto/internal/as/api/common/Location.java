/*
 * A mutable latitude and longitude pair implementing the public Location interface; the setters
 * return this object, typed as this class, so calls can be chained.
 */
package com.dranoto.internal.as.api.common;

/**
 * A position in degrees.
 */
public class Location implements com.dranoto.as.api.common.Location {

    private double latitude;
    private double longitude;

    public Location(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public Location setLatitude(double latitude) {
        this.latitude = latitude;
        return this;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public Location setLongitude(double longitude) {
        this.longitude = longitude;
        return this;
    }
}

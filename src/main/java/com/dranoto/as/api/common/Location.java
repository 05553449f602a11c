/*
 * Latitude and longitude pair with chainable setters. It also holds one shared constant built from
 * the internal Location class with fixed coordinates.
 */
package com.dranoto.as.api.common;

public interface Location {
    Location SINGAPORE = new com.dranoto.internal.as.api.common.Location(1.29027, 103.851959);

    double getLatitude();

    Location setLatitude(double latitude);

    double getLongitude();

    Location setLongitude(double longitude);
}

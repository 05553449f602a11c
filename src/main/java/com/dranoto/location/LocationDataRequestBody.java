package com.dranoto.location;

import java.util.List;

/** Body of a location-name request: {"locations": [{"lat": .., "lng": ..}, ..]}. */
public class LocationDataRequestBody {
    private final List<LocationData> locations;

    public LocationDataRequestBody(List<LocationData> locations) {
        this.locations = locations;
    }

    public List<LocationData> getLocations() {
        return locations;
    }
}

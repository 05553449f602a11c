package com.dranoto.albumstory;

/**
 * Where a story took place: the locality and country from the geocoder, and a short description
 * of the locality.
 */
public class StoryLocationInfo {
    private final String locality;
    private final String countryName;
    private final String description;

    public StoryLocationInfo(String locality, String countryName, String description) {
        this.locality = locality;
        this.countryName = countryName;
        this.description = description;
    }

    public String getLocality() {
        return locality;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getDescription() {
        return description;
    }
}

package com.dranoto.location;

/**
 * Answer of the location-name service: a title and a subtitle for the places sent, or "Unable to
 * find title" / "Unable to find subtitle" when it has none.
 */
public class LocationResponse {
    private String title;
    private String subtitle;

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}

// Stand-in for the Places SDK (not served).
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

/**
 * Only three of the SDK client's calls exist here.
 */
public interface PlacesClient {
    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);

    Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request);
}

// Stand-in for the Places SDK (not served).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.util.List;

public final class FindCurrentPlaceResponse {
    private final List<PlaceLikelihood> likelihoods;

    /**
     * Package-private; the SDK offers public newInstance.
     */
    FindCurrentPlaceResponse(List<PlaceLikelihood> likelihoods) {
        this.likelihoods = likelihoods;
    }

    public List<PlaceLikelihood> getPlaceLikelihoods() {
        return likelihoods;
    }
}

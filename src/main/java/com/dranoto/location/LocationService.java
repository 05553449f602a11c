/*
 * Retrofit endpoint that POSTs a LocationDataRequestBody to get_location_names/, with a
 * caller-supplied Content-Type, returning a LocationResponse call.
 */
package com.dranoto.location;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface LocationService {

    @POST("get_location_names/")
    Call<LocationResponse> getLocationName(@Header("Content-Type") String contentType, @Body LocationDataRequestBody bodyDataRequest);

}

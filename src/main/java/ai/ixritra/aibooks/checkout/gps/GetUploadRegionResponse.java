/*
 * Gson wrapper whose result carries the upload target region; the result is null when the reply
 * has none.
 */
package ai.ixritra.aibooks.checkout.gps;

import com.google.gson.annotations.SerializedName;

public class GetUploadRegionResponse {

    @SerializedName("result")
    private UploadRegionResult result;

    public UploadRegionResult getResult() {
        return result;
    }
}

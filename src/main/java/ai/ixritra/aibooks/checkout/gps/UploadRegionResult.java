/*
 * Inner result of the region reply; getTargetRegion gives the region name, or null if the reply
 * has none.
 */
package ai.ixritra.aibooks.checkout.gps;

import com.google.gson.annotations.SerializedName;

public class UploadRegionResult {

    @SerializedName("targetRegion")
    private String targetRegion;

    public String getTargetRegion() {
        return targetRegion;
    }
}

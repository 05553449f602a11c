/*
 * Read-only reply wrapping a "results" array of regions, the same key GetMarketsResponse uses;
 * null when absent.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.checkout.opencart.item.Region;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class GetRegionsResponse {

    @SerializedName("results")
    private List<Region> results;

    public List<Region> getResults() {
        return results;
    }
}

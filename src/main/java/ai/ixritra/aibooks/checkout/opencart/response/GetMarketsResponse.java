/*
 * Read-only reply wrapping the "results" array of markets; getResults is null when that key is
 * absent.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.checkout.opencart.item.Market;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class GetMarketsResponse {

    @SerializedName("results")
    private List<Market> results;

    public List<Market> getResults() {
        return results;
    }
}

/*
 * Wraps the order history entries that Gson reads from the JSON "results" array; the list stays
 * null until that key is present or setResults is called.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.checkout.opencart.item.OrderHistoryResult;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrderHistoryResponse {

    @SerializedName("results")
    @Expose
    private List<OrderHistoryResult> results = null;

    public List<OrderHistoryResult> getResults() {
        return results;
    }

    public void setResults(List<OrderHistoryResult> results) {
        this.results = results;
    }

}

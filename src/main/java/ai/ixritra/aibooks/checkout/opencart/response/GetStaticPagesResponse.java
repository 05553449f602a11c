/*
 * Wraps the static pages under the JSON "results" key; the list starts empty, so a parsed response
 * lacking that key can still be iterated without a null check.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import ai.ixritra.aibooks.checkout.opencart.item.StaticPage;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GetStaticPagesResponse {

    @SerializedName("results")
    @Expose
    private List<StaticPage> results = new ArrayList<>();

    public List<StaticPage> getResults() {
        return results;
    }

    public void setResults(List<StaticPage> results) {
        this.results = results;
    }

}

/*
 * Gson data model with a base string, a QueryParameters object and a list of parameter names.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Qr {
    @SerializedName("base")
    @Expose
    private String base;
    @SerializedName("queryParameters")
    @Expose
    private QueryParameters queryParameters;
    /**
     * Holds names only; nothing in this class checks them against queryParameters or builds a
     * string from base.
     */
    @SerializedName("queryParametersNeeded")
    @Expose
    private List<String> queryParametersNeeded = null;

    /**
     * Returns the live list, or null when the key was absent.
     */
    public List<String> getQueryParametersNeeded() {
        return queryParametersNeeded;
    }

    public void setQueryParametersNeeded(List<String> queryParametersNeeded) {
        this.queryParametersNeeded = queryParametersNeeded;
    }

    public String getBase() {
        return base;
    }

    public void setBase(String base) {
        this.base = base;
    }

    public QueryParameters getQueryParameters() {
        return queryParameters;
    }

    public void setQueryParameters(QueryParameters queryParameters) {
        this.queryParameters = queryParameters;
    }
}

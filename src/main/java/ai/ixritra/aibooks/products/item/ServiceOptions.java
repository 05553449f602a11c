/*
 * Gson-mapped container for two lists, "pis" of Pis entries and "dth" of Dth entries, exposed by
 * plain accessors that neither copy nor guard them.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServiceOptions {

    /**
     * Each list is null, not empty, when its key is absent.
     */
    @Expose
    @SerializedName("pis")
    private List<Pis> pis = null;
    @Expose
    @SerializedName("dth")
    private List<Dth> dth = null;

    public List<Pis> getPis() {
        return pis;
    }

    public void setPis(List<Pis> pis) {
        this.pis = pis;
    }

    public List<Dth> getDth() {
        return dth;
    }

    public void setDth(List<Dth> dth) {
        this.dth = dth;
    }
}

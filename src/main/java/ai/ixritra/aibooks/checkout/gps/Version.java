package ai.ixritra.aibooks.checkout.gps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Version {

    @SerializedName("mandatory")
    @Expose
    private Boolean mandatory;
    /**
     * A Double, so 1.10 and 1.1 parse to the same value, and three-part versions cannot be
     * represented.
     */
    @SerializedName("version")
    @Expose
    private Double version;

    public Boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }

    public Double getVersion() {
        return version;
    }

    public void setVersion(Double version) {
        this.version = version;
    }

}

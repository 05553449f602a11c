/*
 * Gson model of a version entry holding a mandatory flag and a version number, found under the aos
 * key of GetVersionResponse.
 */
package ai.ixritra.aibooks.checkout.gps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Version {

    /**
     * Boxed, so it is null rather than false when the JSON lacks the key.
     */
    @SerializedName("mandatory")
    @Expose
    private Boolean mandatory;
    /**
     * The lowest version code the server still supports, such as 30745.
     */
    @SerializedName("version")
    @Expose
    private Integer version;

    public Boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(Boolean mandatory) {
        this.mandatory = mandatory;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

}

/*
 * Gson model of a version-check reply; the JSON key aos holds a Version, exposed through getAos
 * and setAos.
 */
package ai.ixritra.aibooks.checkout.gps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetVersionResponse {

    @SerializedName("aos")
    @Expose
    private Version version;

    public Version getAos() {
        return version;
    }

    public void setAos(Version version) {
        this.version = version;
    }
}

package ai.dalridex.ixritra.opencart.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The store's answer to a referral check.
 */
public class ResponseGetReferral {
    @SerializedName("valid")
    @Expose
    private boolean valid;

    public boolean getValid() {
        return valid;
    }
}

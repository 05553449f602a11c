/*
 * Gson data model pairing a month number with a surface number; both are boxed Integers that stay
 * null when their keys are absent.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Month {

    @SerializedName("surface")
    @Expose
    private Integer surface;
    @SerializedName("month")
    @Expose
    private Integer month;

    /**
     * No range check; whatever number the JSON holds is returned.
     */
    public Integer getMonth() {
        return month;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

    public Integer getSurface() {
        return surface;
    }

    public void setSurface(Integer surface) {
        this.surface = surface;
    }

}

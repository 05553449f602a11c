/*
 * Gson data model with a list of Year entries plus mainYear and startDay, both kept as plain
 * strings.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Metadata {
    /**
     * Null, not an empty list, when the JSON has no "years" key.
     */
    @SerializedName("years")
    @Expose
    private List<Year> years = null;

    /**
     * A string that nothing here checks against the years list.
     */
    @SerializedName("mainYear")
    @Expose
    private String mainYear;

    @SerializedName("startDay")
    @Expose
    private String startDay;

    public String getStartDay() {
        return startDay;
    }

    public void setStartDay(String startDay) {
        this.startDay = startDay;
    }

    public List<Year> getYears() {
        return years;
    }

    public void setYears(List<Year> years) {
        this.years = years;
    }

    public String getMainYear() {
        return mainYear;
    }

    public void setMainYear(String mainYear) {
        this.mainYear = mainYear;
    }
}

/*
 * Read from JSON: the year is kept as text, not a number, and the months list is null when the
 * JSON has no months field.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * One year of a calendar template and its months.
 */
public class Year {
    @SerializedName("year")
    @Expose
    private String year;
    @SerializedName("months")
    @Expose
    private List<Month> months;

    public String getYear() {
        return year;
    }

    public List<Month> getMonths() {
        return months;
    }
}

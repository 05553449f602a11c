package ai.ixritra.aibooks.imp.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * First and last date of the photos of a story.
 */
public class Dates {
    @SerializedName("start")
    @Expose
    private String start;
    @SerializedName("end")
    @Expose
    private String end;
}

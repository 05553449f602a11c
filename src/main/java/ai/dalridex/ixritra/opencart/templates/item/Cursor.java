package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Paging state of a template list: the cursor of the next page, if there is one.
 */
public class Cursor {
    @SerializedName("after")
    @Expose
    private String after;
    @SerializedName("hasAfter")
    @Expose
    private boolean hasAfter;

    public String getAfter() {
        return after;
    }

    public boolean isHasAfter() {
        return hasAfter;
    }
}

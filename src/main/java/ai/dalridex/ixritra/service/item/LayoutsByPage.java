/*
 * Pairs a page count, kept as text rather than a number, with the list of cover parts for that
 * count.
 */
package ai.dalridex.ixritra.service.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The cover parts of one page count.
 */
public class LayoutsByPage {
    @SerializedName("pages")
    @Expose
    private String pages;
    @SerializedName("layouts")
    @Expose
    private List<Layout> layouts;

    public String getPages() {
        return pages;
    }

    public List<Layout> getLayouts() {
        return layouts;
    }
}

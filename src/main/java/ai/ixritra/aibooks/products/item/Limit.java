package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A minimum or maximum of the specifications; each value is null when absent.
 */
public class Limit {
    @Expose
    @SerializedName("photos")
    private Integer photos;
    @Expose
    @SerializedName("pages")
    private Integer pages;
    @Expose
    @SerializedName("dpi")
    private Integer dpi;

    public Integer getPhotos() {
        return photos;
    }

    public Integer getPages() {
        return pages;
    }

    public Integer getDpi() {
        return dpi;
    }
}

/*
 * Holds three section titles read from JSON, the banner title and two numbered ones, through
 * getters only. A title absent from the JSON comes back as null rather than an empty string.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Titles of the home page sections.
 */
public class Titles {
    @Expose
    @SerializedName("bannerTitle")
    private String bannerTitle;
    @Expose
    @SerializedName("title1")
    private String title1;
    @Expose
    @SerializedName("title2")
    private String title2;

    public String getBannerTitle() {
        return bannerTitle;
    }

    public String getTitle1() {
        return title1;
    }

    public String getTitle2() {
        return title2;
    }
}

package ai.dalridex.ixritra.opencart.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The banners of the store's home page.
 */
public class BannerResponse {
    @SerializedName("banner")
    @Expose
    private List<Banner> banner;

    public List<Banner> getBanner() {
        return banner;
    }
}

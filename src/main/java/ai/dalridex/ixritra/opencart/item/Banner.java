/*
 * A store banner that Gson maps from the server's title, image and link fields. filePath is also
 * exposed, so a banner written back to JSON keeps the local path of its downloaded image.
 */
package ai.dalridex.ixritra.opencart.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A store banner; the image is fetched once and kept at filePath.
 */
public class Banner {
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("image")
    @Expose
    private String image;
    @SerializedName("link")
    @Expose
    private String link;
    /**
     * Not in the server's reply. It is filled through setFilePath once the image is stored.
     */
    @SerializedName("filePath")
    @Expose
    private String filePath;

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * The only setter, since the other fields come from parsed JSON.
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}

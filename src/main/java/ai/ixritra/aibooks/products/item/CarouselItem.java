/*
 * Holds one image and caption that Gson reads from the JSON keys image and caption. Both fields
 * also have setters, so code can build or change an item after parsing.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CarouselItem {
    @Expose
    @SerializedName("image")
    private String image;
    @Expose
    @SerializedName("caption")
    private String caption;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}

/*
 * Gson model holding the "top" object of an image URL block.
 */
package ai.dalridex.ixritra.service.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppImagesUrls {

    @SerializedName("top")
    @Expose
    private Top top;

    public Top getTop() {
        return top;
    }

    public void setTop(Top top) {
        this.top = top;
    }

}

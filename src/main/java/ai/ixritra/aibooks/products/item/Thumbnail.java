/*
 * Gson-mapped wrapper holding only a Background under the "background" key, null when that key is
 * absent.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Thumbnail {

    @Expose
    @SerializedName("background")
    private Background background;

    public Background getBackground() {
        return background;
    }

    public void setBackground(Background background) {
        this.background = background;
    }
}

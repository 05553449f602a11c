/*
 * Gson-mapped wrapper around a single "uniquePhotos" value, kept as a raw string and stored or
 * returned unchanged.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Options {
    @Expose
    @SerializedName("uniquePhotos")
    private String uniquePhotos;

    public String getUniquePhotos() {
        return uniquePhotos;
    }

    public void setUniquePhotos(String uniquePhotos) {
        this.uniquePhotos = uniquePhotos;
    }


}

/*
 * Gson data holder for a thumbnail record, mapping the JSON keys "assetName", "resized" and
 * "original" onto three fields of the same names. @Expose marks each field for reading and writing
 * when Gson is built to skip unannotated fields.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Thumbnail {

    @SerializedName("assetName")
    @Expose
    private String assetName;
    @SerializedName("resized")
    @Expose
    private List<String> resized = null;
    @SerializedName("original")
    @Expose
    private String original;

    /**
     * No args constructor for use in serialization
     * 
     */
    public Thumbnail() {
    }

    public String getAssetName() {
        return assetName;
    }

    public void setAssetName(String assetName) {
        this.assetName = assetName;
    }

    public List<String> getResized() {
        return resized;
    }

    public void setResized(List<String> resized) {
        this.resized = resized;
    }

    public String getOriginal() {
        return original;
    }

    public void setOriginal(String original) {
        this.original = original;
    }
}

/*
 * Gson data model pairing a folderKey and a source string with a crop flag; Target holds one in
 * its mask field.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Mask {
    @SerializedName("folderKey")
    @Expose
    private String folderKey;
    /**
     * Boxed, so null (key absent) stays distinct from false; unboxing a null value throws.
     */
    @SerializedName("crop")
    @Expose
    private Boolean crop;
    @SerializedName("source")
    @Expose
    private String source;

    public String getFolderKey() {
        return folderKey;
    }

    public void setFolderKey(String folderKey) {
        this.folderKey = folderKey;
    }

    /**
     * Can return null; test against Boolean.TRUE rather than unboxing.
     */
    public Boolean getCrop() {
        return crop;
    }

    public void setCrop(Boolean crop) {
        this.crop = crop;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}

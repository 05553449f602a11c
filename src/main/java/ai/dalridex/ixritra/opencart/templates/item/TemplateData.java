package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.io.File;

/**
 * One template of a list response. The folder is set once its files are cached.
 */
public class TemplateData {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("order")
    @Expose
    private int order;
    @SerializedName("version")
    @Expose
    private int version;
    @SerializedName("revision")
    @Expose
    private int revision;
    @SerializedName("thumbnail")
    @Expose
    private Thumbnail thumbnail;
    private transient File folder;

    public String getId() {
        return id;
    }

    public int getOrder() {
        return order;
    }

    public int getVersion() {
        return version;
    }

    public int getRevision() {
        return revision;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }

    public File getFolder() {
        return folder;
    }

    public void setFolder(File folder) {
        this.folder = folder;
    }

    /**
     * Two entries of the same template are equal, so a template met on several list pages is kept
     * once.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof TemplateData && id != null && id.equals(((TemplateData) o).id);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}

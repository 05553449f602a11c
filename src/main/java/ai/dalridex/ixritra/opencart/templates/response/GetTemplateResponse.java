package ai.dalridex.ixritra.opencart.templates.response;

import ai.dalridex.ixritra.opencart.templates.item.Assets;
import ai.dalridex.ixritra.opencart.templates.item.Metadata;
import ai.dalridex.ixritra.opencart.templates.item.Pages;
import ai.dalridex.ixritra.opencart.templates.item.Thumbnail;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A template with its cover and page design, cached as cover.json.
 */
public class GetTemplateResponse {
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
    @SerializedName("products")
    @Expose
    private List<String> products;
    @SerializedName("thumbnail")
    @Expose
    private Thumbnail thumbnail;
    @SerializedName("cover")
    @Expose
    private Pages cover;
    @SerializedName("pages")
    @Expose
    private Pages pages;
    @SerializedName("metadata")
    @Expose
    private Metadata metadata;
    @SerializedName("assets")
    @Expose
    private Assets assets;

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

    public List<String> getProducts() {
        return products;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }

    public Pages getCover() {
        return cover;
    }

    public Pages getPages() {
        return pages;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public Assets getAssets() {
        return assets;
    }
}

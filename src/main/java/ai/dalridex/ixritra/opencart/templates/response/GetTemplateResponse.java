/*
 * Adds to the list entry a folder key, a products list, the cover and page designs, the metadata
 * and the assets, all read from JSON. Because it inherits TemplateData, its equals and hashCode
 * compare the template id only, so a full template equals the list entry with the same id, and it
 * carries the folder field as well.
 */
package ai.dalridex.ixritra.opencart.templates.response;

import ai.dalridex.ixritra.opencart.templates.item.Assets;
import ai.dalridex.ixritra.opencart.templates.item.Metadata;
import ai.dalridex.ixritra.opencart.templates.item.Pages;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A template with its cover and page design, cached as cover.json; the list entry of the
 * same template is its base.
 */
public class GetTemplateResponse extends TemplateData {
    @SerializedName("folderKey")
    @Expose
    private String folderKey;
    /**
     * Product ids are held as strings here, while the requests send the product id as an int.
     */
    @SerializedName("products")
    @Expose
    private List<String> products;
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

    public String getFolderKey() {
        return folderKey;
    }

    public List<String> getProducts() {
        return products;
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

/*
 * Gson body for creating a book on the print server: name, end-user id, page count, render options
 * and meta info. Each field is set through its setter and written under its annotated key. Only
 * setters exist, so the object is built and sent but never read back.
 */
package ai.ixritra.aibooks.checkout.gps;

import ai.ixritra.aibooks.products.item.RenderOptions;
import com.dranoto.v3.gps.model.MetaInfo;
import com.google.gson.annotations.SerializedName;

public class CreateBookRequest {

    @SerializedName("bookName")
    private String bookName;

    @SerializedName("endUserId")
    private String endUserId;

    /**
     * An unset page count is sent as 0, because an int field is never null.
     */
    @SerializedName("pages")
    private int pages;

    @SerializedName("renderOptions")
    private RenderOptions renderOptions;

    @SerializedName("metaInfo")
    private MetaInfo metaInfo;

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public void setEndUserId(String endUserId) {
        this.endUserId = endUserId;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public void setRenderOptions(RenderOptions renderOptions) {
        this.renderOptions = renderOptions;
    }

    public void setMetaInfo(MetaInfo metaInfo) {
        this.metaInfo = metaInfo;
    }
}

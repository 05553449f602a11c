/*
 * Body of one list-page request: key, product id, paging cursor, language and environment, filled
 * through setters only, with nothing in the class reading them back.
 */
package ai.dalridex.ixritra.opencart.templates.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Asks for one page of the templates of a product.
 */
public class ListTemplatesRequest {
    @SerializedName("key")
    @Expose
    private String key;
    @SerializedName("id")
    @Expose
    private int id;
    /**
     * A String of the same kind as the after value that Cursor carries in a list response, the
     * cursor of the next page.
     */
    @SerializedName("cursor")
    @Expose
    private String cursor;
    @SerializedName("language")
    @Expose
    private String language;
    @SerializedName("env")
    @Expose
    private String env;

    public void setKey(String key) {
        this.key = key;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setEnv(String env) {
        this.env = env;
    }
}

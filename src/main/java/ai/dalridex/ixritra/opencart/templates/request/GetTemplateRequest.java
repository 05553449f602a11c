/*
 * Body of a single-template request: the key, the product id, the template id, the language and
 * the environment, each written under its field's JSON name. Only setters exist, and the product
 * id is an int, so it goes out as 0 unless set.
 */
package ai.dalridex.ixritra.opencart.templates.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Asks for one template of a product.
 */
public class GetTemplateRequest {
    @SerializedName("key")
    @Expose
    private String key;
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("templateId")
    @Expose
    private String templateId;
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

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setEnv(String env) {
        this.env = env;
    }
}

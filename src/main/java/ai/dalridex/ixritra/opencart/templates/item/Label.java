/*
 * Read from JSON as a name, an order and a list of template ids; only the list can be replaced,
 * and setTemplates stores the given list itself.
 */
package ai.dalridex.ixritra.opencart.templates.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A named group of cover templates, listed as template ids.
 */
public class Label {
    @SerializedName("name")
    @Expose
    private String name;
    /**
     * A primitive int, so a label whose JSON has no order reads as 0.
     */
    @SerializedName("order")
    @Expose
    private int order;
    @SerializedName("templates")
    @Expose
    private List<String> templates;

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }

    public List<String> getTemplates() {
        return templates;
    }

    public void setTemplates(List<String> templates) {
        this.templates = templates;
    }
}

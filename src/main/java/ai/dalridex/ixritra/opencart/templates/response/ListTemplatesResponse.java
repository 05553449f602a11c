/*
 * One page as read from JSON: the template entries, the labels that group them by id, and the
 * cursor that says whether another page follows.
 */
package ai.dalridex.ixritra.opencart.templates.response;

import ai.dalridex.ixritra.opencart.templates.item.Cursor;
import ai.dalridex.ixritra.opencart.templates.item.Label;
import ai.dalridex.ixritra.opencart.templates.item.TemplateData;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * One page of the template list of a product.
 */
public class ListTemplatesResponse {
    /**
     * Any of the three reads as null when its field is absent from the JSON, so a caller should
     * check before looping or reading the cursor.
     */
    @SerializedName("data")
    @Expose
    private List<TemplateData> data;
    @SerializedName("labels")
    @Expose
    private List<Label> labels;
    @SerializedName("cursor")
    @Expose
    private Cursor cursor;

    public List<TemplateData> getData() {
        return data;
    }

    public List<Label> getLabels() {
        return labels;
    }

    public Cursor getCursor() {
        return cursor;
    }
}

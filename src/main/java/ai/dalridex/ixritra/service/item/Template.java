package ai.dalridex.ixritra.service.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.io.File;

/**
 * A downloaded cover template and the folder of its files.
 */
public class Template {
    @SerializedName("templateId")
    @Expose
    private String templateId;
    private transient File folder;

    public String getTemplateId() {
        return templateId;
    }

    public File getFolder() {
        return folder;
    }
}

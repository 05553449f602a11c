/*
 * Read from JSON: a design code, a sort value and the layouts grouped by book size, each size then
 * split by page count into cover parts. The sort is a boxed Integer, so it reads as null when
 * absent.
 */
package ai.dalridex.ixritra.service.response;

import ai.dalridex.ixritra.service.item.LayoutsBySize;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The cover templates of one design, by book size.
 */
public class TemplatesResponse {
    @SerializedName("code")
    @Expose
    private String code;
    @SerializedName("sort")
    @Expose
    private Integer sort;
    @SerializedName("layoutsBySize")
    @Expose
    private List<LayoutsBySize> layoutsBySize;

    public String getCode() {
        return code;
    }

    public Integer getSort() {
        return sort;
    }

    public List<LayoutsBySize> getLayoutsBySize() {
        return layoutsBySize;
    }
}

package ai.dalridex.ixritra.service.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The cover layouts of one book size, by page count.
 */
public class LayoutsBySize {
    @SerializedName("layoutsByPage")
    @Expose
    private List<LayoutsByPage> layoutsByPage;

    public List<LayoutsByPage> getLayoutsByPage() {
        return layoutsByPage;
    }
}

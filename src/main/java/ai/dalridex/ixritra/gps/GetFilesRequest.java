package ai.dalridex.ixritra.gps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Asks the print server which of these files of a book it already holds.
 */
public class GetFilesRequest {
    @SerializedName("files")
    @Expose
    private List<String> files;

    public void setFiles(List<String> files) {
        this.files = files;
    }
}

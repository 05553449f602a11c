package ai.dalridex.ixritra.gps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * The files of a book that the print server holds and those it lacks.
 */
public class GetFilesResponse {
    @SerializedName("found")
    @Expose
    private List<String> found;
    @SerializedName("missing")
    @Expose
    private List<String> missing;

    public List<String> getFound() {
        return found;
    }

    public List<String> getMissing() {
        return missing;
    }
}

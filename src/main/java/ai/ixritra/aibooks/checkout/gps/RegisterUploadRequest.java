/*
 * Gson body that registers a book's photo uploads: the region and a list of file infos. The list
 * is kept as passed, not copied, so later changes to it reach the request.
 */
package ai.ixritra.aibooks.checkout.gps;

import ai.dalridex.ixritra.gps.FileInfo;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class RegisterUploadRequest {

    @SerializedName("region")
    private String region;

    @SerializedName("files")
    private List<FileInfo> files;

    public void setRegion(String region) {
        this.region = region;
    }

    public void setFiles(List<FileInfo> files) {
        this.files = files;
    }
}

/*
 * Gson body that registers one cover-preview upload: the region plus that file's info. getFileInfo
 * returns the same FileInfo object that was set, so later changes to it show in the request.
 */
package ai.ixritra.aibooks.checkout.gps;

import ai.dalridex.ixritra.gps.FileInfo;
import com.google.gson.annotations.SerializedName;

public class RegisterCoverUploadRequest {

    @SerializedName("region")
    private String region;

    @SerializedName("fileInfo")
    private FileInfo fileInfo;

    public void setRegion(String region) {
        this.region = region;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }
}

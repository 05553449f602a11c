package ai.dalridex.ixritra.gps;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A file to upload to the print server: its name and the base64 MD5 of its bytes.
 */
public class FileInfo {
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("md5")
    @Expose
    private String md5;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }
}

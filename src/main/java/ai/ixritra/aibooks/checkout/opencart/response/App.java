/*
 * Holds four strings, isi, ibi, apn and scheme, each read from or written to the JSON key of the
 * same name by Gson.
 */
package ai.ixritra.aibooks.checkout.opencart.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class App {

    /**
     * A key missing from the JSON leaves its field null, and every getter returns the field
     * unchanged, so callers must check for null before use.
     */
    @SerializedName("isi")
    @Expose
    private String isi;
    @SerializedName("ibi")
    @Expose
    private String ibi;
    @SerializedName("apn")
    @Expose
    private String apn;
    @SerializedName("scheme")
    @Expose
    private String scheme;

    public String getIsi() {
        return isi;
    }

    public void setIsi(String isi) {
        this.isi = isi;
    }

    public String getIbi() {
        return ibi;
    }

    public void setIbi(String ibi) {
        this.ibi = ibi;
    }

    public String getApn() {
        return apn;
    }

    public void setApn(String apn) {
        this.apn = apn;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

}

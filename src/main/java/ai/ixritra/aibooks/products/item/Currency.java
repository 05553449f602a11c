package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * How prices are written: symbols left and right of the number, and the number of decimals.
 */
public class Currency {
    /**
     * ISO code, for example "GBP".
     */
    @Expose
    @SerializedName("code")
    private String code;
    @Expose
    @SerializedName("left")
    private String left;
    @Expose
    @SerializedName("right")
    private String right;
    @Expose
    @SerializedName("decimals")
    private int decimals;

    public String getCode() {
        return code;
    }

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getRight() {
        return right;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }
}

/*
 * One region of a country, with an id, a name, a code and a sort position, each readable and
 * writable through plain accessors.
 */
package ai.ixritra.aibooks.checkout.opencart.item;

import com.google.gson.annotations.SerializedName;

public class Region {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("code")
    private String code;

    /**
     * This class only carries the order value and does not sort by it.
     */
    @SerializedName("order")
    private int order;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}

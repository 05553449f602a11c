package ai.ixritra.aibooks.imp.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A saved project as the IMP server knows it: its local id and the product's meta title.
 */
public class Product {
    @SerializedName("id")
    @Expose
    private long id;
    @SerializedName("name")
    @Expose
    private String name;

    public Product(long id, String name) {
        this.id = id;
        this.name = name;
    }
}

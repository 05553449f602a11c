/*
 * Groups the upgrade options of a product as a list of Upgrade entries with one message for the
 * whole group. If the JSON has no upgrades key, the list is null, not empty.
 */
package ai.ixritra.aibooks.products.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Products a product can be upgraded to.
 */
public class Upgrades {
    @Expose
    @SerializedName("upgrades")
    private List<Upgrade> upgrades;
    @Expose
    @SerializedName("message")
    private String message;

    public List<Upgrade> getUpgrades() {
        return upgrades;
    }

    public String getMessage() {
        return message;
    }
}

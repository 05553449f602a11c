package ai.ixritra.aibooks.imp.item;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A story (photo collection) as the IMP server knows it.
 */
public class Story {
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("metadata")
    @Expose
    private Metadata metadata;

    public Story(String id, Metadata metadata) {
        this.id = id;
        this.metadata = metadata;
    }
}

/*
 * Gson request body that pairs a device id with a Story, serialized under the keys deviceId and
 * story; callers fill both through the setters before sending.
 */
package ai.ixritra.aibooks.imp.request;

import ai.ixritra.aibooks.imp.item.Story;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UpdateStoryRequest {

    @SerializedName("deviceId")
    @Expose
    private String deviceId;

    @SerializedName("story")
    @Expose
    private Story story;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public Story getStory() {
        return story;
    }

    public void setStory(Story story) {
        this.story = story;
    }
}

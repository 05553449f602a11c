package ai.ixritra.aibooks.checkout.opencart.response;

import com.google.gson.annotations.SerializedName;

/**
 * getDuration() gives the time left as text ("value") with the word that follows it ("adverb").
 */
public class GetETAResponse {

    @SerializedName("message")
    private String message;

    @SerializedName("date")
    private String date;

    @SerializedName("duration")
    private Duration duration;

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public Duration getDuration() {
        return duration;
    }

    public static class Duration {

        @SerializedName("value")
        private String value;

        @SerializedName("adverb")
        private String adverb;

        public String getValue() {
            return value;
        }

        public String getAdverb() {
            return adverb;
        }
    }
}

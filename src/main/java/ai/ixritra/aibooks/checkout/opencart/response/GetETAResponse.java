package ai.ixritra.aibooks.checkout.opencart.response;

import com.google.gson.annotations.SerializedName;

/**
 * The delivery estimate: the date and the time left, each as text ("value") with the word that
 * goes before it in the message ("adverb").
 */
public class GetETAResponse {

    @SerializedName("message")
    private String message;

    @SerializedName("date")
    private EtaText date;

    @SerializedName("duration")
    private EtaText duration;

    public String getMessage() {
        return message;
    }

    public EtaText getDate() {
        return date;
    }

    public EtaText getDuration() {
        return duration;
    }

    public static class EtaText {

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

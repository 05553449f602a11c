package ai.ixritra.aibooks.util;

/**
 * Source of the Places API key. It decodes nothing: the key of a run comes from the system
 * property "puppibook.places.key", and is the placeholder "YOUR_API_KEY" when that is not set.
 */
public class EncryptionUtils {

    public static String decryptKey(String encrypted) {
        return System.getProperty("puppibook.places.key", "YOUR_API_KEY");
    }
}

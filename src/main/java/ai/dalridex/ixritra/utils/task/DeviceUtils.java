package ai.dalridex.ixritra.utils.task;

import com.google.gson.Gson;

/**
 * Small helpers for logging what the app sends.
 */
public class DeviceUtils {
    /**
     * The object as JSON text, for the log.
     */
    public static String getObjectInJson(Object object) {
        return new Gson().toJson(object);
    }
}

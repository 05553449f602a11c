package ai.dalridex.ixritra.utils.task;

import com.google.gson.Gson;

/**
 * Small helpers for logging what the app sends and receives.
 */
public class DeviceUtils {
    /**
     * The object as JSON text, for the log. An object that Gson cannot read field by field is
     * given by its toString.
     */
    public static String getObjectInJson(Object object) {
        try {
            return new Gson().toJson(object);
        } catch (Throwable e) {
            return String.valueOf(object);
        }
    }
}

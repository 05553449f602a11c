package ai.ixritra.aibooks.util;

import java.util.Locale;

public class LocaleUtils {

    /**
     * The device language as sent to the store server, for example "en".
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}

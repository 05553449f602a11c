package ai.ixritra.aibooks.photopicker.dropbox;

import com.dropbox.core.DbxRequestConfig;

/**
 * The one request config the app's Dropbox calls share.
 */
public class DbxRequestConfigFactory {
    private static DbxRequestConfig requestConfig;

    public static DbxRequestConfig getRequestConfig() {
        if (requestConfig == null) {
            requestConfig = DbxRequestConfig.newBuilder("puppibook-android").build();
        }
        return requestConfig;
    }
}

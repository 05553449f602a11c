package ai.ixritra.aibooks.photopicker.dropbox;

import com.dropbox.core.DbxHost;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the signed-in Dropbox client. init must run before getClient. The system property
 * dropbox.host (host and port) points the client at a stand-in of the Dropbox API.
 */
public class DropboxClientFactory {
    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        if (sDbxClient == null) {
            sDbxClient = new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(), accessToken, host());
        }
    }

    public static void init(DbxCredential credential) {
        if (sDbxClient == null) {
            // The SDK takes another host only with a bare token.
            sDbxClient = host() == DbxHost.DEFAULT ? new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(), credential)
                    : new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(), credential.getAccessToken(), host());
        }
    }

    private static DbxHost host() {
        String host = System.getProperty("dropbox.host");
        return host == null ? DbxHost.DEFAULT : new DbxHost(host, host, host, host);
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }
}

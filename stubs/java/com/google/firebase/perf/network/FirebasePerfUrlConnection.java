// Stand-in for Firebase Performance Monitoring's URL wrapper (firebase-perf is not served):
// no traces are recorded, the connection is used as it is.
package com.google.firebase.perf.network;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class FirebasePerfUrlConnection {
    public static InputStream openStream(URL url) throws IOException {
        return url.openStream();
    }

    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}

// Stand-in for OpenCV's Android loader (org.opencv.android is in OpenCV's Android package, which
// Maven Central does not serve). The served org.openpnp:opencv jar holds the same org.opencv.core
// classes for this machine: initDebug loads that jar's native library.
package org.opencv.android;

public class OpenCVLoader {
    private static Boolean loaded;

    public static synchronized boolean initDebug() {
        if (loaded == null) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable t) {
                loaded = false;
            }
        }
        return loaded;
    }
}

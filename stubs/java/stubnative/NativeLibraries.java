// Part of the native stand-ins (stubs/native): loads the libraries that stubs/native/build.sh made
// from the folders of java.library.path, and names those it could not find, so that the tests
// and the start command fail early with a clear message. The app's own System.loadLibrary calls
// load the same files. A library binds to one class loader: run every Robolectric test that
// reaches native code in one sandbox (one graphics mode, -Drobolectric.graphicsMode=NATIVE).
package stubnative;

import java.io.File;

public final class NativeLibraries {
    /** Every name the app passes to System.loadLibrary. */
    public static final String[] NAMES = {"page_builder", "layout_builder", "json_builder", "athena", "opencv_java3",
            "mmap_jni_vs", "VisageVision", "VisageWrapper", "android_dlib"};

    private static boolean loaded;

    private NativeLibraries() {
    }

    /** Loads each library once; returns the names that were not found. */
    public static synchronized String load() {
        StringBuilder missing = new StringBuilder();
        if (loaded) {
            return "";
        }
        String path = System.getProperty("java.library.path", "");
        for (String name : NAMES) {
            File found = null;
            for (String dir : path.split(File.pathSeparator)) {
                File f = new File(dir, System.mapLibraryName(name));
                if (!dir.isEmpty() && f.isFile()) {
                    found = f;
                    break;
                }
            }
            if (found == null) {
                missing.append(name).append(' ');
                continue;
            }
            System.load(found.getAbsolutePath());
        }
        loaded = true;
        return missing.toString().trim();
    }
}

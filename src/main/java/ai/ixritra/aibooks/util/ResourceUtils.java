package ai.ixritra.aibooks.util;

import android.content.Context;

public class ResourceUtils {

    /**
     * Id of the bundled drawable named after the file of a catalogue image path, for example
     * "images/photo_book.jpg" gives the drawable named photo_book; 0 when there is none.
     */
    public static int getResourceId(Context context, String path) {
        if (path == null) {
            return 0;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        name = name.toLowerCase().replaceAll("[^a-z0-9_]", "_");
        if (name.isEmpty()) {
            return 0;
        }
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}

package com.dranoto.dsg.mmap.api.boom.image;

import android.util.Log;

import com.dranoto.common.xml.Node;
import com.dranoto.common.xml.XmlParse;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * A set of layout files. load() parses each file found on the class path into a Layout and
 * registers it by id and by number of panels; a later file with the same id adds its layout changes to the first one.
 * Files that are not there are skipped.
 */
public abstract class Theme {
    private static final String TAG = Theme.class.getSimpleName();

    protected abstract String[] getResources();

    public void load() {
        for (String resource : getResources()) {
            try (InputStream in = Theme.class.getResourceAsStream(resource)) {
                if (in == null) {
                    continue;
                }
                Node root = XmlParse.load(in);
                Layout layout = new Layout().parse(root);
                Layout registered = Layout.REGISTRY.get(layout.id);
                if (registered == null) {
                    Layout.REGISTRY.put(layout.id, layout);
                    Layout.REGISTRY_BY_NUMBER.computeIfAbsent(layout.childern.size(), n -> new ArrayList<>()).add(layout);
                } else {
                    registered.nextPossibleLayouts.putAll(layout.nextPossibleLayouts);
                }
            } catch (Exception e) {
                Log.w(TAG, "load: " + resource, e);
            }
        }
    }
}

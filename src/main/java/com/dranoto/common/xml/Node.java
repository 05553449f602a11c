/*
 * One element of a parsed XML tree: its name, attribute map, parent link and ordered children, as
 * filled by XmlParse. The getters read attributes as strings or floats, with a fallback when the
 * key is absent.
 */
package com.dranoto.common.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Node {
    public Node parent;
    public String name;
    public Map<String,String> attributes = new HashMap<>();
    public List<Node> childNodes = new ArrayList<>();

    public float getFloatAttribute(String key) {
        String strval = attributes.get(key);
        if(strval == null) return 0.f;
        // A value that is present but not numeric throws NumberFormatException; only a missing key
        // yields 0 or the default.
        return Float.valueOf(strval);
    }

    public float getFloatAttribute(String key, float default_value) {
        String strval = attributes.get(key);
        if(strval == null) return default_value;
        return Float.valueOf(strval);
    }

    public String getStringAttribute(String key) {
        return attributes.get(key);
    }

    public String getStringAttribute(String key, String default_value) {
        String strval = attributes.get(key);
        if(strval == null) return default_value;
        return strval;
    }

    @Override
    public String toString() {
        return "Node [name=" + name + ", attributes=" + attributes
                + "]";
    }


}

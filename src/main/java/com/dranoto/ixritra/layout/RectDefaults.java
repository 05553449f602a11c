/*
 * Static helper that parses a Rect by delegating to its own parse.
 */
package com.dranoto.ixritra.layout;

import com.dranoto.common.xml.Node;
import com.dranoto.common.xml.Parsable;

public final class RectDefaults {
    public static Parsable parseDefault(Rect obj, Node node) {
        return obj.parse(node);
    }
}

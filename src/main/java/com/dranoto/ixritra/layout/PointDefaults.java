/*
 * Static helper that parses a Point by delegating to its own parse.
 */
package com.dranoto.ixritra.layout;

import com.dranoto.common.xml.Node;
import com.dranoto.common.xml.Parsable;

public final class PointDefaults {
    public static Parsable parseDefault(Point obj, Node node) {
        return obj.parse(node);
    }
}

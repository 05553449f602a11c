/*
 * Static helper that parses a Source by delegating to its own parse.
 */
package com.dranoto.ixritra.layout;

import com.dranoto.common.xml.Node;
import com.dranoto.common.xml.Parsable;

public final class SourceDefaults {
    public static Parsable parseDefault(Source obj, Node node) {
        return obj.parse(node);
    }
}

/*
 * Builds a `Node` tree from pull-parser events, nesting each start tag under the element currently
 * open. A synthetic root collects the top-level element. At end of document the first child of
 * that root is returned. Text and other event types are ignored.
 */
package com.dranoto.dsg.text.custom.xml;

import com.dranoto.common.xml.Node;

import java.io.IOException;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParse {

    private static final String TAG = "com.dranoto.dsg.mmap.api.xml.XmlParse";
    private XmlPullParser parser;
    private Node root;

    public XmlParse(XmlPullParser parser) {
        this.root = new Node();
        this.parser = parser;
    }

    public Node parse() throws IOException, XmlPullParserException {
        // `parent` tracks the innermost open element; it starts at the synthetic root.
        Node parent = root;
        while (true) {
            parser.next();
            int eventType = parser.getEventType();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    Node child = new Node();
                    fillNode(child);
                    child.parent = parent;
                    parent.childNodes.add(child);

                    // Later start tags now nest under this element until its end tag.
                    parent = child;
                    break;
                case XmlPullParser.END_TAG:
                    // The matching end tag returns to the enclosing element.
                    parent = parent.parent;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    // Throws `IndexOutOfBoundsException` if the document contained no element.
                    return root.childNodes.get(0);
            }
        }
    }

    private void fillNode(Node node) {
        // The attributes are copied while the parser still sits on the start tag, because they are
        // only readable at that event.
        node.name = parser.getName();
        int attrNum = parser.getAttributeCount();
        for (int i = 0; i < attrNum; i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            Map<String, String> attributes = node.attributes;
            attributes.put(name, value);
        }
    }
}

/*
 * Builds a Node tree from an XML pull parser. parse walks the event stream, creating a child of
 * the current node at each start tag and climbing back to the parent at each end tag; text is not
 * stored. The load overloads create a parser without namespace processing over a raw resource, a
 * file or a stream, and close the streams they open.
 */
package com.dranoto.common.xml;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParse {
    private static final String TAG = XmlParse.class.getName();
    private XmlPullParser parser;
    /**
     * A synthetic holder whose first child becomes the document element; it never receives a name
     * or attributes.
     */
    private Node root = new Node();


    public XmlParse(XmlPullParser parser) {
        this.parser = parser;

    }

    public Node parse() throws IOException, XmlPullParserException {
        Node now = root;
        while (true) {
            parser.next();
            int event = parser.getEventType();

            if(event == XmlPullParser.END_DOCUMENT)
                break;

            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    Node node = new Node();
                    fillNode(node);
                    node.parent = now;
                    now.childNodes.add(node);
                    // Descending here and ascending at END_TAG keeps now on the innermost open
                    // element, so siblings attach to the same parent.
                    now = node;
                    break;
                case XmlPullParser.END_TAG:
                    now = now.parent;

                    break;


            }
        }


        // A document with no elements leaves root without children, and get(0) then throws
        // IndexOutOfBoundsException.
        return root.childNodes.get(0);
    }

    private void fillNode(Node node) {
        node.name = parser.getName();

        int attr_num = parser.getAttributeCount();
        for(int i = 0; i <attr_num; i++) {
            String key = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            node.attributes.put(key, value);
        }


    }

    public static Node load(Context context, int resId) throws IOException, XmlPullParserException{
        InputStream is = null;
        try {
            is = context.getResources().openRawResource(resId);
            return load(is);

        } finally {
            if(is != null) is.close();

        }
    }

    public static Node load(InputStream is) throws XmlPullParserException, IOException {

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        // With namespace processing off, getName returns each name as written, prefix included.
        xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        xpp.setInput( is, null );


        XmlParse xmlParse = new XmlParse(xpp);
        Node parsed = xmlParse.parse();
        return parsed;
    }

    /**
     * The context is not used; the filename is opened directly as a file path.
     */
    public static Node load(Context context, String filename) throws IOException, XmlPullParserException {
        InputStream fis = null;

        try {
            File file = new File(filename);
            fis = new FileInputStream(file);

            Node node = load(fis);
            return node;

        } finally {
            if(fis != null) fis.close();
        }
    }
}

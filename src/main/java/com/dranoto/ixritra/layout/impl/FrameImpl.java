/*
 * Builds a tree of frames from an XML resource and walks it to draw or to create views. Each frame
 * holds one rect, one source and a list of child frames, and parse fills them from child nodes
 * named rect, source and frame, recursing for nested frames. onDraw, onCreateView and onMapSource
 * each handle this frame's own source first and then visit the children in insertion order, so on
 * a canvas a parent is drawn beneath its children. The rect is resolved to pixels against the
 * canvas or parent size before the source is asked to draw or build a view.
 */
package com.dranoto.ixritra.layout.impl;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.FrameLayout;

import com.dranoto.common.xml.Node;
import com.dranoto.common.xml.XmlParse;
import com.dranoto.ixritra.layout.Frame;
import com.dranoto.ixritra.layout.Rect;
import com.dranoto.ixritra.layout.Size;
import com.dranoto.ixritra.layout.Source;
import com.dranoto.ixritra.layout.SourceMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class FrameImpl implements Frame {
    private static final String TAG = FrameImpl.class.getName();

    private List<Frame> frameList = new ArrayList<>();
    /**
     * Defaults to a centre rect with centre factor 0.5,0.5 and size factor 1,1 until parse or
     * setRect replaces it.
     */
    private Rect rect = new RectImpl.FactorRectCSImpl();
    private Source source = new SourceImpl();

    public FrameImpl() {
    }

    public FrameImpl(Rect rect, Source source) {
        this.rect = rect;
        this.source = source;
    }

    public FrameImpl addFrame(Frame frame) {
        frameList.add(frame);
        return this;
    }

    public Rect getRect() {
        return rect;
    }

    public FrameImpl setRect(Rect rect) {
        this.rect = rect;
        return this;
    }

    public Source getSource() {
        return source;
    }

    public FrameImpl setSource(SourceImpl source) {
        this.source = source;
        return this;
    }

    @Override
    public void onDraw(Context context, Canvas canvas) {
        if (source != null) {
            // The rect is resolved against the whole canvas size, not against any parent frame's
            // rect, so nested frames are placed relative to the canvas too.
            Rect.PixelRect pixelRect = rect.getPixelRect(new SizeImpl.PixelSizeImpl(canvas.getWidth(), canvas.getHeight()));
            source.onDraw(context, canvas, pixelRect);
        }
        for (Frame frame : frameList) {
            frame.onDraw(context, canvas);
        }
    }

    @Override
    public void onCreateView(Context context, FrameLayout parent, Size.PixelSize parentSize) {
        if (source != null) {
            Rect.PixelRect pixelRect = rect.getPixelRect(parentSize);
            source.onCreateView(context, parent, pixelRect);
        }
        // Children receive the same parentSize, not this frame's resolved rect.
        for (Frame frame : frameList) {
            frame.onCreateView(context, parent, parentSize);
        }
    }

    @Override
    public void onMapSource(SourceMapper mapper) {
        // The mapper's result replaces the source; if it returns null, onDraw and onCreateView
        // skip this frame's own source but still visit the children.
        source = mapper.map(source);
        for (Frame frame : frameList) {
            frame.onMapSource(mapper);
        }
    }

    /**
     * Parses the resource into a Node tree and builds the root frame from it; I/O and parser
     * errors reach the caller.
     */
    public static Frame load(Context context, int resId) throws IOException, XmlPullParserException {
        Node node = XmlParse.load(context, resId);
        return new FrameImpl().parse(node);
    }

    @Override
    public Frame parse(Node node) {
        // The switch has no cases, so attributes on a frame node are ignored.
        for (String key : node.attributes.keySet()) {
            switch (key) {
            }
        }
        for (Node child : node.childNodes) {
            switch (child.name) {
            case "rect":
                // RectImpl.parse builds and returns a new rect rather than filling the old one, so
                // its result must be assigned back.
                rect = rect.parse(child);
                break;
            case "source":
                source = source.parse(child);
                break;
            case "frame":
                // Each nested frame node gets its own FrameImpl, parsed recursively and appended,
                // so document order becomes draw order.
                addFrame(new FrameImpl().parse(child));
                break;
            }
        }
        return this;
    }
}

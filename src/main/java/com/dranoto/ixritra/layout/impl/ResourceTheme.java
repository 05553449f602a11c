/*
 * Maps an index to one of a fixed array of XML layout resource ids, wrapping with modulo, and
 * loads it as a frame tree.
 */
package com.dranoto.ixritra.layout.impl;

import android.content.Context;

import com.dranoto.ixritra.layout.Frame;
import com.dranoto.ixritra.layout.Theme;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ResourceTheme implements Theme {
    private int[] layoutList;

    public ResourceTheme(int[] layoutList) {
        this.layoutList = layoutList;
    }

    @Override
    public Frame load(Context context, int i) {
        try {
            // Example: with three layouts, i = 4 loads layoutList[1]; a negative i gives a
            // negative remainder and an out-of-bounds index.
            return FrameImpl.load(context, layoutList[i % layoutList.length]);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        // Load errors are printed and turned into null, so callers must handle a null frame.
        return null;
    }
}

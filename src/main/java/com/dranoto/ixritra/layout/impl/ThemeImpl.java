/*
 * Maps a frame index onto the list of layout resource ids, wrapping around its end, and loads that
 * frame through FrameImpl. It returns null when loading fails with an I/O or XML parsing error.
 */
package com.dranoto.ixritra.layout.impl;

import android.content.Context;

import com.dranoto.ixritra.layout.Frame;
import com.dranoto.ixritra.layout.Theme;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ThemeImpl implements Theme {
    private static final String TAG = ThemeImpl.class.getName();
    private int[] layoutList = new int[]{};

    @Override
    public Frame load(Context context, int frameIndex) {
        try {
            // The modulo wraps the index, so with three ids an index of 4 loads the second layout.
            Frame frame = FrameImpl.load(context, layoutList[frameIndex % layoutList.length]);
            return frame;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return null;
    }
}

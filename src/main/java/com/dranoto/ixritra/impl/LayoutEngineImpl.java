package com.dranoto.ixritra.impl;

import android.content.Context;

import com.dranoto.ixritra.layout.Frame;
import com.dranoto.ixritra.layout.SourceMapper;
import com.dranoto.ixritra.layout.Theme;
import com.dranoto.ixritra.layout.impl.FrameImpl;

public class LayoutEngineImpl {
    private static final String TAG = LayoutEngineImpl.class.getName();
    private Theme theme;
    private SourceMapper sourceMapper;
    /**
     * Two slots indexed by layoutNumber % 2, e.g. layout 3 uses slot 1; a negative layout number
     * gives a negative index and throws.
     */
    private Frame[] layoutList = new FrameImpl[2];

    /**
     * Requires theme to be set. When the slot is empty, the frame is loaded and, if a source mapper
     * is set, its sources are mapped before it is returned.
     */
    public Frame getLayout(Context context, int layoutNumber) {
        Frame frame = this.layoutList[layoutNumber % this.layoutList.length];
        if (frame == null) {
            frame = this.theme.load(context, layoutNumber);
            if (sourceMapper != null) {
                frame.onMapSource(sourceMapper);
            }
        }
        return frame;
    }

    public Theme getTheme() {
        return theme;
    }

    public LayoutEngineImpl setTheme(Theme theme) {
        this.theme = theme;
        return this;
    }

    public SourceMapper getSourceMapper() {
        return sourceMapper;
    }

    public LayoutEngineImpl setSourceMapper(SourceMapper sourceMapper) {
        this.sourceMapper = sourceMapper;
        return this;
    }
}

package com.dranoto.dsg.mmap.api.boom.image;

import java.nio.ByteBuffer;

/* Stand-in for the boom image engine's GL and encoder parts (the video engine is not part of this app). */
/** Reads the current frame's RGBA pixels; this stand-in has no frame to read and gives zeros. */
public class FrameReader {
    private final ByteBuffer buffer;

    public FrameReader(int width, int height) {
        buffer = ByteBuffer.allocateDirect(width * height * 4);
    }

    public ByteBuffer readFrame() {
        buffer.rewind();
        return buffer;
    }

    public void release() {
    }
}

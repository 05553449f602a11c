package com.dranoto.dsg.text;

import java.nio.ByteBuffer;

/** A request for one text overlay frame and, filled in by the renderer, its RGBA pixels. */
public class TextRendererFrameParam {
    public int reguestWidth;
    public int reguestHeight;
    public float requestTimeFactor;
    public int time;
    public ByteBuffer buffer;
    public int bufferSize;
    public int bufferWidth;
    public int bufferHeight;
}

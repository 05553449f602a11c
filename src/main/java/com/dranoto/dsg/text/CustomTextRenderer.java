package com.dranoto.dsg.text;

import java.util.Map;

/** A renderer of text overlay frames that the video engine asks for frame by frame. */
public interface CustomTextRenderer {
    void init(Map<String, Object> resources);

    TextRendererFrameParam getFrame(TextRendererFrameParam param);

    void close();
}

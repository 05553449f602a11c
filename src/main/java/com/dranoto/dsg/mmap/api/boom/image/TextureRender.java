package com.dranoto.dsg.mmap.api.boom.image;

/* Stand-in for the boom image engine's GL and encoder parts (the video engine is not part of this app). */
public class TextureRender {
    public enum TextureType {
        NORMAL
    }

    /** Lets the caller change the matrices before a texture is drawn. */
    public interface DrawFrameHandler {
        void onBeforeSetVPMatrix(float[] mvpMatrix, float[] texMatrix);
    }

    public TextureRender(TextureType type) {
    }

    public void validate() {
    }

    public void drawFrame(TextureType type, int textureId, DrawFrameHandler handler, float opacity) {
        if (handler != null) {
            handler.onBeforeSetVPMatrix(new float[16], new float[16]);
        }
    }

    public static void clearFrame() {
    }

    public void release() {
    }
}

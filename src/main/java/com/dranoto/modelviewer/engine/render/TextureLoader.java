package com.dranoto.modelviewer.engine.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import java.util.HashMap;
import java.util.Map;

/**
 * GL textures of the user's images, one per key. Loading a bitmap under a key replaces the
 * texture that key held before. Needs a current GL context.
 */
public class TextureLoader {
    private final Map<Integer, Integer> texturesByKey = new HashMap<>();
    private final Map<Bitmap, Integer> texturesByBitmap = new HashMap<>();

    public void init() {
        texturesByKey.clear();
        texturesByBitmap.clear();
    }

    public void loadTexture(Bitmap bitmap, int key) {
        Integer old = texturesByKey.remove(key);
        if (old != null) {
            texturesByBitmap.values().remove(old);
            GLES20.glDeleteTextures(1, new int[]{old}, 0);
        }
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLUtils.initTexParams();
        android.opengl.GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLUtils.checkGlError("loadTexture");
        texturesByKey.put(key, ids[0]);
        texturesByBitmap.put(bitmap, ids[0]);
    }

    /** The texture made from this bitmap, or null if it was never loaded. */
    public Integer getUserTexture(Bitmap bitmap) {
        return texturesByBitmap.get(bitmap);
    }

    public void close() {
        for (int id : texturesByKey.values()) {
            GLES20.glDeleteTextures(1, new int[]{id}, 0);
        }
        init();
    }
}

package com.dranoto.dsg.mmap.api.videoframegenerator;

/**
 * Vertices of the full-frame quad a frame is drawn with, as a triangle strip of (x, y, z, u, v),
 * with the texture turned by 90, 180 or 270 degrees.
 */
public class VerticesDataConstants {
    public static final float[] TRIANGLE_VERTICES_DATA_ROTATE_90 = {
            -1f, -1f, 0f, 1f, 0f,
            1f, -1f, 0f, 1f, 1f,
            -1f, 1f, 0f, 0f, 0f,
            1f, 1f, 0f, 0f, 1f,
    };
    public static final float[] TRIANGLE_VERTICES_DATA_ROTATE_180 = {
            -1f, -1f, 0f, 1f, 1f,
            1f, -1f, 0f, 0f, 1f,
            -1f, 1f, 0f, 1f, 0f,
            1f, 1f, 0f, 0f, 0f,
    };
    public static final float[] TRIANGLE_VERTICES_DATA_ROTATE_270 = {
            -1f, -1f, 0f, 0f, 1f,
            1f, -1f, 0f, 0f, 0f,
            -1f, 1f, 0f, 1f, 1f,
            1f, 1f, 0f, 1f, 0f,
    };
}

/*
 * Holds one face for native code to fill: box edges, four integer scores and a pixel buffer.
 */
package com.dranoto.dlib;

import java.nio.ByteBuffer;

// Data structure for face in image
public class FaceParam {
    public int mTop;
    public int mRight;
    public int mBottom;
    public int mLeft;
    public int mFrontalScore;
    public int mSmileScore;
    public int mEyesOpenScore;
    public int mEyesGazeScore;
    public ByteBuffer mBuffer;
}

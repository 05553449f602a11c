/*
 * Draws a 2D image as a textured rectangle in an OpenGL ES 2.0 scene, keeping the image's aspect
 * ratio inside the canvas. init creates direct float buffers and two vertex buffer objects, one
 * for quad positions and one for texture coordinates. createProgram compiles the shaders and
 * caches their attribute and uniform handles. setImageSize records the frame size, and
 * setCanvasSize rebuilds both vertex buffers, so setImageSize must run before setCanvasSize. draw
 * needs init and createProgram to have run on the GL thread, then renders the quad with a
 * model-view-projection matrix built from the caller's view and projection.
 */
package com.dranoto.modelviewer.engine.model;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.dranoto.modelviewer.engine.ModelType;
import com.dranoto.modelviewer.engine.render.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;


public class Frame2D {

    private static final String TAG = Frame2D.class.getName();

    public static final int FLOAT_SIZE_BYTES = 4;
    public static final int COORDS_PER_VERTEX_POS = 3;
    public static final int COORDS_PER_VERTEX_TEX = 2;
    /**
     * Corners in triangle-strip order: bottom-left, bottom-right, top-left, top-right; its length
     * divided by 3 gives the 4 vertices drawn.
     */
    public static final float POS_VERTICES[] = {
            -1.0f, -1.0f, 0.0f,
            1.0f, -1.0f, 0.0f,
            -1.0f, 1.0f, 0.0f,
            1.0f, 1.0f, 0.0f
    };

    /**
     * The vertex shader multiplies each position by the MVP matrix and each texture coordinate by
     * the ST matrix, keeping only xy.
     */
    private static final String VERTEX_SHADER =
            "uniform mediump mat4 u_matTransform;\n" +
                    "uniform mediump mat4 u_matSTTransform;\n" +
                    "attribute vec4 a_position;\n" +
                    "attribute vec4 a_texCoord;\n" +
                    "varying vec2 v_texCoord;\n" +
                    "void main() {\n" +
                    "  gl_Position = u_matTransform * a_position;\n" +
                    "  v_texCoord = (u_matSTTransform * a_texCoord).xy;\n" +
                    "}\n";

    private static final String FRAGMENT_SHADER =
            "precision highp float;\n" +
                    "uniform sampler2D tex_sampler;\n" +
                    "varying vec2 v_texCoord;\n" +
                    "void main() {\n" +
                    "  gl_FragColor = texture2D(tex_sampler, v_texCoord);\n" +
                    "}\n";

    public int mFrameWidth;
    public int mFrameHeight;
    public int mFrameOrientation;
    public int mCanvasWidth;
    public int mCanvasHeight;
    public float mCropPosX0;
    public float mCropPosY0;
    public float mCropPosX1;
    public float mCropPosY1;

    public int mProgram;
    public int mTexSamplerHandle;
    public int mTexCoordHandle;
    public int mPosCoordHandle;
    public int mTransformHandle;
    public int muSTMatrixHandle;

    /**
     * transformMatrix is rebuilt in draw as a rotation about the Y axis, and mSTMatrix is reset to
     * identity on every draw.
     */
    public float[] transformMatrix = new float[16];
    public float[] mSTMatrix = new float[16];

    private final float[] mvMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    /**
     * One-element arrays hold GL buffer names; 0 means no buffer has been generated yet.
     */
    public int[] mTexVerticesBufferIdx = new int[1];
    public int[] mPosVerticesBufferIdx = new int[1];

    public FloatBuffer mTexVertices0;
    public FloatBuffer mPosVertices0;

    public FloatBuffer mTransformMatrix;
    public FloatBuffer mSTTransformMatrix;

    /**
     * Angle in degrees passed to Matrix.rotateM about the Y axis in draw.
     */
    private float rotatedAngle=0;

    /**
     * The t coordinate runs opposite to y: the bottom vertices get t=1 and the top vertices t=0,
     * so the texture's first row appears at the top of the quad.
     */
    public final float TEX_VERTICES[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f
    };

    public void init() {

        // Standard texture rectangle coordinates.
        Log.i(TAG, "init::");

        // GL reads vertex data from native memory, so the buffers must be direct and
        // native-ordered; position(0) after put lets GL read from the start.
        if (mTexVertices0 == null) {
            mTexVertices0 = ByteBuffer.allocateDirect(
                    TEX_VERTICES.length * FLOAT_SIZE_BYTES).order(
                    ByteOrder.nativeOrder()).asFloatBuffer();
            mTexVertices0.put(TEX_VERTICES).position(0);
        }

        if (mPosVertices0 == null) {
            mPosVertices0 = ByteBuffer.allocateDirect(
                    POS_VERTICES.length * FLOAT_SIZE_BYTES).order(
                    ByteOrder.nativeOrder()).asFloatBuffer();
            mPosVertices0.put(POS_VERTICES).position(0);
        }
        // VBOs are generated only when either name is 0, so repeated init calls reuse them, while
        // delete zeroes both names so the next init allocates new ones. GL_DYNAMIC_DRAW fits
        // because computeOutputVertices overwrites them.
        if (mPosVerticesBufferIdx[0] == 0 || mTexVerticesBufferIdx[0] == 0) {
            int[] buffers = new int[2];
            GLES20.glGenBuffers(2, buffers, 0);
            Log.i(TAG, "init:: allocate VBO: " + buffers[0]);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mPosVertices0.capacity() * FLOAT_SIZE_BYTES, mPosVertices0, GLES20.GL_DYNAMIC_DRAW);

            Log.i(TAG, "init:: allocate VBO: " + buffers[1]);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[1]);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mTexVertices0.capacity() * FLOAT_SIZE_BYTES,
                    mTexVertices0,
                    GLES20.GL_DYNAMIC_DRAW);

            mPosVerticesBufferIdx[0] = buffers[0];
            mTexVerticesBufferIdx[0] = buffers[1];
            // Unbinding GL_ARRAY_BUFFER keeps later code from writing to these VBOs by accident.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        // The matrices are reset to identity on every init, but their direct buffers are created
        // only once.
        Matrix.setIdentityM(transformMatrix, 0);
        Matrix.setIdentityM(mSTMatrix, 0);

        if (mTransformMatrix == null) {
            mTransformMatrix = ByteBuffer.allocateDirect(
                    transformMatrix.length * FLOAT_SIZE_BYTES).order(
                    ByteOrder.nativeOrder()).asFloatBuffer();
            mTransformMatrix.put(transformMatrix).position(0);
        }

        if (mSTTransformMatrix == null) {
            mSTTransformMatrix = ByteBuffer.allocateDirect(
                    mSTMatrix.length * FLOAT_SIZE_BYTES).order(
                    ByteOrder.nativeOrder()).asFloatBuffer();
            mSTTransformMatrix.put(mSTMatrix).position(0);
        }

    }

    public void createProgram() {
        // The program is built only once; the handles cached here are what draw later passes to
        // GL.
        if (mProgram == 0) {
            mProgram = GLUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);

            Log.i(TAG, "createProgram:: mProgram:" + mProgram);

            GLES20.glUseProgram(mProgram);
            mTexSamplerHandle = GLES20.glGetUniformLocation(mProgram, "tex_sampler");
            mTexCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_texCoord");
            mPosCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_position");
            mTransformHandle = GLES20.glGetUniformLocation(mProgram, "u_matTransform");
            muSTMatrixHandle = GLES20.glGetUniformLocation(mProgram, "u_matSTTransform");
        }
    }

    /**
     * Rewrites both VBOs in place: texture coordinates come from the crop rectangle and positions
     * from letterboxing. For example, a 1000x500 frame (ratio 2) on a 1000x1000 canvas (ratio 1)
     * gives ratioToLandscape 0.5, so y spans -0.5..0.5 at full width. A 2000x500 canvas (ratio 4)
     * gives 2, so x spans -0.5..0.5 at full height.
     */
    public void computeOutputVertices() {
        Log.i(TAG, "computeOutputVertices::");

        float left = mCropPosX0;
        float top = mCropPosY0;
        float right = mCropPosX1;
        float bottom = mCropPosY1;


        // Same vertex order as TEX_VERTICES; with the default crop of 0..1 set by setImageSize the
        // values equal TEX_VERTICES.
        float[] texVertices = {
                left, bottom,
                right, bottom,
                left, top,
                right, top,
        };
        // Skipped if init has not run. glBufferSubData writes exactly the capacity allocated in
        // init, so the data fits the existing VBO.
        if (mTexVertices0 != null) {
            mTexVertices0.put(texVertices).position(0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTexVerticesBufferIdx[0]);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, mTexVertices0.capacity() * FLOAT_SIZE_BYTES, mTexVertices0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

        if (mPosVertices0 != null) {
            // A zero frame or canvas height makes these ratios infinite or NaN. NaN fails the
            // comparison below and falls into the else branch.
            float frameRatio = mFrameWidth / (float) mFrameHeight;
            float canvasRatio = mCanvasWidth / (float) mCanvasHeight;
            float ratioToLandscape = canvasRatio / frameRatio;

            float left2 = -1.0f;
            float right2 = 1.0f;
            float top2 = 1.0f;
            float bottom2 = -1.0f;

            // Letterbox the frame so it keeps its aspect ratio inside the canvas.
            if (ratioToLandscape > 1.0f) {

                left2 = -1.0f / ratioToLandscape;
                right2 = 1.0f / ratioToLandscape;

                bottom2 = -1.0f;

                top2 = 1.0f;

            } else {

                bottom2 = -ratioToLandscape;
                top2 = ratioToLandscape;

            }


            float vertices[] = {
                    left2, bottom2, 0.0f,
                    right2, bottom2, 0.0f,
                    left2, top2, 0.0f,
                    right2, top2, 0.0f
            };

            mPosVertices0.put(vertices).position(0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mPosVerticesBufferIdx[0]);
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, mPosVertices0.capacity() * FLOAT_SIZE_BYTES, mPosVertices0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }

    }

    /**
     * Only texWidth, texHeight and orientation are stored; texPos and the bitmap sizes are just
     * logged. The crop is reset to the whole texture, and the vertices are not rebuilt until
     * setCanvasSize runs.
     */
    public void setImageSize(int texPosX, int texPosY, int texWidth, int texHeight, int bitmapWidth, int bitmapHeight, int orientation) {
        Log.d(TAG, "setImageSize:: texPosX: " + texPosX + " texPosY: " + texPosY);
        Log.d(TAG, "setImageSize:: texWidth: " + texWidth + " texHeight: " + texHeight);
        Log.d(TAG, "setImageSize:: bitmapWidth: " + bitmapWidth + " bitmapHeight: " + bitmapHeight);

        mCropPosX0 = 0.0f;
        mCropPosY0 = 0.0f;
        mCropPosX1 = 1.0f;
        mCropPosY1 = 1.0f;

        mFrameWidth = texWidth;
        mFrameHeight = texHeight;
        mFrameOrientation = orientation;
    }

    public void setCanvasSize(int canvasWidth, int canvasHeight) {
        Log.d(TAG, "setCanvasSize:: canvasWidth: " + canvasWidth + " canvasHeight: " + canvasHeight);
        mCanvasWidth = canvasWidth;
        mCanvasHeight = canvasHeight;

        // computeOutputVertices issues GL calls, so this method needs a current GL context.
        computeOutputVertices();

    }

    public void draw(final float[] viewMatrix, final float[] projectionMatrix, int tex0) {

        Log.d(TAG, "draw:: mProgram: " + mProgram);

        GLES20.glUseProgram(mProgram);
        GLUtils.checkGlError("glUseProgram");

        // Disable blending.
        GLES20.glDisable(GLES20.GL_BLEND);

        // Enable culling.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        // The quad's first triangle (bottom-left, bottom-right, top-left) winds counterclockwise,
        // so it is front-facing under GL's default winding. If the rotation turns its back toward
        // the camera, it is culled.
        GLES20.glCullFace(GLES20.GL_BACK);

        // bind vbo
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mTexVerticesBufferIdx[0]);
        GLES20.glEnableVertexAttribArray(mTexCoordHandle);
        // Stride 0 means tightly packed data, and offset 0 is into the bound VBO. GL records the
        // bound buffer with the pointer, so unbinding afterwards does not break the attribute.
        GLES20.glVertexAttribPointer(
                mTexCoordHandle, COORDS_PER_VERTEX_TEX,
                GLES20.GL_FLOAT, false,
                0, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, mPosVerticesBufferIdx[0]);
        GLES20.glEnableVertexAttribArray(mPosCoordHandle);
        GLES20.glVertexAttribPointer(
                mPosCoordHandle, COORDS_PER_VERTEX_POS,
                GLES20.GL_FLOAT, false,
                0, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLUtils.checkGlError("vertex attribute setup");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLUtils.checkGlError("glActiveTexture");


        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex0);

        GLUtils.checkGlError("glBindTexture");

        // The sampler reads unit 0, which matches the glActiveTexture(GL_TEXTURE0) call above.
        GLES20.glUniform1i(mTexSamplerHandle, 0);

        GLUtils.initTexParams();

        // The matrix is rebuilt from identity on each frame, so the rotation does not accumulate
        // between draws.
        Matrix.setIdentityM(transformMatrix, 0);
        Matrix.rotateM(transformMatrix, 0, rotatedAngle, 0.0f, 1.0f, 0.0f);

        // Model-view, then model-view-projection.
        Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, transformMatrix, 0);

        // The result is projection × view × model, so the rotation applies to vertices first and
        // the projection last.
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvMatrix, 0);

        // position(0) is needed because glUniformMatrix4fv reads from the buffer's current
        // position.
        mTransformMatrix.put(mvpMatrix).position(0);
        GLES20.glUniformMatrix4fv(mTransformHandle, 1, false, mTransformMatrix);

        Matrix.setIdentityM(mSTMatrix, 0);
        mSTTransformMatrix.put(mSTMatrix).position(0);
        GLES20.glUniformMatrix4fv(muSTMatrixHandle, 1, false, mSTTransformMatrix);

        // 12 position floats divided by 3 gives 4 vertices, which form two triangles in the strip.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, POS_VERTICES.length / COORDS_PER_VERTEX_POS);

    }

    public void setMugParams(
            ModelType.MugFace currMugFace,
            float mugPhotoWidthMM,
            float mugPhotoHeightMM,
            float mugPhotoDiameterMM) {

    }

    /**
     * The program is deleted only if it exists. The buffers are deleted unconditionally, which is
     * harmless because GL ignores name 0. The direct FloatBuffers are kept, so init can regenerate
     * the VBOs from them.
     */
    public void delete() {
        Log.i(TAG, "delete:: mProgram: " + mProgram);
        if (mProgram != 0) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
        }
        GLES20.glDeleteBuffers(2, new int[]{mPosVerticesBufferIdx[0], mTexVerticesBufferIdx[0]}, 0);

        mPosVerticesBufferIdx[0] = 0;
        mTexVerticesBufferIdx[0] = 0;
    }


}

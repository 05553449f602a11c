/*
 * Draws a photo texture wrapped around part of a unit-radius cylinder using OpenGL ES 2.0.
 * setMugParams must run before init, because init turns the photo width and diameter into an
 * angular span and builds one vertex column per degree, then uploads the columns to two VBOs.
 * createProgram compiles the shaders and looks up their handles. draw binds those VBOs and the
 * caller's texture, combines a per-face rotation with the caller's view and projection matrices,
 * and draws a triangle strip. delete frees the program and buffers, so init and createProgram can
 * rebuild them.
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
import java.util.ArrayList;

import static android.opengl.GLES20.*;

/**
 * Cylinder 2d surface, using shaders.
 */
public class Cylinder2D extends Frame2D {

    public static final int COORDS_PER_VERTEX_POS = 3;
    public static final int COORDS_PER_VERTEX_TEX = 2;
    public static final int FLOAT_SIZE_BYTES = 4;

	/**
	 * One-element arrays holding GL buffer names, where 0 means not yet allocated; init and delete
	 * test and reset this value.
	 */
	public int[] mTexVerticesBufferIdx = new int[1];
	public int[] mPosVerticesBufferIdx = new int[1];
	public FloatBuffer mTexVertices0;
	public FloatBuffer mPosVertices0;

	// program handles. this matches the fragment shader
	// GL program construction.
	public int mProgram;
	public int mTexSamplerHandle;
	public int mTexCoordHandle;
	public int mPosCoordHandle;
	public float[] transformMatrix = new float[16];
	public float[] mSTMatrix = new float[16];
	public FloatBuffer mTransformMatrix;
	public FloatBuffer mSTTransformMatrix;
	public int mTransformHandle;
	public int muSTMatrixHandle;
	/**
	 * flipRotationAngle and imageRotateAngle are set in init from the face and applied in draw,
	 * about the Z and Y axes respectively.
	 */
	private float flipRotationAngle;
	private float imageRotateAngle;
	private float photoSpanDegrees;

	/**
	 * Crop edges stored as fractions of the frame size, filled by setImageSize.
	 */
	public float mCropPosX0;
	public float mCropPosY0;
	public float mCropPosX1;
	public float mCropPosY1;

	public int mFrameOrientation;
	public int mFrameWidth;
	public int mFrameHeight;
	
	public int mCanvasWidth;
	public int mCanvasHeight;
	
	public ModelType.MugFace mFace;
	public float mPhotoWidthMM;
	public float mPhotoHeightMM;
	public float mDiameterMM;

	private static final String TAG = Cylinder2D.class.getName();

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

	@Override
	public void init() {
		Log.i(TAG, "init::");

		// Arc length divided by radius gives radians, converted to degrees; a width of 200 mm on
		// an 80 mm diameter gives 200 / 40 = 5 rad, about 286.5 degrees. A positive diameter is
		// required.
		photoSpanDegrees = (float) (((double) mPhotoWidthMM / (0.5f * mDiameterMM)) * (180 / Math.PI));
		Log.i(TAG, "init:: photoSpanDegrees: " + photoSpanDegrees);

		// With a 286.5 degree span, the gap is 143.2 and the shift is 71.6, so BACK rotates by
		// 214.9, CENTRE by 143.2 and any other face by 71.6 degrees.
		float angleGap = 0.5f * photoSpanDegrees;
		float angleShift = 0.25f * photoSpanDegrees;
		if (mFace.equals(ModelType.MugFace.BACK))
		{
			flipRotationAngle = (angleGap + angleShift);
			imageRotateAngle = -0.4f;
		}
		else if (mFace.equals(ModelType.MugFace.CENTRE))
		{
			flipRotationAngle = angleGap;
			imageRotateAngle = 0.0f;
		}
		else
		{
			flipRotationAngle = (angleGap - angleShift);
			imageRotateAngle = -0.4f;
		}

		// Half the photo height in radius units, so the strip runs from z = +bound to z = -bound;
		// 95 mm on an 80 mm diameter gives 95 / 40 * 0.5 = 1.1875.
		double texZBound = ((double) mPhotoHeightMM / (0.5f * mDiameterMM)) * 0.5;
		
		// Buffer for texture vertex data. If buffer doesn't exist, then allocate it.
		if (mTexVertices0 == null) {
			ArrayList<Float> lTexCoordList = new ArrayList<Float>();

			// The loop runs for i from 0 while i < span + 1, giving floor(span) + 1 columns, 288
			// for 286.5. Each column adds a v = 0 and a v = 1 pair, so u can slightly exceed 1 on
			// the last column.
			for (float i = 0; i < photoSpanDegrees + 1; i += 1) {
				float x0 = i / photoSpanDegrees;
				float y0 = 0;
				float x1 = i / photoSpanDegrees;
				float y1 = 1;
				lTexCoordList.add(x0);
				lTexCoordList.add(y0);
				lTexCoordList.add(x1);
				lTexCoordList.add(y1);
			}
			float[] lTexCoordArray = new float[lTexCoordList.size()];
			for (int i = 0; i < lTexCoordArray.length; i++)
				lTexCoordArray[i] = lTexCoordList.get(i);

			mTexVertices0 = ByteBuffer.allocateDirect(lTexCoordArray.length * FLOAT_SIZE_BYTES)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			mTexVertices0.put(lTexCoordArray).position(0);
		}

		if (mPosVertices0 == null) {
			ArrayList<Float> lPosVertexList = new ArrayList<Float>();

			// Uses the same loop bounds as the texture loop so the vertex counts match. Each
			// column places two points at the same angle on the unit circle in the XY plane, top
			// first to pair with v = 0.
			for (float i = 0; i < photoSpanDegrees + 1; i += 1) {

				double angle1 = i * Math.PI / (180);
				double radius = 1.0;
				double x1 = radius * Math.sin(angle1);
				double y1 = radius * Math.cos(angle1);
				
				double angle2 = i * Math.PI / (180);
				double x2 = radius * Math.sin(angle2);
				double y2 = radius * Math.cos(angle2);

				double z1 = texZBound;
				double z2 = -texZBound;
				
				lPosVertexList.add((float) x1);
				lPosVertexList.add((float) y1);
				lPosVertexList.add((float) z1);
				
				lPosVertexList.add((float) x2);
				lPosVertexList.add((float) y2);
				lPosVertexList.add((float) z2);

			}
			float[] lPosVerticesArray = new float[lPosVertexList.size()];
			for (int i = 0; i < lPosVerticesArray.length; i++)
				lPosVerticesArray[i] = lPosVertexList.get(i);

			mPosVertices0 = ByteBuffer.allocateDirect(lPosVerticesArray.length * FLOAT_SIZE_BYTES)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			mPosVertices0.put(lPosVerticesArray).position(0);
		}

	    // Initialize vbo.
	    if (mPosVerticesBufferIdx[0] == 0 || mTexVerticesBufferIdx[0] == 0) {
	    	
	      // Allocate buffer IDs.
	      int[] lNewVboIds = new int[2];
	      glGenBuffers(2, lNewVboIds, 0);

	      // Allocate VBO for position vertex.
	      Log.i(TAG, "init:: allocate VBO: " + lNewVboIds[0]);
	      glBindBuffer(GL_ARRAY_BUFFER, lNewVboIds[0]);
	      // The size is in bytes, so the float capacity is multiplied by 4; the buffer position
	      // was reset to 0 above so all data is read.
	      glBufferData(GL_ARRAY_BUFFER, mPosVertices0.capacity() * FLOAT_SIZE_BYTES, mPosVertices0, GL_STATIC_DRAW);
	      
	      Log.i(TAG, "init:: allocate VBO: " + lNewVboIds[1]);

	      // Allocate VBO for texture vertex.
	      glBindBuffer(GL_ARRAY_BUFFER, lNewVboIds[1]);
	      glBufferData(GL_ARRAY_BUFFER, mTexVertices0.capacity() * FLOAT_SIZE_BYTES, mTexVertices0, GL_STATIC_DRAW);

	      mPosVerticesBufferIdx[0] = lNewVboIds[0];
	      mTexVerticesBufferIdx[0] = lNewVboIds[1];

	      // Unbind the buffer objects after setting them up.
	      glBindBuffer(GL_ARRAY_BUFFER, 0);
	    }

		// create an identity matrix.
		Matrix.setIdentityM(transformMatrix, 0);
		Matrix.setIdentityM(mSTMatrix, 0);

		// Direct buffers are allocated once and refilled each frame by draw.
		if (mTransformMatrix == null)
		{
			mTransformMatrix = ByteBuffer.allocateDirect(transformMatrix.length * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			mTransformMatrix.put(transformMatrix).position(0);
		}
		
		if (mSTTransformMatrix == null)
		{
			mSTTransformMatrix = ByteBuffer.allocateDirect(mSTMatrix.length * 4)
					.order(ByteOrder.nativeOrder()).asFloatBuffer();
			mSTTransformMatrix.put(mSTMatrix).position(0);
		}
	}

	@Override
	public void createProgram() {
		// Builds only once per program lifetime; delete resets mProgram to 0 so a later call
		// rebuilds it. This needs a current GL context.
		if (mProgram == 0) {
			// Create a new program from the vertex/fragment shaders.
			mProgram = GLUtils.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
			// Get the attributes.
			Log.i(TAG, "createProgram:: mProgram:" + mProgram);
			glUseProgram(mProgram);
			mTexSamplerHandle = glGetUniformLocation(mProgram, "tex_sampler");
			mTexCoordHandle = glGetAttribLocation(mProgram, "a_texCoord");
			mPosCoordHandle = glGetAttribLocation(mProgram, "a_position");
			mTransformHandle = glGetUniformLocation(mProgram, "u_matTransform");
			muSTMatrixHandle = glGetUniformLocation(mProgram, "u_matSTTransform");
		}
	}

	@Override
	public void setImageSize(int pos_x, int pos_y, int width, int height, int frame_width,
			int frame_height, int orientation) {
		Log.d(TAG, "setImageSize:: texPosX: " + pos_x + " texPosY: " + pos_y);
		Log.d(TAG, "setImageSize:: texWidth: " + width + " texHeight: " + height);
		Log.d(TAG, "setImageSize:: bitmapWidth: " + frame_width + " bitmapHeight: " + frame_height);
		// Coordinates become fractions of the frame; pos_x 100 with width 200 in a 400-wide frame
		// gives 0.25 to 0.75. A zero frame size yields infinite or NaN values.
		mCropPosX0 = (1.0f * pos_x) / frame_width;
		mCropPosY0 = (1.0f * pos_y) / frame_height;
		mCropPosX1 = (1.0f * (pos_x + width)) / frame_width;
		mCropPosY1 = (1.0f * (pos_y + height)) / frame_height;
		mFrameWidth = frame_width;
		mFrameHeight = frame_height;
		mFrameOrientation = orientation;
	}

	@Override
	public void setCanvasSize(int width, int height) {
		Log.d(TAG, "setCanvasSize:: canvasWidth: " + width + " canvasHeight: " + height);
		mCanvasWidth = width;
		mCanvasHeight = height;
	}
	
	@Override
	public void setMugParams(ModelType.MugFace face, float widthMM, float heightMM, float diameterMM) {
		Log.d(TAG, "setMugParams:: face: " + face + " diameter: " + diameterMM);
		Log.d(TAG, "setMugParams:: widthMM: " + widthMM + " heightMM: " + heightMM);
		mFace = face;
		mPhotoWidthMM = widthMM;
		mPhotoHeightMM = heightMM;
		mDiameterMM = diameterMM;
	}

	private final float[] mvMatrix = new float[16];
	private final float[] mvpMatrix = new float[16];

		@Override
		public void draw(float[] viewMatrix, float[] projectionMatrix, int pTexture) {

			Log.d(TAG, "draw:: mProgram: " + mProgram);
			glUseProgram(mProgram);
			GLUtils.checkGlError("glUseProgram");

			// blending
			glDisable(GLES20.GL_BLEND);

            // cull front face
            GLES20.glEnable(GLES20.GL_CULL_FACE);
	        // Front-facing triangles are discarded, so only back-facing triangles of the strip are
	        // rasterized.
	        GLES20.glCullFace(GLES20.GL_FRONT);

			// Set up texture vertex coords.
			glBindBuffer(GL_ARRAY_BUFFER, mTexVerticesBufferIdx[0]);
			glEnableVertexAttribArray(mTexCoordHandle);
			// Stride 0 means tightly packed, and offset 0 points into the currently bound VBO. The
			// attribute keeps that buffer, so unbinding afterwards is allowed.
			glVertexAttribPointer(mTexCoordHandle, COORDS_PER_VERTEX_TEX, GL_FLOAT, false, 0, 0);

			// Set up position vertex coords.
			glBindBuffer(GL_ARRAY_BUFFER, mPosVerticesBufferIdx[0]);
			glEnableVertexAttribArray(mPosCoordHandle);
			glVertexAttribPointer(mPosCoordHandle, COORDS_PER_VERTEX_POS, GL_FLOAT, false, 0, 0);

			// Unbind the buffer objects after setting them up.
			glBindBuffer(GL_ARRAY_BUFFER, 0);

			GLUtils.checkGlError("vertex attribute setup");

			glActiveTexture(GL_TEXTURE0);
			GLUtils.checkGlError("glActiveTexture");
			glBindTexture(GL_TEXTURE_2D, pTexture);
			GLUtils.checkGlError("glBindTexture");

			// The sampler reads unit 0, matching the glActiveTexture call above.
			glUniform1i(mTexSamplerHandle, 0);
			GLUtils.initTexParams();

			// Rebuilt from identity each frame. rotateM post-multiplies, so vertices are turned
			// about Y first and then about Z; the final matrix is projection * view * model.
			Matrix.setIdentityM(transformMatrix, 0);
			Matrix.rotateM(transformMatrix, 0, flipRotationAngle, 0.0f, 0.0f, 1.0f);
			Matrix.rotateM(transformMatrix, 0, imageRotateAngle, 0.0f, 1.0f, 0.0f);
		
			Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, transformMatrix, 0);

			// Calculate the projection and view transformation
			Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, mvMatrix, 0);

			mTransformMatrix.put(mvpMatrix).position(0);
			
			glUniformMatrix4fv(mTransformHandle, 1, false, mTransformMatrix);

			// The texture transform stays identity, so v_texCoord equals a_texCoord.
			Matrix.setIdentityM(mSTMatrix, 0);

			mSTTransformMatrix.put(mSTMatrix).position(0);
			
			glUniformMatrix4fv(muSTMatrixHandle, 1, false, mSTTransformMatrix);
			
			// Three floats per position give the vertex count; 288 columns times 2 gives 576
			// vertices, which the strip draws as 574 triangles.
			glDrawArrays(GL_TRIANGLE_STRIP, 0, mPosVertices0.limit() / 3);
		}

	@Override
	public void delete() {
		Log.i(TAG, "delete:: mProgram: " + mProgram);
		if (mProgram != 0)
		{
			glDeleteProgram(mProgram);
			mProgram = 0;
		}
		// Both names are deleted together, and GL ignores names of 0. Resetting them lets init
		// upload again, while the CPU-side FloatBuffers are kept.
		int[] bufferIdx = new int[2];
		bufferIdx[0] = mPosVerticesBufferIdx[0];
		bufferIdx[1] = mTexVerticesBufferIdx[0];
		glDeleteBuffers(2, bufferIdx, 0);
		mPosVerticesBufferIdx[0] = 0;
		mTexVerticesBufferIdx[0] = 0;
	}

}

/*
 * Wraps a native face library loaded in the static block, whose per-object state lives behind
 * mNativeFaceDetContext. It offers three call sequences: detection on a file or bitmap; face
 * extraction, where getDLibFaces or getVisionFaces returns a count that is then passed to the
 * matching get...FaceData; and clustering, where initFaceDescriptorList, repeated
 * addFaceDescriptor and applyDBSCANCluster are followed by cluster counts. Every native method is
 * synchronized, so calls on one instance run one at a time.
 */
package com.dranoto.dlib;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FaceDetJNI {
  private static final String TAG = "FaceDetJNI";
  /**
   * Number of pixel buffers made up front by the two-argument constructor; more are added on
   * demand.
   */
  private static final int NO_OF_BUFFERS = 10;
  private int nBufferSize;
  private String landMarkPath;
  /**
   * Buffers are reused across calls: each returned FaceParam at index i shares buffer i, so a
   * later extraction overwrites the pixels of earlier results.
   */
  private ArrayList<ByteBuffer> mFaceBuffers = new ArrayList<>();
  // Used by native code
  private long mNativeFaceDetContext;

  public FaceDetJNI() {
  }

  public FaceDetJNI(String landMarkPath) {
    this.jniInit(landMarkPath);
  }

  /**
   * Makes the buffers but does not start native code, so init must be called afterwards. Buffers
   * hold three bytes per pixel of a square image, so imageSize 160 gives 160 * 160 * 3 = 76,800
   * bytes each.
   */
  public FaceDetJNI(String landMarkPath, int imageSize) {
    this.nBufferSize = imageSize * imageSize * 3;
    for(int i = 0; i < NO_OF_BUFFERS; ++i) {
      ByteBuffer byteBuffer = ByteBuffer.allocateDirect(nBufferSize).order(ByteOrder.LITTLE_ENDIAN);
      this.mFaceBuffers.add(byteBuffer);
    }
    this.landMarkPath = landMarkPath;
  }

  public void init() {
    this.jniInit(this.landMarkPath);
  }

  public List<FaceObject> detect(String bkPath) {
    FaceObject[] faces = this.jniDetect(bkPath);
    // Arrays.asList returns a fixed-size list backed by the native array.
    return Arrays.asList(faces);
  }

  public List<FaceObject> detect(Bitmap bkBitmap) {
    FaceObject[] faces = this.jniBitmapDetect(bkBitmap);
    return Arrays.asList(faces);
  }

  public void initFaceDescriptorList() {
    this.jniFaceRecogTFInit();
  }

  public void addFaceDescriptor(float[] faceDescriptor) {
    this.jniFaceRecogAddFaceDescriptor(faceDescriptor);
  }

  public List<FaceObject> applyDBSCANCluster(float epsilon, int min, int faceSelection) {
    FaceObject[] clusteredFaces = this.jniDBSCANCluster(epsilon, min, faceSelection);
    // A null native result is passed on as null rather than an empty list.
    return clusteredFaces != null?Arrays.asList(clusteredFaces):null;
  }

  public int getDLibFaces(String bkPath) {
    return this.jniExtractFaces(bkPath);
  }

  public List<FaceParam> getDLibFaceData(int size) {
    if(size > 0) {
      List<FaceParam> faceList = new ArrayList<>();
      // Grows the pool so index size - 1 exists; with 12 faces and 10 buffers, two more are added.
      while(size > this.mFaceBuffers.size()) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(this.nBufferSize).order(ByteOrder.LITTLE_ENDIAN);
        this.mFaceBuffers.add(byteBuffer);
      }
      for(int i = 0; i < size; ++i) {
        FaceParam face = new FaceParam();
        face.mBuffer = this.mFaceBuffers.get(i);
        this.jniGetFaceData(face, i);
        ((Buffer) face.mBuffer).rewind();
        faceList.add(face);
      }
      return faceList;
    } else {
      // Zero or negative counts give null, not an empty list.
      return null;
    }
  }

  public int getClustersCount() {
    return this.jniGetClustersCount();
  }

  public int getNonClusters() {
    return this.jniGetNonClusters();
  }

  public void initAddFaceRects() {
    this.jniVisionInitAddFaceRects();
  }

  public void addFaceRects(int left, int top, int right, int bottom) {
    this.jniVisionAddFaceRects(left, top, right, bottom);
  }

  public int getVisionFaces(String bkPath) {
    return this.jniVisionExtractFaces(bkPath);
  }

  public int getVisionFacesBitmap(FaceParam faceParam, int width, int height, int faceRotationDegree) {
    return this.jniVisionExtractFacesBitmap(faceParam, width, height, faceRotationDegree);
  }

  public List<FaceParam> getVisionFaceData(int size) {
    Log.d(TAG, "getVisionFaceData faces: " + size);
    if(size > 0) {
      List<FaceParam> faceList = new ArrayList<>();
      while(size > this.mFaceBuffers.size()) {
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(this.nBufferSize).order(ByteOrder.LITTLE_ENDIAN);
        this.mFaceBuffers.add(byteBuffer);
      }
      for(int i = 0; i < size; ++i) {
        FaceParam face = new FaceParam();
        face.mBuffer = this.mFaceBuffers.get(i);
        this.jniVisionGetFaceData(face, i);
        ((Buffer) face.mBuffer).rewind();
        faceList.add(face);
      }
      return faceList;
    } else {
      return null;
    }
  }

  @Override
  protected void finalize() throws Throwable {
    super.finalize();
    // Native state is released when the object is finalized as well as on an explicit release
    // call.
    this.release();
  }

  public void release() {
    this.jniDeInit();
  }

  private static native void jniNativeClassInit();

  private synchronized native int jniInit(String landMarkPath);

  private synchronized native FaceObject[] jniDetect(String path);

  private synchronized native FaceObject[] jniBitmapDetect(Bitmap bitmap);

  private synchronized native FaceObject[] jniDBSCANCluster(float epsilon, int min, int faceSelection);

  private synchronized native int jniFaceRecogTFInit();

  private synchronized native int jniFaceRecogAddFaceDescriptor(float[] faceDescriptor);

  private synchronized native int jniDeInit();

  private synchronized native int jniExtractFaces(String path);

  private synchronized native int jniGetFaceData(FaceParam face, int index);

  private synchronized native int jniGetNonClusters();

  private synchronized native int jniGetClustersCount();

  private synchronized native int jniVisionInitAddFaceRects();

  private synchronized native int jniVisionAddFaceRects(int left, int top, int right, int bottom);

  private synchronized native int jniVisionExtractFaces(String path);

  private synchronized native int jniVisionExtractFacesBitmap(FaceParam faceParam, int width, int height, int faceRotationDegree);

  private synchronized native int jniVisionGetFaceData(FaceParam face, int index);

  static {
    // If the library is missing only an error is logged; later native calls then throw
    // UnsatisfiedLinkError.
    try {
      System.loadLibrary("android_dlib");
      jniNativeClassInit();
      Log.d("FaceDetJNI", "jniNativeClassInit success");
    } catch (UnsatisfiedLinkError e) {
      Log.e("FaceDetJNI", "library not found");
    }
  }
}

/*
 * Defines the fixed set of renderable products. Each one bundles a display name, texture settings,
 * whether the user image is flipped vertically, whether a shadow is drawn, a light position, a
 * camera, and near and far clip distances. The constructor splits a three-row camera array into
 * separate position, target and up vectors, and the getters return those stored arrays as they
 * are. Each constant is a single shared instance, so a change made through a setter is seen by
 * every user of that constant.
 */
package com.dranoto.modelviewer.engine;

/**
 * Enum type contain model type data.
 * 
 * 
 */
public enum ModelType {

  /**
   * The six photo blocks share the camera position, up vector and light. They differ only in the
   * view target's height and the near distance: 7.8 for 6x4 and 4x6, 10.3 for 8x6 and 6x8, and
   * 12.8 for 10x8 and 8x10.
   */
  PHOTO_BLOCK_6x4("Photo Block 6x4", "", "", 0, 0, 0, false, false, new float[] { 2.0f, 2.0f,
      2.0f, 1.0f }, new float[][] {
      { -8.0f, 8.0f, 20.0f }, { 0.0f, 0.5f, 0.0f }, { 0.0f, 1.0f, 0.0f } }, 7.8f, 100.0f),

  PHOTO_BLOCK_8x6("Photo Block 8x6", "", "", 0, 0, 0, false, false, new float[] { 2.0f, 2.0f,
      2.0f, 1.0f }, new float[][] {
      { -8.0f, 8.0f, 20.0f }, { 0.0f, 0.15f, 0.0f }, { 0.0f, 1.0f, 0.0f } }, 10.3f, 100.0f),

  PHOTO_BLOCK_10x8("Photo Block 10x8", "", "", 0, 0, 0, false, false, new float[] { 2.0f, 2.0f,
      2.0f, 1.0f }, new float[][] {
      { -8.0f, 8.0f, 20.0f }, { 0.0f, -0.1f, 0.0f }, { 0.0f, 1.0f, 0.0f } }, 12.8f, 100.0f),

  PHOTO_BLOCK_4x6("Photo Block 4x6", "", "", 0, 0, 0, false, false, new float[] { 2.0f, 2.0f,
      2.0f, 1.0f }, new float[][] {
      { -8.0f, 8.0f, 20.0f }, { 0.0f, 0.25f, 0.0f }, { 0.0f, 1.0f, 0.0f } }, 7.8f, 100.0f),

  PHOTO_BLOCK_6x8("Photo Block 6x8", "", "", 0, 0, 0, false, false, new float[] { 2.0f, 2.0f,
      2.0f, 1.0f }, new float[][] {
      { -8.0f, 8.0f, 20.0f }, { 0.0f, 0.0f, 0.0f }, { 0.0f, 1.0f, 0.0f } }, 10.3f, 100.0f),

  PHOTO_BLOCK_8x10("Photo Block 8x10", "", "", 0, 0, 0, false, false, new float[] { 2.0f, 2.0f,
      2.0f, 1.0f }, new float[][] {
      { -8.0f, 8.0f, 20.0f }, { 0.0f, -0.25f, 0.0f }, { 0.0f, 1.0f, 0.0f } }, 12.8f, 100.0f),

  /**
   * The mug is the only constant whose image is flipped, and it uses a camera placed above the
   * origin with a near distance of 3.0.
   */
  MUG("Mug", "", "", 0, 0, 0, true, false, new float[] { 2.0f, 2.0f, 2.0f, 1.0f }, new float[][] {
      { 0.0f, 7.0f, 0.1f }, { 0.0f, 0.0f, 0.0f }, { 0.0f, 1.0f, 0.0f } }, 3.0f, 100.0f);

  private String modelName;
  private String modelUri;
  private int modelTextureCount;
  private int textureWidth;
  private int textureHeight;
  private String userTextureFilename;
  private boolean isFlipImage;
  private boolean isDrawShadow;
  /**
   * Stored by reference, and getLightPosition returns this same array, as the camera getters do
   * with theirs, so writing into a returned array changes the constant for everyone.
   */
  private float[] lightPosition;
  private float[] cameraView;
  private float[] cameraPos;
  private float[] cameraUp;
  private float frustrumNear;
  private float frustrumFar;

  /**
   * Evaluates to the number of constants, seven; an enum's static fields are initialized after its
   * constants, so values() is ready here.
   */
  public static final int USER_TEXTURES_COUNT = ModelType.values().length;

  /**
   * Each row of cameraView must hold at least three values; the rows are copied element by element
   * into new arrays, so the two-dimensional array passed in is not kept.
   */
  ModelType(String name, String modelUri, String userTextureFileName, int textureWidth,
      int textureHeight, int textureCount, boolean isFilpImage, boolean isDrawShadow,
      float[] lightPosition, float[][] cameraView, float frustrumNear, float frustrumFar) {
    this.modelName = name;
    this.modelUri = modelUri;
    this.modelTextureCount = textureCount;
    this.textureWidth = textureWidth;
    this.textureHeight = textureHeight;
    this.userTextureFilename = userTextureFileName;
    this.isFlipImage = isFilpImage;
    this.isDrawShadow = isDrawShadow;
    this.lightPosition = lightPosition;
    // Rows of the camera array: position, view target, up vector.
    this.cameraPos = new float[3];
    cameraPos[0] = cameraView[0][0];
    cameraPos[1] = cameraView[0][1];
    cameraPos[2] = cameraView[0][2];
    this.cameraView = new float[3];
    this.cameraView[0] = cameraView[1][0];
    this.cameraView[1] = cameraView[1][1];
    this.cameraView[2] = cameraView[1][2];
    this.cameraUp = new float[3];
    this.cameraUp[0] = cameraView[2][0];
    this.cameraUp[1] = cameraView[2][1];
    this.cameraUp[2] = cameraView[2][2];
    this.frustrumNear = frustrumNear;
    this.frustrumFar = frustrumFar;
  }

  public String getModelName() {
    return modelName;
  }

  public void setModelName(String modelName) {
    this.modelName = modelName;
  }

  public String getModelUri() {
    return modelUri;
  }

  public void setModelUri(String modelUri) {
    this.modelUri = modelUri;
  }

  public int getTextureWidth() {
    return textureWidth;
  }

  public int getTextureHeight() {
    return textureHeight;
  }

  public String getUserTextureFilename() {
    return userTextureFilename;
  }

  public boolean isFlipImage() {
    return isFlipImage;
  }

  public float[] getLightPosition() {
    return lightPosition;
  }

  public float[] getCameraView() {
    return cameraView;
  }

  public float[] getCameraPosition() {
    return cameraPos;
  }

  public float[] getCameraUp() {
    return cameraUp;
  }

  public boolean isDrawShadow() {
    return isDrawShadow;
  }

  public float getFrustrumNear() {
    return frustrumNear;
  }

  /**
   * Changing the near or far distance alters this constant for all callers for the rest of the
   * process.
   */
  public void setFrustrumNear(float frustrumNear) {
    this.frustrumNear = frustrumNear;
  }

  public float getFrustrumFar() {
    return frustrumFar;
  }

  public void setFrustrumFar(float frustrumFar) {
    this.frustrumFar = frustrumFar;
  }

  /**
   * Front, back or center of a Mug
   */
  public enum MugFace {
    FRONT, BACK, CENTRE
  }
}

/*
 * Fixed 1024 by 1024 size for off-screen bitmap rendering, plus near and far clip distances.
 */
package com.dranoto.modelviewer.engine;

/**
 * Get information about constants.
 * 
 * 
 */
public class ModelViewerConstants {

  public static final int renderWidth = 1024;
  public static final int renderHeight = 1024;

  public static final float near = 1.0f;
  public static final float far = 100.0f;

}

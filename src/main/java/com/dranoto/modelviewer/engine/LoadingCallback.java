package com.dranoto.modelviewer.engine;

/**
 * Callback methods for display events.
 * 
 * 
 */
public interface LoadingCallback {

  /**
   * Error while obtaining data for 3D model.
   * 
   * @param errMessage detail information about the error.
   * */
  void onLoadModelError(String errMessage);

  /**
   * Obtain data for 3D model successfully.
   * 
   * @param successMessage information about success data.
   * */
  void onLoadModelComplete(String successMessage);

  /**
   * Render a model to file successfully.
   * 
   * @param fileName file contain information that has been created.
   * */
  void onRenderBitmapComplete(String fileName);
}

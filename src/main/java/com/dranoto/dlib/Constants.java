/*
 * Supplies fixed names of the face recognition, face shape, five-point landmark and facenet model
 * files, and an absolute folder path on device storage for profiling logs.
 */
package com.dranoto.dlib;

public final class Constants {
  public static String getResnetModelPath() {
    return "dlib_face_recognition_resnet_model_v1.dat";
  }

  public static String getFaceShapeModelPath() {
    return "shape_predictor_68_face_landmarks.dat";
  }

  public static String getFaceLandmarkModelPath() {
    return "shape_predictor_5_face_landmarks.dat";
  }

  public static String getProfileLogFolder() {
    return "/storage/emulated/0/FaceRecognitionDemoLog";
  }

  public static String getFacenetModelPath() {
    return "optimized_facenet.pb";
  }
}

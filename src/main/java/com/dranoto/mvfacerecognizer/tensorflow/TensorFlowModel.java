/*
 * Wraps a TensorFlow graph that maps one face image to an embedding vector. create loads the graph
 * from assets and sizes the buffers. getEmbeddings prewhitens the bytes, feeds them to "input" as
 * a 1×size×size×3 tensor and fetches "embeddings".
 */
package com.dranoto.mvfacerecognizer.tensorflow;

import android.content.res.AssetManager;
import android.util.Log;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class TensorFlowModel {
  private static final String TAG = "TensorFlowModel";

  private TensorFlowInferenceInterface inferenceInterface;
  private static final String inputName = "input";
  private int inputSize = 160;
  private static final String outputName = "embeddings";
  private String[] outputNames;
  private int numClasses;
  private float[] floatValues;
  private boolean logStats = false;

  private TensorFlowModel() {}

  public static TensorFlowModel create(
      AssetManager assetManager,
      String modelFileName,
      int inputSize) {
    Log.i(TAG, "create");
    TensorFlowModel model = new TensorFlowModel();
    model.inferenceInterface = new TensorFlowInferenceInterface(assetManager, modelFileName);
    model.outputNames = new String[] {outputName};
    // One float per byte of an RGB image, e.g. 160×160×3 = 76800; getEmbeddings reuses this buffer
    // on every call.
    model.floatValues = new float[inputSize * inputSize * 3];
    model.inputSize = inputSize;

    // The embedding length is read from the second dimension of the output's shape, so the outputs
    // array fits whatever the graph declares.
    long lastIndex = model.inferenceInterface.graphOperation(outputName)
        .output(0).shape().size(1);
    model.numClasses = (int) lastIndex;
    return model;
  }

  public void close() {
    inferenceInterface.close();
  }

  // Normalizes the pixels by their own mean and standard deviation
  private void prewhiten(byte[] bytes) {
    double sum = 0.0D;

    for (int i = 0; i < bytes.length; i++) {
      // & 0xFF reads each byte as 0 to 255 instead of as a signed value.
      sum += (bytes[i] & 0xFF);
    }
    double mean = sum / bytes.length;

    sum = 0.0D;
    for (int i = 0; i < bytes.length; i++) {
      sum += ((bytes[i] & 0xFF) - mean) * ((bytes[i] & 0xFF) - mean);
    }
    double std = Math.sqrt(sum / (bytes.length));
    // The floor 1/sqrt(n) prevents division by zero: a uniform image has std 0, so every value
    // becomes 0 rather than NaN.
    double stdAdj = Math.max(std, 1.0 / Math.sqrt(bytes.length));

    for (int i = 0; i < bytes.length; i ++) {
      floatValues[i] = (float) (((bytes[i] & 0xFF) - mean) / stdAdj);
    }
  }

  // When user calls this method, this instance of TensorFlowModel should
  // only process one single face at a time!
  public float[] getEmbeddings(byte[] data) {
    Log.d(TAG, "getEmbeddings");
    prewhiten(data);

    inferenceInterface.feed(inputName, floatValues, 1, inputSize, inputSize, 3);

    inferenceInterface.run(outputNames, logStats);

    float[] outputs = new float[numClasses];
    inferenceInterface.fetch(outputName, outputs);

    return outputs;
  }
}

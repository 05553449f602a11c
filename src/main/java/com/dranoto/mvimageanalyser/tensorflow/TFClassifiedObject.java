package com.dranoto.mvimageanalyser.tensorflow;

import java.util.List;

/**
 * One label of an image classification: the label, its confidence (0 to 1) and the feature
 * vector the classifier computed for the image.
 */
public class TFClassifiedObject {
    private final String label;
    private final double confidence;
    private final List<Float> features;

    public TFClassifiedObject(String label, double confidence, List<Float> features) {
        this.label = label;
        this.confidence = confidence;
        this.features = features;
    }

    public String getLabel() {
        return label;
    }

    public double getConfidence() {
        return confidence;
    }

    public List<Float> getFeatures() {
        return features;
    }
}

package ai.ixritra.internal.common;

/**
 * One classification label of an image. A label counts only when its confidence is above the lower
 * limit of the model that gave it.
 */
public class Label {
    private String label;
    private double confidence;
    private double confidenceLevelLowerLimit;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    public void setConfidenceLevelLowerLimit(double confidenceLevelLowerLimit) {
        this.confidenceLevelLowerLimit = confidenceLevelLowerLimit;
    }

    public boolean isConfidenceEnough() {
        return label != null && confidence > confidenceLevelLowerLimit;
    }

    /**
     * Any label naming food, such as "fast food".
     */
    public boolean isFood() {
        return isConfidenceEnough() && label.contains("food");
    }

    public boolean isDocument() {
        return isConfidenceEnough() && label.equals("document");
    }
}

package com.dranoto.dlib;

/**
 * A face found in an image: its rectangle in the image's pixels, the image, the face's embedding
 * vector as text (see mvfacerecognizer.util.FileUtils.convertArrayToString) and the cluster
 * (person) it was put in. FaceDetJNI's native code creates these with the no-argument
 * constructor and the setters.
 */
public class FaceObject {
    private int left;
    private int top;
    private int right;
    private int bottom;
    private String imagePath;
    private String embeddings;
    private int cluster;

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getEmbeddings() {
        return embeddings;
    }

    public void setEmbeddings(String embeddings) {
        this.embeddings = embeddings;
    }

    public int getCluster() {
        return cluster;
    }

    public void setCluster(int cluster) {
        this.cluster = cluster;
    }
}

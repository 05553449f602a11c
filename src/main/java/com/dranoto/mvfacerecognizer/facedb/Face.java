/*
 * Plain mutable holder of one detected face: each field has a getter and setter that read or
 * overwrite it directly, with no checks, copying or derived values. Instances are either built
 * empty and filled through setters, or built with the full constructor; a field no one sets keeps
 * Java's default of 0 or null.
 */
package com.dranoto.mvfacerecognizer.facedb;

/**
 * A row of FaceDBHelper's faces table: one face in one image, with its embedding vector as text,
 * the cluster and person it belongs to, and its scores.
 */
public class Face {
    private int id;
    private String imagePath;
    private int cluster;
    private String personName;
    private String embeddings;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int frontalScore;
    private int smileScore;
    private int eyesOpenScore;
    private int eyesGazeScore;
    private String gender;
    private int age;

    /**
     * Leaves every int field at 0 and every String field null until a setter is called.
     */
    public Face() {
    }

    /**
     * Sets every field except cluster, which stays 0 until setCluster is called. The argument
     * order puts embeddings before personName, unlike the field order, and both are Strings, so
     * swapping them still compiles.
     */
    public Face(int id, String imagePath, String embeddings, String personName,
                int left, int top, int right, int bottom,
                int frontalScore, int smileScore, int eyesOpenScore, int eyesGazeScore,
                String gender, int age) {
        this.id = id;
        this.imagePath = imagePath;
        this.embeddings = embeddings;
        this.personName = personName;
        // The four box edges are stored exactly as passed; nothing checks that left is at most
        // right or that top is at most bottom.
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // Scores are kept as given, with no range enforced here.
        this.frontalScore = frontalScore;
        this.smileScore = smileScore;
        this.eyesOpenScore = eyesOpenScore;
        this.eyesGazeScore = eyesGazeScore;
        this.gender = gender;
        this.age = age;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getCluster() {
        return cluster;
    }

    /**
     * The only way to give a face a cluster, since neither constructor takes one.
     */
    public void setCluster(int cluster) {
        this.cluster = cluster;
    }

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getEmbeddings() {
        return embeddings;
    }

    public void setEmbeddings(String embeddings) {
        this.embeddings = embeddings;
    }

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

    public int getFrontalScore() {
        return frontalScore;
    }

    public void setFrontalScore(int frontalScore) {
        this.frontalScore = frontalScore;
    }

    public int getSmileScore() {
        return smileScore;
    }

    public void setSmileScore(int smileScore) {
        this.smileScore = smileScore;
    }

    public int getEyesOpenScore() {
        return eyesOpenScore;
    }

    public void setEyesOpenScore(int eyesOpenScore) {
        this.eyesOpenScore = eyesOpenScore;
    }

    public int getEyesGazeScore() {
        return eyesGazeScore;
    }

    public void setEyesGazeScore(int eyesGazeScore) {
        this.eyesGazeScore = eyesGazeScore;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }
}

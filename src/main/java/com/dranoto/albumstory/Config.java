/*
 * Bundles a book size and an optimization mode with four photo-count limits for the similar and
 * regrouping steps, either as a ready-made static preset or as an id-only base. Setters return the
 * same instance so calls can be chained. getId derives its key from the enum pair when both are
 * set and falls back to the stored id otherwise.
 */
package com.dranoto.albumstory;

public class Config {
    /**
     * Only the id is set, so the four limits keep the field defaults 4, 2, 2 and the largest int,
     * and getId returns "BASE".
     */
    public static final Config BASE = new Config("BASE");
    /**
     * Arguments follow constructor order: similar max 4, similar choose 3, regrouping max 4,
     * regrouping choose 8.
     */
    public static final Config CONFIG_SMALL_VALUE = new Config(BookSize.SMALL, OptimizationMode.VALUE, 4, 3, 4, 8);
    /**
     * Integer.MAX_VALUE is the largest int, so no finite photo count can exceed this regrouping
     * choose limit.
     */
    public static final Config CONFIG_SMALL_REVENUE = new Config(BookSize.SMALL, OptimizationMode.REVENUE, 4, 3, 2, Integer.MAX_VALUE);
    public static final Config CONFIG_SMALL_QUALITY = new Config(BookSize.SMALL, OptimizationMode.QUALITY, Integer.MAX_VALUE, 1, 2, Integer.MAX_VALUE);

    private BookSize bookSize;
    private OptimizationMode optimizationMode;
    /**
     * These defaults survive only through the id constructor; the six-argument constructor
     * overwrites all four.
     */
    private int similarMaxPhotos = 4;
    private int similarChoosePhotos = 2;
    private int reGroupingMaxPhotos = 2;
    private int reGroupingChoosePhotos = Integer.MAX_VALUE;
    private String id;

    public Config(String id) {
        this.id = id;
    }

    public Config(BookSize bookSize, OptimizationMode optimizationMode, int similarMaxPhotos, int similarChoosePhotos, int reGroupingMaxPhotos, int reGroupingChoosePhotos) {
        this.bookSize = bookSize;
        this.optimizationMode = optimizationMode;
        this.similarMaxPhotos = similarMaxPhotos;
        this.similarChoosePhotos = similarChoosePhotos;
        this.reGroupingMaxPhotos = reGroupingMaxPhotos;
        this.reGroupingChoosePhotos = reGroupingChoosePhotos;
    }

    public BookSize getBookSize() {
        return bookSize;
    }

    public Config setBookSize(BookSize bookSize) {
        this.bookSize = bookSize;
        return this;
    }

    public OptimizationMode getOptimizationMode() {
        return optimizationMode;
    }

    public Config setOptimizationMode(OptimizationMode optimizationMode) {
        this.optimizationMode = optimizationMode;
        return this;
    }

    public String getId() {
        // Both enums must be non-null to build the pair key, so CONFIG_SMALL_VALUE yields
        // "VALUE|SMALL". With either one unset, the stored id is returned instead. That id is null
        // for instances built by the six-argument constructor.
        return optimizationMode != null && bookSize != null ? optimizationMode.name() + "|" + bookSize.name() : id;
    }

    public String getSimpleId() {
        // Joins the first lowercase letter of the mode and of the size, so REVENUE with SMALL
        // gives "rs".
        return "" + optimizationMode.name().toLowerCase().substring(0, 1) + bookSize.name().toLowerCase().substring(0, 1);
    }

    public int getSimilarMaxPhotos() {
        return similarMaxPhotos;
    }

    public int getReGroupingMaxPhotos() {
        return reGroupingMaxPhotos;
    }

    public int getSimilarChoosePhotos() {
        return similarChoosePhotos;
    }

    public int getReGroupingChoosePhotos() {
        return reGroupingChoosePhotos;
    }
}

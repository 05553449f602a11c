package com.dranoto.demo.videostory;

/**
 * Build constants of the video story module.
 */
public final class BuildConfig {

    /**
     * Asset paths under styles/ that ResourceExtractor copies into the internal cache folder.
     * The app ships no video styles.
     */
    public static final String[] STYLE_RESOURCE_LIST = {};

    private BuildConfig() {
    }
}

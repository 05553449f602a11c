package com.dranoto.ma;

/**
 * <p>
 * Media analysis mode
 * <p>ACCURATE is the most accurate mode for analyzing the media.
 * <p>FAST is the fastest mode for analyzing the media.
 */
public enum AnalysisMode {
    /**
     * The most accurate mode for analyzing the media.
     */
    ACCURATE,
    /**
     * The fastest mode for analyzing the media.
     */
    FAST
}

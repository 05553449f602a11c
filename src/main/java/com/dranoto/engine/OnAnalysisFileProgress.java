/*
 * Callback for per-file analysis progress, reported with start, progress or end status strings.
 */
package com.dranoto.engine;

public interface OnAnalysisFileProgress {
    public static final String STATUS_START = "start";
    public static final String STATUS_PROGRESS = "progress";
    public static final String STATUS_END = "end";

    void onProgress(String fileId, String status, float progress);
}

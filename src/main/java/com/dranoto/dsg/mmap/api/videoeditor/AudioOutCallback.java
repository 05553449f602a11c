package com.dranoto.dsg.mmap.api.videoeditor;

/* Stand-in for the video engine's Java API (the native mmap_jni_vs engine is not part of this app): data type only. */
/** Receives the PCM audio of a preview as it plays. */
public interface AudioOutCallback {
    void onAudioFrameUpdate(byte[] audioFrame, int size, long timeStamp);

    int getMaximumAudioOutprogressDifferent();
}

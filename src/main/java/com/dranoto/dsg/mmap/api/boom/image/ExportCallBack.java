package com.dranoto.dsg.mmap.api.boom.image;

/** Told when an export starts, how far it has got and when it has finished. */
public interface ExportCallBack {
    void onStart();

    void onProgress(long progress);

    void onComplete();
}

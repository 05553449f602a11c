package com.dranoto.dsg.mmap.api.boom.image;

/** Told when an export starts and when it has finished. */
public interface ExportCallBack {
    void onStart();

    void onComplete();
}

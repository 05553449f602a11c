package com.dranoto.dsg.mmap.api.videoeditor;

/* Stand-in for the video engine's Java API (the native mmap_jni_vs engine is not part of this app): data type only. */
public class SaveParam {
    public String savePath;
    public int width;
    public int height;
    public int bitRate;
    public int frameRate;

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }
}

package com.dranoto.v3.gps.model;

import com.google.gson.annotations.Expose;

/**
 * Where the print server takes the picture of an element from: an uploaded file or a named asset
 * of the product (AWS_S3), or a file on the device (FILE). Crop, rotation, flips and EXIF
 * orientation tell how the picture is placed. key and originalFile are the local record that
 * GpsClient keeps in GpsClientDb.
 */
public class Source extends ModelBase<Source.Type> {

    public enum Type {
        AWS_S3,
        FILE
    }

    @Expose
    private Rect crop;
    @Expose
    private int rotate;
    @Expose
    private int orientation;
    @Expose
    private boolean flipHorizontal;
    @Expose
    private boolean flipVertical;
    @Expose
    private String folderKey;

    private String key;
    private String originalFile;

    public Rect getCrop() {
        return crop;
    }

    public void setCrop(Rect crop) {
        this.crop = crop;
    }

    public int getRotate() {
        return rotate;
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    public void setFlipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
    }

    public String getFolderKey() {
        return folderKey;
    }

    public void setFolderKey(String folderKey) {
        this.folderKey = folderKey;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getOriginalFile() {
        return originalFile;
    }

    public void setOriginalFile(String originalFile) {
        this.originalFile = originalFile;
    }

    /**
     * A file uploaded to the order's folder.
     */
    public static class AwsS3Source extends Source {
        @Expose
        private String fileName;

        public AwsS3Source() {
            setType(Type.AWS_S3);
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }
    }

    /**
     * A file on the device.
     */
    public static class FileSource extends Source {
        @Expose
        private String path;

        public FileSource() {
            setType(Type.FILE);
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }
    }

    /**
     * A named asset of the product, kept in the product's folder on the same storage as the
     * uploads, so it goes out as an AWS_S3 source whose file name is the asset name.
     */
    public static class AssetSource extends AwsS3Source {
        public AssetSource(String assetName) {
            setFileName(assetName);
        }
    }
}

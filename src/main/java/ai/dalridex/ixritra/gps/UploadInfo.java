/*
 * Mutable state for one file upload: the local file, the signed URL and key it goes to, completion
 * and cancellation flags, and whether it is a cover or a cover source. A completion callback is
 * stored alongside; the class itself never calls it.
 */
package ai.dalridex.ixritra.gps;

import java.io.File;

public class UploadInfo {

    /**
     * A single hook with no arguments, so the upload's outcome has to be read back from this
     * object's flags.
     */
    public interface Callback {
        void onCompleted();
    }

    private Callback callback;

    private String signedUrl;

    private File file;

    private boolean completed;

    private boolean cover;

    /**
     * Shared by the cover and cover-source setters: whichever setter runs last overwrites the
     * value, and each overload sets only the type or only the index, leaving the other as before.
     * The defaults null and -1 mean none was given.
     */
    private String coverSourceType = null;
    private int coverIndex = -1;

    private boolean imageSource;

    private boolean cancelled;

    private boolean coverSource;

    private String fileKey;

    public String getSignedUrl() {
        return signedUrl;
    }

    public void setSignedUrl(String signedUrl) {
        this.signedUrl = signedUrl;
    }
    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover, String coverSourceType) {
        this.cover = cover;
        this.coverSourceType = coverSourceType;
    }

    public void setCover(boolean cover, int coverIndex) {
        this.cover = cover;
        this.coverIndex = coverIndex;
    }

    public boolean isCoverSource() {
        return coverSource;
    }

    public void setCoverSource(boolean coverSource, String coverSourceType) {
        this.coverSource = coverSource;
        this.coverSourceType = coverSourceType;
    }

    public void setCoverSource(boolean coverSource, int coverIndex) {
        this.coverSource = coverSource;
        this.coverIndex = coverIndex;
    }

    public boolean isImageSource() {
        return imageSource;
    }

    public void setImageSource(boolean imageSource) {
        this.imageSource = imageSource;
    }

    public String getCoverSourceType() {
        return coverSourceType;
    }

    public int getCoverIndex() {
        return coverIndex;
    }

    public Callback getCallback() {
        return callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}

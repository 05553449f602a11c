/*
 * Mutable holder for export, theme, credits, music and collage file settings. EnginePreview reads
 * it while preparing media: the theme filename decides whether music and a theme are applied, and
 * the collage filenames feed collage effects. The two directory getters return the stored path
 * with a slash appended, so callers can add a filename directly.
 */
package com.dranoto.engine;

import com.dranoto.dsg.mmap.api.videoeditor.SaveParam;

/**
 * This class holds all parameters to assign to VE
 *
 * @hide
 *
 * @deprecated
 */
@Deprecated
class EngineParams {

    // Export prop
    private int dranotoDuration;
    /**
     * Save settings for the editor; no reader of this field appears among the methods here other
     * than its getter.
     */
    private SaveParam saveParam;

    /**
     * Package-private, so other classes in this package can read and write it without the
     * accessors.
     */
    String editExportPath;

    public String getEditExportPath() {
        return editExportPath;
    }

    public void setEditExportPath(String editExportPath) {
        this.editExportPath = editExportPath;
    }


    /**
     * Read by EnginePreview, which drops its last three characters and appends .mmd to name the
     * music analysis file.
     */
    private String themeFilename;
    private String themeDirectoryPath;
    private String creditsDirectoryPath;
    private String themeMusicPath;
    /**
     * Seqment file used for collage type 1; type 2 uses collage2Filename, and the overlay image is
     * looked up in the same directory.
     */
    private String collage1Filename;
    private String collage2Filename;


    public String getThemeMusicPath() {
        return themeMusicPath;
    }

    public void setThemeMusicPath(String themeMusicPath) {
        this.themeMusicPath = themeMusicPath;
    }


    public String getThemeFilename() {
        return themeFilename;
    }

    public void setThemeFilename(String themeFilename) {
        this.themeFilename = themeFilename;
    }

    public String getThemeDirectoryPath() {
        // Example: a stored "themes/a" is returned as "themes/a/"; a null field gives the string
        // "null/", so the result is never null.
        return themeDirectoryPath + "/";
    }

    public void setThemeDirectoryPath(String themeDirectoryPath) {
        this.themeDirectoryPath = themeDirectoryPath;
    }

    public String getCreditsDirectoryPath() {
        return creditsDirectoryPath + "/";
    }

    public void setCreditsDirectoryPath(String creditsDirectoryPath) {
        this.creditsDirectoryPath = creditsDirectoryPath;
    }

    public void setSaveParam(SaveParam saveParam) {
        this.saveParam = saveParam;
    }

    public SaveParam getSaveParam() {
        return saveParam;
    }


    public String getCollage1Filename() {
        return collage1Filename;
    }

    public void setCollage1Filename(String collage1Filename) {
        this.collage1Filename = collage1Filename;
    }

    public String getCollage2Filename() {
        return collage2Filename;
    }

    public void setCollage2Filename(String collage2Filename) {
        this.collage2Filename = collage2Filename;
    }

    public int getDranotoDuration() {
        return dranotoDuration;
    }

    public void setDranotoDuration(int dranotoDuration) {
        this.dranotoDuration = dranotoDuration;
    }

}

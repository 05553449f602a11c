/*
 * Value object for one downloaded template: its id, local folder, sort order, three colour
 * strings, a gpsId and a code. Every setter returns the same instance, so an item can be built in
 * one chain, for example new DownloadedTemplateItem().setId(id).setFolder(dir).setOrder(2). The
 * fields are package-visible, so code in this package can also read them directly.
 */
package ai.dalridex.ixritra.opencart.templates;

import java.io.File;

public class DownloadedTemplateItem {
    String id;
    File folder;
    String gpsId;

    /**
     * Stays 0 if setOrder is never called.
     */
    int order;

    /**
     * Covers every field; order is printed inside quotes even though it is an int, and folder
     * through File.toString, which gives its path.
     */
    @Override
    public String toString() {
        return "DownloadedTemplateItem{" +
                "id='" + id + '\'' +
                ", folder='" + folder + '\'' +
                ", order='" + order + '\'' +
                ", titleColor='" + titleColor + '\'' +
                ", subTitleColor='" + subTitleColor + '\'' +
                ", spineColor='" + spineColor + '\'' +
                ", gpsId='" + gpsId + '\'' +
                ", code='" + code + '\'' +
                '}';
    }

    /**
     * Colours are stored as the strings given; nothing here checks their format.
     */
    String titleColor;
    String subTitleColor;
    String spineColor;

    public String getId() {
        return id;
    }

    public DownloadedTemplateItem setId(String id) {
        this.id = id;
        return this;
    }

    public File getFolder() {
        return folder;
    }

    public DownloadedTemplateItem setFolder(File folder) {
        this.folder = folder;
        return this;
    }

    public int getOrder() {
        return order;
    }

    public DownloadedTemplateItem setOrder(int order) {
        this.order = order;
        return this;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public DownloadedTemplateItem setTitleColor(String titleColor) {
        this.titleColor = titleColor;
        return this;
    }

    public String getSubTitleColor() {
        return subTitleColor;
    }

    public DownloadedTemplateItem setSubTitleColor(String subTitleColor) {
        this.subTitleColor = subTitleColor;
        return this;
    }

    public String getSpineColor() {
        return spineColor;
    }

    public DownloadedTemplateItem setSpineColor(String spineColor) {
        this.spineColor = spineColor;
        return this;
    }

    String code;

    public String getGpsId() {
        return gpsId;
    }

    public DownloadedTemplateItem setGpsId(String gpsId) {
        this.gpsId = gpsId;
        return this;
    }

    public String getCode() {
        return code;
    }

    public DownloadedTemplateItem setCode(String code) {
        this.code = code;
        return this;
    }
}

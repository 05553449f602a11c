/*
 * Lists the reasons a media item can be rejected. Each constant holds a printf-style message
 * template, a component label and the text of the condition that causes the rejection.
 * getDetailString turns a constant into one pipe-delimited record, and getMediaRejectedReason maps
 * such a record back to its constant by matching the name prefix.
 */
package com.dranoto.mddb;

public enum MediaRejectedReason {
    R_001("Basic Quality Filter - Low Quality or Memo Pic (Q=%f,M=%d)", "BasicQualitativeFilter", "directorItem.getFirstMedia().getQuality() >= 40 && directorItem.getFirstMedia().getMemoPicState() != 1"),
    R_002("Basic Quality Filter - Similarity Check", "BasicQualitativeFilter", "aDouble != null && aDouble.doubleValue() >= 75"),
    R_003("Advance Filter - (Q=%f, Choose Q > %f to drop %d media)", "MediaReadjust", "List<DirectorItem> dropDirectorItems = imageDirectorItems.subList(0, dropCount - 1);"),
    R_004("Page Creator - Similarity Check count > 1 && < 4", "SimilarityPageCreator", "directorItem.getMediaList().size() > 1 && directorItem.getMediaList().size() < 4");

    private String message;
    private String component;
    private String sourceCode;

    MediaRejectedReason(String message, String component, String sourceCode) {
        this.message = message;
        this.component = component;
        this.sourceCode = sourceCode;
    }

    public String getMessage() {
        return message;
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public String getComponent() {
        return component;
    }

    /**
     * The args must match the template's placeholders. For R_001, getDetailString(35.0, 1) gives
     * "R_001|Basic Quality Filter - Low Quality or Memo Pic
     * (Q=35.000000,M=1)|BasicQualitativeFilter|…". Passing an Integer for %f throws
     * IllegalFormatConversionException.
     */
    public String getDetailString(Object... args) {
        return this.name() + "|" + String.format(message, args) + "|" + component + "|" + sourceCode;
    }

    /**
     * Checks names in declaration order and returns the first constant whose name begins s. It
     * returns null when none matches, and a null s throws NullPointerException.
     */
    public static MediaRejectedReason getMediaRejectedReason(String s) {
        for (final MediaRejectedReason reason : MediaRejectedReason.values()) {
            if (s.startsWith(reason.name())) {
                return reason;
            }
        }
        return null;
    }
}

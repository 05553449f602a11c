/*
 * Holds one book entry of a cart as plain mutable state, with no logic beyond getters, setters and
 * toString. It keeps the print options (three strings plus two ints), a copy count that starts at
 * 1, a page count and a creation method. For the cover and for the content it keeps a local File,
 * an upload URL, an upload token and a separate URL. Nothing is checked or derived, so each value
 * stays exactly as the last setter left it, and unset fields stay null or zero.
 */
package com.dranoto.asset.ixritra.ui.items;

import java.io.File;

/**
 * Only the no-argument constructor exists, so an item is built empty and filled by setters. The
 * class does not override equals or hashCode, so two items with identical values are still
 * distinct entries in sets and map keys.
 */
public class CartBookItem {
    private String ixriTraId;
    private String bookCoverType;
    private String bookPagesType;
    private String bookSizeType;
    private int bookType;
    private int bookSize;
    /**
     * Starts at 1, so a new item counts as one copy before any setter runs. setQuantity stores any
     * int, including zero or a negative value, unchanged.
     */
    private int quantity = 1;
    /**
     * A long page count that is 0 until set.
     */
    private long numOfPages;
    private String bookCreationMethod;
    /**
     * The cover and content each have their own URL and token pair, and setting one pair never
     * touches the other.
     */
    private String coverUploadUrl;
    private String contentUploadUrl;
    private String coverUploadToken;
    private String contentUploadToken;
    /**
     * Kept apart from the upload URLs, and nothing in this class derives one from the other.
     */
    private String coverUrl;
    private String contentUrl;
    /**
     * Only the reference is stored, and nothing here checks that the file exists or reads it.
     */
    private File coverFile;
    private File contentFile;

    public CartBookItem(){}

    public String getIxriTraId() {
        return ixriTraId;
    }

    public void setIxriTraId(String ixriTraId) {
        this.ixriTraId = ixriTraId;
    }

    public String getBookCoverType() {
        return bookCoverType;
    }

    public void setBookCoverType(String bookCoverType) {
        this.bookCoverType = bookCoverType;
    }

    public String getBookPagesType() {
        return bookPagesType;
    }

    public void setBookPagesType(String bookPagesType) {
        this.bookPagesType = bookPagesType;
    }

    public String getBookSizeType() {
        return bookSizeType;
    }

    public void setBookSizeType(String bookSizeType) {
        this.bookSizeType = bookSizeType;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public int getBookType() {
        return bookType;
    }

    public void setBookType(int bookType) {
        this.bookType = bookType;
    }

    public int getBookSize() {
        return bookSize;
    }

    public void setBookSize(int bookSize) {
        this.bookSize = bookSize;
    }

    public long getNumOfPages() {
        return numOfPages;
    }

    public void setNumOfPages(long numOfPages) {
        this.numOfPages = numOfPages;
    }

    public String getBookCreationMethod() {
        return bookCreationMethod;
    }

    public void setBookCreationMethod(String bookCreationMethod) {
        this.bookCreationMethod = bookCreationMethod;
    }

    public File getCoverFile() {
        return coverFile;
    }

    public void setCoverFile(File coverFile) {
        this.coverFile = coverFile;
    }

    public File getContentFile() {
        return contentFile;
    }

    public void setContentFile(File contentFile) {
        this.contentFile = contentFile;
    }

    public String getCoverUploadUrl() {
        return coverUploadUrl;
    }

    public void setCoverUploadUrl(String coverUploadUrl) {
        this.coverUploadUrl = coverUploadUrl;
    }

    public String getContentUploadUrl() {
        return contentUploadUrl;
    }

    public void setContentUploadUrl(String contentUploadUrl) {
        this.contentUploadUrl = contentUploadUrl;
    }

    public String getCoverUploadToken() {
        return coverUploadToken;
    }

    public void setCoverUploadToken(String coverUploadToken) {
        this.coverUploadToken = coverUploadToken;
    }

    public String getContentUploadToken() {
        return contentUploadToken;
    }

    public void setContentUploadToken(String contentUploadToken) {
        this.contentUploadToken = contentUploadToken;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    @Override
    public String toString() {
        // Every field except coverUrl and contentUrl appears here. Files print as their path, null
        // fields print as "null", and bookCreationMethod is not wrapped in quotes as the other
        // strings are.
        return "CartBookItem{" +
                "ixriTraId='" + ixriTraId + '\'' +
                ", bookCoverType='" + bookCoverType + '\'' +
                ", bookPagesType='" + bookPagesType + '\'' +
                ", bookSizeType='" + bookSizeType + '\'' +
                ", bookType=" + bookType +
                ", bookSize=" + bookSize +
                ", quantity=" + quantity +
                ", numOfPages=" + numOfPages +
                ", bookCreationMethod=" + bookCreationMethod +
                ", coverFile=" + coverFile +
                ", contentFile=" + contentFile +
                ", coverUploadUrl='" + coverUploadUrl + '\'' +
                ", contentUploadUrl='" + contentUploadUrl + '\'' +
                ", coverUploadToken='" + coverUploadToken + '\'' +
                ", contentUploadToken='" + contentUploadToken + '\'' +
                '}';
    }

}

/*
 * Static tables of cover settings, chained LayoutType to BookSizes to Book. A LayoutType gives the
 * title and subtitle sizes and lengths, a background color and a BookSizes. BookSizes.getBook
 * picks the square or portrait Book for a CoverLayoutEngine.BOOK_TYPE, and Book holds the margins,
 * spine and canvas and cover dimensions. Enum constants are single process-wide instances, yet
 * every field has a setter, so a set call changes that constant for every caller that reads it
 * afterwards.
 */
package com.dranoto.asset.ixritra.ui.screen;

import android.graphics.Color;

import com.dranoto.v2.ixritra.CoverLayoutEngine;

public class CoverLayoutSetting {

    public final static int PIXELS_PER_MM = 12;
    /**
     * Not final, but only SQUARE_PRINTO reads it, and only once, when the Book enum is first
     * initialized. An assignment made after that does not rescale the Book values that were
     * already built.
     */
    public static float printoResizeRate = 0.18841262f;

    /**
     * Constructor arguments run in this order: bookSize, titleSize, titleLength, subtitleSize,
     * subtitleLength, backgroundColor. For example, DBOOK has title 50 and length 500, subtitle 17
     * and length 500, on Color.BLACK.
     */
    public enum LayoutType {

        AIBOOKS(BookSizes.AIBOOKS, 50, 600, 40, 540, Color.WHITE),
        AIBOOKS_CHINA(BookSizes.AIBOOKS_CHINA, 50, 500, 40, 540, Color.WHITE),
        DBOOK(BookSizes.DBOOK, 50, 500, 17, 500, Color.BLACK),
        SARAH(BookSizes.SARAH,35, 500, 22, 500, Color.WHITE),
        /**
         * DALRIDEX and PRINTO carry identical text and color values and differ only in the
         * BookSizes they point to.
         */
        DALRIDEX(BookSizes.DALRIDEX, 50, 710, 40, 800, Color.WHITE),
        PRINTO(BookSizes.PRINTO, 50, 710, 40, 800, Color.WHITE);

        private BookSizes bookSize;
        private int titleSize;
        private int titleLength;
        private int subtitleSize;
        private int subtitleLength;
        private int backgroundColor;

        LayoutType(BookSizes bookSize, int titleSize, int titleLength, int subtitleSize, int subtitleLength, int backgroundColor) {
            this.bookSize = bookSize;
            this.titleSize = titleSize;
            this.titleLength = titleLength;
            this.subtitleSize = subtitleSize;
            this.subtitleLength = subtitleLength;
            this.backgroundColor = backgroundColor;
        }

        public BookSizes getBookSizes() {
            return bookSize;
        }

        /**
         * Like every setter in these enums, this mutates the shared constant itself, not a copy,
         * so the change is seen everywhere that constant is used.
         */
        public void setBookSizes(BookSizes bookSize) {
            this.bookSize = bookSize;
        }

        public int getTitleSize() {
            return titleSize;
        }

        public void setTitleSize(int titleSize) {
            this.titleSize = titleSize;
        }

        public int getTitleLength() {
            return titleLength;
        }

        public void setTitleLength(int titleLength) {
            this.titleLength = titleLength;
        }

        public int getSubtitleSize() {
            return subtitleSize;
        }

        public void setSubtitleSize(int subtitleSize) {
            this.subtitleSize = subtitleSize;
        }

        public int getSubtitleLength() {
            return subtitleLength;
        }

        public void setSubtitleLength(int subtitleLength) {
            this.subtitleLength = subtitleLength;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public void setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
        }

        /**
         * Numbers are wrapped in single quotes except backgroundColor, which prints as a signed
         * int. For AIBOOKS that is backgroundColor=-1, because Color.WHITE is 0xFFFFFFFF, and
         * bookSize prints as the enum name.
         */
        @Override
        public String toString() {
            return "CoverLayoutSetting{" +
                    "bookSize='" + bookSize + '\'' +
                    ", titleSize='" + titleSize + '\'' +
                    ", titleLength='" + titleLength + '\'' +
                    ", subtitleSize='" + subtitleSize + '\'' +
                    ", subtitleLength='" + subtitleLength + '\'' +
                    ", backgroundColor=" + backgroundColor +
                    '}';
        }
    }

    /**
     * Only DALRIDEX has a portrait Book. The one-argument constructor leaves portrait null.
     */
    public enum BookSizes {

        AIBOOKS(Book.SQUARE_AIBOOKS),
        AIBOOKS_CHINA(Book.SQUARE_AIBOOKS_CHINA),
        DBOOK(Book.SQUARE_DBOOK),
        SARAH(Book.SQUARE_SARAH),
        DALRIDEX(Book.SQUARE_DALRIDEX, Book.PORTRAIT_DALRIDEX),
        PRINTO(Book.SQUARE_PRINTO);

        private Book square;
        private Book portrait;

        BookSizes(Book book) {
            this.square = book;
            this.portrait = null;
        }

        BookSizes(Book square, Book portrait) {
            this.square = square;
            this.portrait = portrait;
        }

        public Book getSquareBook() {
            return square;
        }

        public void setSquareBook(Book book) {
            square = book;
        }

        public Book getPortraitBook() {
            return portrait;
        }

        public void setPortraitBook(Book book) {
            portrait = book;
        }

        /**
         * Any bookType other than PORTRAIT yields the square Book. PORTRAIT yields null for every
         * size except DALRIDEX, so callers must handle null.
         */
        public Book getBook(CoverLayoutEngine.BOOK_TYPE bookType){
            if (bookType == CoverLayoutEngine.BOOK_TYPE.PORTRAIT) {
                return getPortraitBook();
            }
            return getSquareBook();
        }
    }

    /**
     * Constructor arguments run in this order: marginLeft, marginTop, marginRight, marginBottom,
     * marginCenter, spine, canvasWidth, canvasHeight, coverWidth. The first six are floats so that
     * scaled values keep their fraction, and the last three are ints.
     */
    public enum Book {

        SQUARE_AIBOOKS(180, 180, 180, 180, 60, 0, 5399, 2819, 2472),
        SQUARE_AIBOOKS_CHINA(240, 240, 240, 240, 156, 0, 4227, 2232, 1752),
        SQUARE_DBOOK(0, 0, 0, 0, 0, 0, 0, 0, 0),
        SQUARE_SARAH(0, 0, 0, 0, 0, 0, 0, 0, 0),
        SQUARE_DALRIDEX(78, 78, 78, 78, 168, 336, 5532, 2676, 2520),
        /**
         * Differs from SQUARE_DALRIDEX only in canvasHeight: 3516 instead of 2676.
         */
        PORTRAIT_DALRIDEX(78, 78, 78, 78, 168, 336, 5532, 3516, 2520),
        /**
         * Scaled by printoResizeRate at initialization. marginLeft stays a float, 200 × 0.18841262
         * ≈ 37.68. The int values are truncated by the casts: canvasWidth 6580 × 0.18841262 ≈
         * 1239.76 becomes 1239, canvasHeight 3000 × ≈ 565.24 becomes 565, and coverWidth 3100 × ≈
         * 584.08 becomes 584.
         */
        SQUARE_PRINTO(200*printoResizeRate, 0, 0, 0, 0, 0, (int)(6580*printoResizeRate), (int)(3000*printoResizeRate), (int)(3100*printoResizeRate));

        private float marginLeft;
        private float marginTop;
        private float marginRight;
        private float marginBottom;
        private float marginCenter;
        private float spine;

        private int canvasWidth;
        private int canvasHeight;
        private int coverWidth;

        /**
         * Stores the values as given, with no checks. Zero is accepted for every field, as
         * SQUARE_DBOOK and SQUARE_SARAH show.
         */
        Book(float marginLeft, float marginTop, float marginRight, float marginBottom, float marginCenter, float spine, int canvasWidth, int canvasHeight, int coverWidth) {
            this.marginLeft = marginLeft;
            this.marginTop = marginTop;
            this.marginRight = marginRight;
            this.marginBottom = marginBottom;
            this.marginCenter = marginCenter;
            this.spine = spine;

            this.canvasWidth = canvasWidth;
            this.canvasHeight = canvasHeight;

            this.coverWidth = coverWidth;
        }

        public float getMarginLeft() {
            return marginLeft;
        }

        public void setMarginLeft(float marginLeft) {
            this.marginLeft = marginLeft;
        }

        public float getMarginTop() {
            return marginTop;
        }

        public void setMarginTop(float marginTop) {
            this.marginTop = marginTop;
        }

        public float getMarginRight() {
            return marginRight;
        }

        public void setMarginRight(float marginRight) {
            this.marginRight = marginRight;
        }

        public float getMarginBottom() {
            return marginBottom;
        }

        public void setMarginBottom(float marginBottom) {
            this.marginBottom = marginBottom;
        }

        public float getMarginCenter() { return marginCenter; }

        public void setMarginCenter(float marginCenter) { this.marginCenter = marginCenter; }

        public int getCanvasWidth() {
            return canvasWidth;
        }

        public void setCanvasWidth(int canvasWidth) {
            this.canvasWidth = canvasWidth;
        }

        public int getCanvasHeight() {
            return canvasHeight;
        }

        public void setCanvasHeight(int canvasHeight) {
            this.canvasHeight = canvasHeight;
        }

        public int getCoverWidth() {
            return coverWidth;
        }

        public void setCoverWidth(int coverWidth) {
            this.coverWidth = coverWidth;
        }

        public float getSpine() { return spine; }

        public void setSpine(float spine) { this.spine = spine; }
    }
}

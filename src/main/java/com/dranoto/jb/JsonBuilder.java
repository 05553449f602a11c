/*
 * Wraps a native library loaded as "json_builder" with static Java methods. getCoverSize asks
 * native code for the layout of nine cover areas as one flat int array, turns each group of five
 * ints into a Frame, and hands them to SizeList. SizeList re-centres every rectangle on its
 * original top-left point and derives jacket frames by shifting copies sideways across one
 * horizontal strip of panels. The other natives take plain strings, numbers and coordinates and
 * return nothing, except toJsonString, which returns text.
 */
package com.dranoto.jb;

import android.graphics.Rect;
import android.util.Log;

import java.util.Arrays;

public class JsonBuilder {
    /**
     * Full class name, used only as the log tag in getCoverSize.
     */
    private static final String TAG = JsonBuilder.class.getName();

    /**
     * Must return at least 45 ints, five per frame in the order left, top, width, height, font
     * size; a shorter array makes getCoverSize throw ArrayIndexOutOfBoundsException.
     */
    private static native int[] getCoverTitleSize(String title, int hSize, int vSize, int dpi, int numPages, int unitType);

    /**
     * One rectangle with its rotation and font size; rotation and fontSize have no setters and are
     * written only from inside JsonBuilder.
     */
    public static class Frame {
        private Rect rect;
        private int rotation;
        /**
         * Stays -1 for frames built only from a Rect, such as jacket and jacketFrontCoverPhoto;
         * getCoverSize overwrites it for the nine native frames.
         */
        private int fontSize = -1;

        @Override
        public String toString() {
            return "Frame{" +
                    "rect=" + rect +
                    ", rotation=" + rotation +
                    ", fontSize=" + fontSize +
                    '}';
        }

        /**
         * Keeps the given Rect itself rather than a copy, so offsets applied through getRect
         * change the caller's Rect too.
         */
        public Frame(Rect rect) {
            this.rect = rect;
        }

        public Rect getRect() {
            return rect;
        }

        public int getRotation() {
            return rotation;
        }

        public int width() {
            return rect.width();
        }

        public int height() {
            return rect.height();
        }

        public int getFontSize() {
            return fontSize;
        }
    }

    /**
     * Names the nine native frames by fixed array index, from back flap at 0 to front cover photo
     * at 8, and adds frames placed on the whole jacket strip.
     */
    public static class SizeList {
        @Override
        public String toString() {
            return "SizeList{" +
                    "frames=" + Arrays.toString(frames) +
                    ", jacket=" + jacket +
                    ", jacketSpineTitle=" + jacketSpineTitle +
                    ", jacketFrontCoverTitle=" + jacketFrontCoverTitle +
                    ", jacketFrontCoverSubTitle=" + jacketFrontCoverSubTitle +
                    '}';
        }

        private Frame[] frames;
        /**
         * Spans all five panels side by side; its rect starts at 0,0 and is not centred like the
         * panel frames.
         */
        private Frame jacket;
        private Frame jacketSpineTitle;
        private Frame jacketFrontCoverTitle;
        private Frame jacketFrontCoverSubTitle;
        private Frame jacketFrontCoverPhoto;

        public Frame getBackFlap() {
            return frames[0];
        }

        public Frame getBackCover() {
            return frames[1];
        }

        public Frame getSpine() {
            return frames[2];
        }

        public Frame getFrontCover() {
            return frames[3];
        }

        public Frame getFrontFlap() {
            return frames[4];
        }

        public Frame getFrontCoverTitleText() {
            return frames[5];
        }

        public Frame getFrontCoverSubTitleText() {
            return frames[6];
        }

        public Frame getSpineText() {
            return frames[7];
        }

        public Frame getFrontCoverPhoto() {
            return frames[8];
        }

        public Frame getJacket() {
            return jacket;
        }

        public Frame getJacketSpineTitle() {
            return jacketSpineTitle;
        }

        public Frame getJacketFrontCoverTitle() {
            return jacketFrontCoverTitle;
        }

        public Frame getJacketFrontCoverSubTitle() {
            return jacketFrontCoverSubTitle;
        }

        public Frame getJacketFrontCoverPhoto() {
            return jacketFrontCoverPhoto;
        }

        public Frame[] getFrames() {
            return frames;
        }

        /**
         * Requires at least nine non-null frames, since it reads indices up to 8, and changes
         * their rects in place.
         */
        public SizeList(Frame[] frames) {
            this.frames = frames;
            for (int i = 0; i < frames.length; i++) {
                // Moves each rect by half its size so its centre lands on its old top-left corner;
                // for example (10, 20, 110, 60), 100 wide and 40 high, becomes (-40, 0, 60, 40).
                // Odd sizes round toward zero, so a 101-wide rect moves by 50.
                frames[i].getRect().offset(-frames[i].width() / 2, -frames[i].height() / 2);
            }
            // Only the spine text gets a rotation; its rect itself is left unrotated.
            frames[7].rotation = 90;

            // Width sums the five panel widths and height takes the back flap's; the offsets above
            // changed positions, not sizes, so these are the native sizes. Widths 200, 1000, 50,
            // 1000, 200 give a 2450-wide jacket.
            jacket = new Frame(new Rect(
                    0, 0,
                    getBackFlap().width() + getBackCover().width() + getSpine().width() + getFrontCover().width() + getFrontFlap().width(),
                    getBackFlap().height()
            ));

            // Copies the rect so the shift below leaves getSpineText unchanged, then moves it
            // right past the back flap and back cover, e.g. 200 + 1000 = 1200.
            jacketSpineTitle = new Frame(new Rect(getSpineText().getRect()));
            jacketSpineTitle.getRect().offset(getBackFlap().width() + getBackCover().width(), 0);
            jacketSpineTitle.rotation = getSpineText().rotation;
            jacketSpineTitle.fontSize = getSpineText().fontSize;

            // Front cover frames also move right by the spine width, 1250 with the widths above.
            jacketFrontCoverTitle = new Frame(new Rect(getFrontCoverTitleText().getRect()));
            jacketFrontCoverTitle.getRect().offset(getBackFlap().width() + getBackCover().width() + getSpine().width(), 0);
            jacketFrontCoverTitle.fontSize = getFrontCoverTitleText().fontSize;

            jacketFrontCoverSubTitle = new Frame(new Rect(getFrontCoverSubTitleText().getRect()));
            jacketFrontCoverSubTitle.getRect().offset(getBackFlap().width() + getBackCover().width() + getSpine().width(), 0);
            jacketFrontCoverSubTitle.fontSize = getFrontCoverSubTitleText().fontSize;

            // No font size is copied here, so this frame keeps -1.
            jacketFrontCoverPhoto = new Frame(new Rect(getFrontCoverPhoto().getRect()));
            jacketFrontCoverPhoto.getRect().offset(getBackFlap().width() + getBackCover().width() + getSpine().width(), 0);
        }
    }

    public static SizeList getCoverSize(String title,
                                        int hSize,
                                        int vSize,
                                        int dpi,
                                        int numPages,
                                        int unitType) {
        int[] size = getCoverTitleSize(title, hSize, vSize, dpi, numPages, unitType);
        Frame[] frames = new Frame[9];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new Frame(new Rect());
            // Entry i*5 starts frame i's group, so frame 2 reads entries 10 to 14.
            frames[i].getRect().left = size[i * 5];
            frames[i].getRect().top = size[i * 5 + 1];
            // Native values are width and height, turned into right and bottom edges: left 10 with
            // width 100 gives right 110.
            frames[i].getRect().right = frames[i].getRect().left + size[i * 5 + 2];
            frames[i].getRect().bottom = frames[i].getRect().top + size[i * 5 + 3];
            frames[i].fontSize = size[i * 5 + 4];
        }
        // Logged before SizeList shifts the rects, so the log shows the native, uncentred
        // positions.
        Log.d(TAG, "getCoverSize: " + Arrays.toString(frames));
        return new SizeList(frames);
    }

    public static native void setTitle(
            String title,
            String fontPath);

    public static native void init(String coverType);

    public static native void applyCoverTemplate(
            String name,
            int version
    );

    public static native void setTitlePageBackgroundImagePath(
            String path);

    public static native void setTitlePageTitle(
            String title,
            String fontPath);

    public static native void setTitlePageSubTitle(
            String subTitle,
            String fontPath);

    public static native void addTitlePageTitleText(
            String path,
            String color,
            float l,
            float t,
            float w,
            float h
    );

    public static native void addTitlePageSubTitleText(
            String path,
            String color,
            float l,
            float t,
            float w,
            float h
    );

    public static native void setTitlePagePreviewImagePath(
            String path);

    public static native void setFrontFlapPreviewImagePath(
            String path);

    public static native void setFrontCoverBackgroundImagePath(
            String path);

    public static native void setFrontCoverPreviewImagePath(
            String path);

    public static native void addFrontCoverTitleText(
            String path,
            String color,
            float l,
            float t,
            float w,
            float h);

    public static native void addFrontCoverSubTitleText(
            String path,
            String color,
            float l,
            float t,
            float w,
            float h);

    public static native void addFrontCoverPhoto(
            String path,
            String color,
            float l,
            float t,
            float w,
            float h,
            int a,
            int b,
            int c,
            float d,
            float e,
            float f,
            float g,
            int i
    );

    public static native void setSpineBackgroundImagePath(
            String path);

    public static native void addSpineText(
            String path,
            String color,
            float l,
            float t,
            float w,
            float h);

    public static native void setSpinePreviewImagePath(
            String path);

    public static native void setBackCoverBackgroundImagePath(
            String path);

    public static native void setBackCoverPreviewImagePath(
            String path);

    public static native void setBackFlapBackgroundImagePath(
            String path);

    public static native void setBackFlapPreviewImagePath(
            String path);

    public static native void setColophonPageBackgroundImagePath(
            String path);

    public static native void setColophonPageTitle(
            String path,
            String fontPath);

    public static native void setColophonPageSubTitle(
            String path,
            String fontPath);

    public static native void addColophonPageTitleText(
            String path,
            String color,
            float l,
            float t,
            float w,
            float h
    );

    public static native void addColophonPageSubTitleText(
            String path,
            String color,
            float l,
            float t,
            float w,
            float h
    );

    public static native void setColophonPagePreviewImagePath(
            String path);

    public static native void setJacketPreviewImagePath(
            String path);

    public static native void setPagePreviewImagePath(
            int pageno,
            String path);

    public static native void addPageText(
            int pageno,
            String compoundText,
            String fontPath,
            String compoundText_phSpec,
            float a,
            float b,
            float c,
            float d
    );

    public static native void addPagePhoto(
            int pageno,
            String path,
            String compoundText_phSpec,
            int align,
            float a,
            float b,
            float c,
            float d,
            int e,
            int f,
            int g,
            float i,
            float j,
            float k,
            float l);

    /**
     * Takes no arguments and is the only native method here, besides getCoverTitleSize, that
     * returns a value.
     */
    public static native String toJsonString();

    public static native void Release();

    static {
        // Runs once when the class is initialised, before any native method can be called; if the
        // library is missing, UnsatisfiedLinkError propagates and the class cannot be used.
        System.loadLibrary("json_builder");
    }
}

/*
 * Computes output frame dimensions from the source dimensions through the getOutWidth and
 * getOutHeight pair. AbsoluteSize returns its fixed width and height whatever the source is, while
 * RelativeSize scales both source sides by one shared ratio.
 */
package com.dranoto.dsg.mmap.api.videoframegenerator;

public abstract class FrameSize {
    public abstract int getOutWidth(int sourceWidth, int sourceHeight);
    public abstract int getOutHeight(int sourceWidth, int sourceHeight);

    /**
     * Create a frame with absolute size
     */
    public static class AbsoluteSize extends FrameSize {
        private int width;
        private int height;

        public AbsoluteSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        @Override
        public int getOutWidth(int sourceWidth, int sourceHeight) {
            return width;
        }

        @Override
        public int getOutHeight(int sourceWidth, int sourceHeight) {
            return height;
        }
    }

    /**
     * Create a frame with relative ratio to the source frame
     */
    public static class RelativeSize extends FrameSize {
        private float ratio = 1f;

        public RelativeSize() {

        }

        public RelativeSize(float ratio) {
            this.ratio = ratio;
        }

        public float getRatio() {
            return ratio;
        }

        @Override
        public int getOutWidth(int sourceWidth, int sourceHeight) {
            // The float product is truncated toward zero, so ratio 0.5 on a 1081-pixel side gives
            // 540, and the default ratio of 1 keeps the source size.
            return (int)(ratio * sourceWidth);
        }

        @Override
        public int getOutHeight(int sourceWidth, int sourceHeight) {
            return (int)(ratio * sourceHeight);
        }
    }
}

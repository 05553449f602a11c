/*
 * Defines per-frame effects that configure an ExternalTextureRender, each through its prepare
 * method. Effects carry a next link set by setNext, which returns its argument so calls can chain
 * as a.setNext(b).setNext(c); none of the prepare methods shown here follow that link. Ratate
 * replaces the render's triangle vertex data for the chosen angle. When it also holds a
 * ColorFormat, it delegates to that format afterwards, so one effect can set both a rotation and a
 * channel order.
 */
package com.dranoto.dsg.mmap.api.videoframegenerator;

public abstract class FrameEffect {
    /**
     * Successor in the effect chain; null until setNext is called.
     */
    private FrameEffect next;

    public FrameEffect setNext(FrameEffect effect) {
        next = effect;
        return next;
    }

    public FrameEffect getNext() {
        return next;
    }

    public abstract void prepare(ExternalTextureRender render);

    public static class Ratate extends FrameEffect {


        public enum Angle {
            ROTATE_0,
            ROTATE_90(VerticesDataConstants.TRIANGLE_VERTICES_DATA_ROTATE_90),
            ROTATE_180(VerticesDataConstants.TRIANGLE_VERTICES_DATA_ROTATE_180),
            ROTATE_270(VerticesDataConstants.TRIANGLE_VERTICES_DATA_ROTATE_270);

            /**
             * Vertex data handed to the render; ROTATE_0 uses the no-argument constructor, so its
             * value stays null.
             */
            float[] verticesData;
            Angle() {
            }

            Angle(float[] verticesData) {
                this.verticesData = verticesData;
            }
        }
        private Angle angle = Angle.ROTATE_0;
        private ColorFormat colorFormat;
        public Ratate() {

        }
        public Ratate(Angle angle) {
            this.angle = angle;
        }

        public Ratate(Angle angle, ColorFormat format) {
            this.angle = angle;
            this.colorFormat = format;
        }

        @Override
        public void prepare(ExternalTextureRender render) {
            // Vertex data is set first, then the optional color format is prepared; the
            // no-argument and one-argument constructors leave colorFormat null, which skips the
            // shader step.
            render.changeTriangleVerticesData(angle.verticesData);
            if (colorFormat != null) {
                colorFormat.prepare(render);
            }
        }
    }

    public static class CropEffect extends FrameEffect {

        @Override
        public void prepare(ExternalTextureRender render) {

        }
    }

    public static class ColorFormat extends FrameEffect {

        public enum Format {
            /**
             * The BGRA shader samples the external texture and writes the blue, green and red
             * channels into red, green and blue, swapping red and blue; RGBA keeps a null shader.
             */
            RGBA, BGRA("#extension GL_OES_EGL_image_external : require\nprecision mediump float;\nvarying vec2 vTextureCoord;\nuniform samplerExternalOES sTexture;\nvoid main() {\n    lowp vec4 color = texture2D(sTexture, vTextureCoord);\n    gl_FragColor = vec4(color.b,color.g,color.r, color.a);\n}\n");
            private String fragmentShader;
            private Format() {

            }
            private Format(String fragmentShader) {
                this.fragmentShader = fragmentShader;
            }
        }
        private Format format = Format.RGBA;
        public ColorFormat(Format format) {
            this.format = format;
        }
        @Override
        public void prepare(ExternalTextureRender render) {
            // Hands the format's fragment shader to the render as the second argument, with null
            // as the first.
            render.surfaceCreated(null, format.fragmentShader);
        }
    }
}

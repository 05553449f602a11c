/*
 * Draws a segment's bitmap with start and end values for placement, pan, clip, background,
 * foreground, fade and source zoom, interpolating each by the interval factor. Each animated
 * property is a two-element array, with index 0 for the start and 1 for the end. parse fills those
 * arrays from an XML node. onDraw first resolves the rectangles against the bitmap, canvas and
 * segment, then sets up a 3D rotation and clip, and draws the background color, the bitmap and the
 * foreground color in that order. Colors come from hex, named or decimal strings through
 * parseColor.
 */
package com.dranoto.dsg.text.custom.animation;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.dranoto.dsg.text.custom.seqment.BitmapCollection;
import com.dranoto.dsg.text.custom.seqment.CustomTextConstant.Utils;
import com.dranoto.dsg.text.custom.seqment.Interval;
import com.dranoto.dsg.text.custom.seqment.Seqment;
import com.dranoto.dsg.text.custom.seqment.Seqment.RectEx;
import com.dranoto.dsg.text.custom.seqment.Seqment.RectFEx;
import com.dranoto.dsg.text.custom.seqment.Seqment.Rotation;
import com.dranoto.common.xml.Node;

public class DefaultAnimation extends Animation {
    private static final String TAG = DefaultAnimation.class.getSimpleName();
    private RectFEx[] target = { RectFEx.createDefault(), RectFEx.createDefault() };
    /**
     * targetPan and clip stay null unless parsed; a null clip makes onDraw clip to the target
     * rectangle.
     */
    private RectFEx[] targetPan = { null, null };
    private RectFEx[] clip = { null, null };
    private int[] background = { Color.TRANSPARENT, Color.TRANSPARENT };
    private int[] foreground = { Color.TRANSPARENT, Color.TRANSPARENT };
    /**
     * Fade is an opacity from 0 to 1, scaled to 0..255 when drawn.
     */
    private float[] fade = new float[] { 1, 1 };

    public DefaultAnimation() {
    }

    @Override
    public void onDraw(final Seqment seqment, final BitmapCollection bitmapCollection, final int time, final Canvas canvas, final float viewScale, Paint paint) {
        super.onDraw(seqment, bitmapCollection, time, canvas, viewScale, paint);
        // Rectangles are resolved again on each draw from the current bitmap, canvas and segment
        // targets.
        calculateRect(bitmapCollection.getBitmap(seqment), canvas, seqment);

        // setAlpha changes the caller's paint, so this alpha stays on it after the call.
        paint.setAlpha(getAnimatedFade(time));

        canvas.save();
        RectFEx clipF = RectFEx.createAnimated(clip, getFactor(time));
        RectFEx targetF = RectFEx.createAnimated(target, getFactor(time));

        RectEx target = Utils.createRect(canvas, targetF);
        // Without a clip, the target rectangle doubles as the clip, and the rotation below is
        // taken from the target.
        RectEx clip = clipF != null ? Utils.createRect(canvas, clipF) : target;

        Rotation rotation = clipF != null ? clipF.getRotation() : targetF.getRotation();
        Camera camera = new Camera();
        camera.rotate(rotation.getX(), rotation.getY(), rotation.getZ());
        Matrix matrix = new Matrix();
        camera.getMatrix(matrix);
        // The pivot is a fraction of the clip rectangle: a pivot X of 0.5 on a rect with left 100
        // and width 200 gives centerX 200.
        float centerX = clip.getRect().left + clip.getRect().width() * rotation.getPivot().getX();
        float centerY = clip.getRect().top + clip.getRect().height() * rotation.getPivot().getY();

        // Moving the pivot to the origin before the camera rotation and back after it makes the
        // rotation turn about the pivot instead of the canvas origin.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
        // setMatrix replaces any transform already on the canvas; the restore at the end brings
        // the earlier one back.
        canvas.setMatrix(matrix);

        canvas.clipRect(clip.getRect());

        // Background fills the clip under the bitmap and foreground is laid over it, so a
        // foreground with alpha tints or fades the image.
        canvas.drawColor(getAnimatedBackground(time));
        Utils.drawBitmap(canvas, bitmapCollection.getBitmap(seqment), target, Utils.createRect(canvas, RectFEx.createAnimated(targetPan, getFactor(time))), paint, viewScale, getSourceZoom(time), false, bitmapCollection.getSourceDescription(seqment));
        canvas.drawColor(getAnimatedForeground(time));
        canvas.restore();
    }

    private int getAnimatedFade(final int time) {
        float factor = getFactor(time);
        // Fade 0 to 1 at factor 0.5 gives 0.5 * 255 = 127.5, cut to 127.
        return (int) ((fade[0] + (fade[1] - fade[0]) * factor) * 255);
    }

    private int getAnimatedBackground(final int time) {
        float factor = getFactor(time);
        return interpolateColor(background[0], background[1], factor);
    }

    private int getAnimatedForeground(final int time) {
        float factor = getFactor(time);
        return interpolateColor(foreground[0], foreground[1], factor);
    }

    /**
     * Each channel is interpolated separately and truncated: from opaque black to transparent at
     * factor 0.5, alpha becomes 127 and RGB stay 0.
     */
    private static int interpolateColor(final int start, final int end, final float factor) {
        return Color.argb(
                (int) (Color.alpha(start) + (Color.alpha(end) - Color.alpha(start)) * factor),
                (int) (Color.red(start) + (Color.red(end) - Color.red(start)) * factor),
                (int) (Color.green(start) + (Color.green(end) - Color.green(start)) * factor),
                (int) (Color.blue(start) + (Color.blue(end) - Color.blue(start)) * factor));
    }

    /**
     * Target and pan rectangles are resolved against the segment's target and pan target, while
     * the clip is given no segment rectangle.
     */
    private void calculateRect(final Bitmap bitmap, final Canvas canvas, final Seqment seqment) {
        if (target[0] != null) {
            target[0].calculate(bitmap, canvas, seqment.getTarget());
        }
        if (target[1] != null) {
            target[1].calculate(bitmap, canvas, seqment.getTarget());
        }
        if (targetPan[0] != null) {
            targetPan[0].calculate(bitmap, canvas, seqment.getPanTarget());
        }
        if (targetPan[1] != null) {
            targetPan[1].calculate(bitmap, canvas, seqment.getPanTarget());
        }
        if (clip[0] != null) {
            clip[0].calculate(bitmap, canvas, null);
        }
        if (clip[1] != null) {
            clip[1].calculate(bitmap, canvas, null);
        }
    }

    @Override
    public Animation parse(Node animationNode) {
        Log.d(TAG, "parse: ");
        // Attributes on the node set start and end to the same value.
        for (String key : animationNode.attributes.keySet()) {
            switch (key) {
                case "background":
                    background[1] = background[0] = parseColor(animationNode.attributes.get(key));
                    break;
                case "foreground":
                    foreground[1] = foreground[0] = parseColor(animationNode.attributes.get(key));
                    break;
                case "fade":
                    fade[1] = fade[0] = Float.valueOf(animationNode.attributes.get(key));
                    break;
                case "sourceZoom":
                    sourceZoom[1] = sourceZoom[0] = Float.valueOf(animationNode.attributes.get(key));
                    break;
            }
        }

        // Child elements then override the attributes. A whole target, targetPan or clip element
        // makes both ends share one parsed rectangle, and nested start or end elements replace one
        // end with a copy parsed on top of it.
        for (Node item : animationNode.childNodes) {
            switch (item.name) {
                case "interval":
                    interval = new Interval().parse(item);
                    break;
                case "sourceZoom":
                    sourceZoom[0] = item.getFloatAttribute("start", sourceZoom[0]);
                    sourceZoom[1] = item.getFloatAttribute("end", sourceZoom[1]);
                    break;
                case "fade":
                    fade[0] = item.getFloatAttribute("start", fade[0]);
                    fade[1] = item.getFloatAttribute("end", fade[1]);
                    break;
                case "target":
                    // createCopy before parse keeps earlier values as defaults, so a later element
                    // only needs the fields that change.
                    target[1] = target[0] = RectFEx.createCopy(target[0]).parse(item);
                    for (Node i : item.childNodes) {
                        switch (i.name) {
                            case "start":
                                target[0] = RectFEx.createCopy(target[0]).parse(i);
                                break;
                            case "end":
                                target[1] = RectFEx.createCopy(target[1]).parse(i);
                                break;
                        }
                    }
                    break;
                case "targetPan":
                    targetPan[1] = targetPan[0] = RectFEx.createCopy(targetPan[0]).parse(item);
                    for (Node i : item.childNodes) {
                        switch (i.name) {
                            case "start":
                                targetPan[0] = RectFEx.createCopy(targetPan[0]).parse(i);
                                break;
                            case "end":
                                targetPan[1] = RectFEx.createCopy(targetPan[1]).parse(i);
                                break;
                        }
                    }
                    break;
                case "clip":
                    clip[1] = clip[0] = RectFEx.createCopy(clip[0]).parse(item);
                    for (Node i : item.childNodes) {
                        switch (i.name) {
                            case "start":
                                clip[0] = RectFEx.createCopy(clip[0]).parse(i);
                                break;
                            case "end":
                                clip[1] = RectFEx.createCopy(clip[1]).parse(i);
                                break;
                        }
                    }
                    break;
            }
        }

        // A second pass applies top-level start and end elements last, so they win over everything
        // parsed above, wherever they appear in the node.
        for (Node item : animationNode.childNodes) {
            switch (item.name) {
                case "start":
                    parseNode(item, 0);
                    break;
                case "end":
                    parseNode(item, 1);
                    break;
            }
        }
        return this;
    }

    /**
     * Same keys as parse, but each value is written only to the start (index 0) or end (index 1)
     * slot.
     */
    private void parseNode(Node node, int index) {
        for (String key : node.attributes.keySet()) {
            switch (key) {
                case "background":
                    background[index] = parseColor(node.attributes.get(key));
                    break;
                case "foreground":
                    foreground[index] = parseColor(node.attributes.get(key));
                    break;
                case "fade":
                    fade[index] = Float.valueOf(node.attributes.get(key));
                    break;
                case "sourceZoom":
                    sourceZoom[index] = Float.valueOf(node.attributes.get(key));
                    break;
            }
        }

        for (Node item : node.childNodes) {
            switch (item.name) {
                case "target":
                    target[index] = RectFEx.createCopy(target[index]).parse(item);
                    break;
                case "targetPan":
                    targetPan[index] = RectFEx.createCopy(targetPan[index]).parse(item);
                    break;
                case "clip":
                    clip[index] = RectFEx.createCopy(clip[index]).parse(item);
                    break;
            }
        }
    }

    /**
     * Accepts a lowercase 0x prefix or # for hex, one of the listed names in any case, or a
     * decimal integer. Anything else prints the stack trace and yields transparent. An uppercase
     * 0X prefix is not recognised as hex and also ends up transparent.
     */
    private static int parseColor(String color) {
        if (color.startsWith("0x")) {
            return hexToInt(color.substring(2));
        }

        if (color.startsWith("#")) {
            return hexToInt(color.substring(1));
        }

        switch (color.toUpperCase()) {
            case "BLACK":
                return Color.BLACK;
            case "DKGRAY":
                return Color.DKGRAY;
            case "GRAY":
                return Color.GRAY;
            case "LTGRAY":
                return Color.LTGRAY;
            case "WHITE":
                return Color.WHITE;
            case "RED":
                return Color.RED;
            case "GREEN":
                return Color.GREEN;
            case "BLUE":
                return Color.BLUE;
            case "YELLOW":
                return Color.YELLOW;
            case "CYAN":
                return Color.CYAN;
            case "TRANSPARENT":
                return Color.TRANSPARENT;
        }

        try {
            return Integer.valueOf(color);
        } catch (Throwable e) {
            e.printStackTrace();
            return Color.TRANSPARENT;
        }
    }

    private static int hexToInt(String s) {
        try {
            // Parsing as long lets eight-digit values above the int range, such as FF000000,
            // through, and intValue keeps the low 32 bits, giving the ARGB int for opaque black.
            // Six-digit values get alpha 0, so they are fully transparent.
            return Long.valueOf(Long.parseLong(s, 16)).intValue();
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return Color.TRANSPARENT;
        }
    }
}

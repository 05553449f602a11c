/*
 * Fills a rectangle of the frame with one solid color, where the rectangle moves between a start
 * and an end target over the animation's interval. onDraw resolves the animated or fixed clip
 * rectangle against the canvas, rotates the canvas about the rectangle's center, clips to it and
 * fills it. parse reads the color and the three rectangles from an XML node after the base parse
 * has taken the interval and source zoom.
 */
package com.dranoto.dsg.text.custom.animation;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import com.dranoto.dsg.text.custom.seqment.BitmapCollection;
import com.dranoto.dsg.text.custom.seqment.CustomTextConstant.Utils;
import com.dranoto.dsg.text.custom.seqment.Seqment;
import com.dranoto.dsg.text.custom.seqment.Seqment.RectEx;
import com.dranoto.dsg.text.custom.seqment.Seqment.RectFEx;
import com.dranoto.dsg.text.custom.seqment.Seqment.Rotation;
import com.dranoto.common.xml.Node;

public class ColorRectAnimation extends Animation {
    private static final String TAG = ColorRectAnimation.class.getSimpleName();
    private RectFEx startTarget = RectFEx.createDefault();
    private RectFEx endTarget = RectFEx.createDefault();
    /**
     * When set, clipRect replaces the animated rectangle entirely, including its rotation.
     */
    private RectFEx clipRect;
    /**
     * Stays transparent, so the fill draws nothing, unless parse or setColor sets it.
     */
    private int color = Color.TRANSPARENT;
    private String colorStr;

    public ColorRectAnimation() {
    }

    public RectFEx getStartTarget() {
        return startTarget;
    }

    public ColorRectAnimation setStartTarget(RectFEx startTarget) {
        this.startTarget = startTarget;
        return this;
    }

    public RectFEx getEndTarget() {
        return endTarget;
    }

    public ColorRectAnimation setEndTarget(RectFEx endTarget) {
        this.endTarget = endTarget;
        return this;
    }

    public RectFEx getClipRect() {
        return clipRect;
    }

    public ColorRectAnimation setClipRect(RectFEx clipRect) {
        this.clipRect = clipRect;
        return this;
    }

    public int getColor() {
        return color;
    }

    public ColorRectAnimation setColor(int color) {
        this.color = color;
        return this;
    }

    public String getColorStr() {
        return colorStr;
    }

    public ColorRectAnimation setColorStr(String colorStr) {
        this.colorStr = colorStr;
        return this;
    }

    @Override
    public void onDraw(final Seqment seqment, final BitmapCollection bitmapCollection, final int time, final Canvas canvas, final float viewScale, Paint paint) {
        super.onDraw(seqment, bitmapCollection, time, canvas, viewScale, paint);
        // save and the closing restore keep the rotation and clip from carrying over to later
        // draws on the shared canvas.
        canvas.save();

        RectFEx rf = RectFEx.createAnimated(startTarget, endTarget, getFactor(time));
        RectEx rect = Utils.createRect(canvas, rf);
        if (clipRect != null) {
            rect = Utils.createRect(canvas, clipRect);
        }

        Rotation rotation = clipRect != null ? clipRect.getRotation() : rf.getRotation();
        // Only the Z rotation is applied, about the rectangle's center.
        canvas.rotate(rotation.getZ(), rect.getRect().centerX(), rect.getRect().centerY());
        canvas.clipRect(rect.getRect());
        canvas.drawColor(color);
        canvas.restore();
    }

    @Override
    public Animation parse(Node animationNode) {
        super.parse(animationNode);
        for (String key : animationNode.attributes.keySet()) {
            switch (key) {
                // Only the name black is turned into a color; any other string is kept in colorStr
                // but leaves color as it was.
                case "color": {
                    colorStr = animationNode.attributes.get(key);
                    if (colorStr.equals("black")) {
                        color = Color.BLACK;
                    }
                    break;
                }
                // The value is a decimal integer, so an ARGB value with the high bit set must be
                // written as a negative number, and a malformed value throws
                // NumberFormatException. If both color and colorValue are present, the one
                // iterated last wins.
                case "colorValue":
                    color = Integer.parseInt(animationNode.attributes.get(key));
                    Log.i(TAG, "colorVal:" + color);
                    break;
            }
        }
        for (Node item : animationNode.childNodes) {
            switch (item.name) {
                case "startTarget":
                    startTarget = RectFEx.createDefault().parse(item);
                    break;
                case "endTarget":
                    endTarget = RectFEx.createDefault().parse(item);
                    break;
                case "clipRect":
                    clipRect = RectFEx.createDefault().parse(item);
                    break;
            }
        }

        return this;
    }
}
